/*
 * Sits in the React host's package list, but both hooks ignore the context and return empty lists;
 * MainApplicationTest only checks that it is registered after MediaSyncPackage.
 */
package lormevik.dev.tradyo

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registered beside MediaSyncPackage; no native module of its own is named in this source, so it
 * provides no modules and no view managers.
 */
class AppUpdaterPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
      emptyList()

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
      emptyList()
}
