// Stand-in for React Native's native runtime loader on the JVM (Robolectric runs only). SoLoader.init
// cannot set up the runtime here: Robolectric's ApplicationInfo has no sourceDir and the libraries
// are Android builds. The app's own init call still runs, after SoLoader is put in its test mode.
package lormevik.dev.tradyo.host

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic
        @Implementation
        fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
            SoLoader.setInTestMode()
            // @Direct runs SoLoader's own init rather than this shadow again, so the call does not
            // recurse.
            reflector(SoLoaderReflector::class.java).init(context, externalSoMapping)
        }
    }

    @ForType(SoLoader::class)
    interface SoLoaderReflector {
        @Static
        @Direct
        fun init(context: Context, externalSoMapping: ExternalSoMapping?)
    }
}
