// Stand-in for React Native's native bridge values on the JVM (Robolectric runs only):
// Arguments.createMap / createArray build WritableNativeMap / WritableNativeArray, which need the
// JNI runtime; here they give the Java-only map and array that React Native ships for this.
package lormevik.dev.tradyo.host

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()
    }
}
