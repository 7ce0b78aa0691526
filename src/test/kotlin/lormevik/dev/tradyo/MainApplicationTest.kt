/*
 * Checks what MainApplication sets up when Robolectric starts it. Bugsnag must be running with the
 * Android Auto version metadata, and the launcher icon resource must exist. The host's React
 * packages must come in order, with MediaSyncPackage creating the MediaSync and GoogleAuth
 * modules.
 */
package lormevik.dev.tradyo

import com.bugsnag.android.Bugsnag
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.shell.MainReactPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainApplicationTest {
    @Test
    fun appStartsTelemetryAndRegistersItsReactPackages() {
        val app = RuntimeEnvironment.getApplication() as MainApplication

        assertTrue(Bugsnag.isStarted())
        assertEquals("1.2.0", Bugsnag.getMetadata("android_auto", "versionName"))
        assertEquals("ic_launcher", app.resources.getResourceEntryName(R.mipmap.ic_launcher))

        // getPackages cannot be called directly from here, so it is reached by reflection with
        // access forced.
        @Suppress("UNCHECKED_CAST")
        val packages = ReactNativeHost::class.java.getDeclaredMethod("getPackages")
            .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>
        assertEquals(
            listOf(MainReactPackage::class, MediaSyncPackage::class, AppUpdaterPackage::class),
            packages.map { it::class },
        )
        // The module names are what JS looks the modules up by: MediaSync comes first, GoogleAuth
        // second.
        val modules = MediaSyncPackage().createNativeModules(BridgeReactContext(app))
        assertEquals(listOf("MediaSync", "GoogleAuth"), modules.map { it.name })
    }
}
