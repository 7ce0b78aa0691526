/*
 * Registers the MediaSync and GoogleAuth native modules with React Native and supplies no view
 * managers. Each call builds a new MediaSyncModule, which becomes the static emission target.
 */
package lormevik.dev.tradyo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class MediaSyncPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
      listOf(MediaSyncModule(context), GoogleAuthModule(context))

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
