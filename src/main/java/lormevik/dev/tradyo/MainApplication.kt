/*
 * Sets up the app process: it starts Bugsnag crash reporting, then initializes SoLoader native
 * library loading, and supplies the React Native host that the framework queries for packages and
 * settings. The host runs the JS bundle's "index" entry with Hermes, with the new architecture and
 * developer support turned off.
 */
package lormevik.dev.tradyo

import android.app.Application

import com.bugsnag.android.Bugsnag
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // The autolinked packages come first, then the two local packages are appended, so their
        // modules register alongside the generated list.
        override fun getPackages(): List<ReactPackage> =
            PackageList(this).packages.apply {
              add(MediaSyncPackage())
              add(AppUpdaterPackage())
            }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = false
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  /**
   * Bugsnag is started before SoLoader so that failures during native library setup can already be
   * reported.
   */
  override fun onCreate() {
    super.onCreate()

    // Bugsnag
    Bugsnag.start(this, BUGSNAG_API_KEY)
    AutoBugsnag.configureAppMetadata()
    AutoBugsnag.breadcrumb("MainApplication created")

    SoLoader.init(this, OpenSourceMergedSoMapping)
  }

  companion object {
    private const val BUGSNAG_API_KEY = "YOUR_BUGSNAG_API_KEY"
  }
}
