// Stand-in for the JS side of React Native's bridge (runs and tests only): the JS app is not in this
// source and its runtime cannot load on the JVM. A BridgeReactContext whose RCTDeviceEventEmitter
// records each emitted event, and a Promise that records how it was settled.
package lormevik.dev.tradyo.host

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class RecordingReactContext(base: Context) : BridgeReactContext(base) {
    val emitted = mutableListOf<Pair<String, Any?>>()

    // Qualified: BridgeReactContext has a nested interface of the same simple name.
    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            synchronized(emitted) { emitted += eventName to data }
        }
    }

    /** The app asks only for DeviceEventManagerModule.RCTDeviceEventEmitter. */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T = emitter as T

    fun events(name: String): List<Any?> = synchronized(emitted) { emitted.filter { it.first == name }.map { it.second } }
}

/**
 * Settling only records the outcome: nothing reaches JS, and a later resolve or reject overwrites
 * the values kept from an earlier one.
 */
class RecordingPromise : Promise {
    var settled = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set
    var userInfo: WritableMap? = null
        private set

    override fun resolve(value: Any?) {
        settled = true
        this.value = value
    }

    private fun fail(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) {
        settled = true
        this.code = code
        this.message = message ?: throwable?.message
        this.userInfo = userInfo
    }

    override fun reject(code: String, message: String?) = fail(code, message, null, null)
    override fun reject(code: String, throwable: Throwable?) = fail(code, null, throwable, null)
    override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message, throwable, null)
    override fun reject(throwable: Throwable) = fail(null, null, throwable, null)
    override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, null, throwable, userInfo)
    override fun reject(code: String, userInfo: WritableMap) = fail(code, null, null, userInfo)
    override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, null, throwable, userInfo)
    override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message, null, userInfo)
    override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) =
        fail(code, message, throwable, userInfo)
    @Deprecated("Prefer passing a code")
    override fun reject(message: String) = fail(null, message, null, null)
}
