/*
 * Bridges JS and the native Auto playback service in both directions. JS commands become service
 * Intents that resolve or reject a promise. Service events flow back through companion-object
 * senders, which cache the latest values and emit to JS through the module instance registered on
 * construction. Sync events that arrive before the bridge exists are kept in a bounded buffer that
 * JS can drain later. Phone-side sync events go the other way through phoneSyncListener, which
 * stays null until other code assigns it.
 */
package lormevik.dev.tradyo

import android.content.Intent

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tencent.mmkv.MMKV

import kotlin.collections.ArrayDeque

import org.json.JSONArray
import org.json.JSONObject

class MediaSyncModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Publishing the newest instance lets the static senders emit through the current React context;
   * before any module is built, they only cache their data.
   */
  init {
    instance = this
  }

  override fun getName(): String = NAME

  /**
   * Accepts only well-formed JSON and forwards the original string unchanged. Input that is
   * invalid, or that arrives while no listener is set, is reported and dropped rather than queued.
   */
  @ReactMethod
  fun notifyPhoneSync(eventJson: String) {
    try {
      // The parsed object is discarded; parsing only serves to reject malformed input.
      JSONObject(eventJson)
    } catch (e: Exception) {
      AutoBugsnag.notify(
          e,
          "MediaSyncModule.notifyPhoneSync.invalidJson",
          mapOf("eventLength" to eventJson.length),
      )
      return
    }

    // Reading the volatile field once means a concurrent reset to null cannot slip in between the
    // check and the call.
    val listener = phoneSyncListener
    if (listener == null) {
      AutoBugsnag.breadcrumb(
          "Phone sync event received before Auto service listener",
          mapOf("eventLength" to eventJson.length),
      )
      return
    }

    try {
      listener.invoke(eventJson)
    } catch (e: Exception) {
      AutoBugsnag.notify(
          e,
          "MediaSyncModule.notifyPhoneSync",
          mapOf("eventLength" to eventJson.length),
      )
    }
  }

  @ReactMethod
  fun getLastAutoSyncEvent(promise: Promise) {
    // Resolves null until sendSyncEvent has run at least once in this process.
    promise.resolve(lastAutoSyncEvent)
  }

  @ReactMethod
  fun getPendingAutoSyncEvents(promise: Promise) {
    // Copies the buffer and leaves it intact, so repeated calls return the same events until newer
    // ones push them out.
    promise.resolve(Arguments.createArray().apply {
      pendingAutoSyncEvents.forEach { pushString(it) }
    })
  }

  @ReactMethod
  fun getPlaybackSnapshot(promise: Promise) {
    try {
      val mmkv = MMKV.mmkvWithID(MMKV_STORE_ID)
      val rawStore = mmkv.decodeString(MMKV_PERSIST_KEY)
      if (rawStore != null) {
        // A persisted blob with no "state" object still yields a snapshot, made entirely of the
        // defaults below.
        val state = JSONObject(rawStore).optJSONObject("state") ?: JSONObject()

        promise.resolve(
            JSONObject()
                .put("station", state.opt("currentStation"))
                .put("favorites", state.optJSONArray("favorites") ?: JSONArray())
                .put("playbackStatus", state.optString("playbackStatus", "idle"))
                .put("isPlaying", state.optBoolean("isPlaying", false))
                .put("isBuffering", state.optBoolean("isBuffering", false))
                .put("playbackOwner", state.optString("playbackSource", "none"))
                .put(
                    "playbackSessionId",
                    state.optString("playbackSessionId").takeUnless {
                      // The isNull check matters because optString turns an explicit JSON null
                      // into text; so both a stored null and "" end up as JSONObject.NULL.
                      it.isBlank() || state.isNull("playbackSessionId")
                    } ?: JSONObject.NULL,
                )
                .put(
                    "error",
                    state.optString("lastError").takeUnless { it.isBlank() || state.isNull("lastError") }
                        ?: JSONObject.NULL,
                )
                .put("updatedAt", state.optLong("lastSyncEventAt", 0L))
                .toString()
        )
        return
      }
      // With nothing persisted, the answer falls back to the last snapshot pushed by
      // sendPlaybackSnapshot, which may be null.
      promise.resolve(lastPlaybackSnapshot)
    } catch (e: Exception) {
      AutoBugsnag.notify(e, "MediaSyncModule.getPlaybackSnapshot")
      promise.resolve(lastPlaybackSnapshot)
    }
  }

  @ReactMethod
  fun playStation(stationPayload: String, playbackSessionId: String?, promise: Promise) {
    // An unparsable payload or a missing id both leave stationId empty, yet the raw payload is
    // still sent to the service.
    val stationId =
        runCatching { JSONObject(stationPayload).optString("id") }.getOrNull().orEmpty()
    val intent =
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_PLAY_STATION")
            .putExtra("stationId", stationId)
            .putExtra("stationJson", stationPayload)
            .putExtra("playbackSessionId", playbackSessionId)
    dispatchServiceCommand(intent, promise)
  }

  @ReactMethod
  fun pause(promise: Promise) {
    dispatchServiceCommand(
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_PAUSE"),
        promise,
    )
  }

  @ReactMethod
  fun resume(promise: Promise) {
    dispatchServiceCommand(
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_RESUME"),
        promise,
    )
  }

  @ReactMethod
  fun stop(promise: Promise) {
    dispatchServiceCommand(
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_STOP"),
        promise,
    )
  }

  @ReactMethod
  fun skipNext(promise: Promise) {
    dispatchServiceCommand(
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_SKIP_NEXT"),
        promise,
    )
  }

  @ReactMethod
  fun skipPrevious(promise: Promise) {
    dispatchServiceCommand(
        Intent(reactApplicationContext, RadioAutoService::class.java)
            .setAction("devxradio.PHONE_SKIP_PREVIOUS"),
        promise,
    )
  }

  /**
   * The promise resolves as soon as startService returns, which is before the service has acted on
   * the command; it rejects only when startService itself throws.
   */
  private fun dispatchServiceCommand(intent: Intent, promise: Promise) {
    try {
      reactApplicationContext.startService(intent)
      promise.resolve(null)
    } catch (e: Exception) {
      AutoBugsnag.notify(
          e,
          "MediaSyncModule.dispatchServiceCommand",
          mapOf("action" to intent.action),
      )
      promise.reject("SERVICE_COMMAND_FAILED", e)
    }
  }

  /**
   * These no-op methods exist because the JS NativeEventEmitter calls them when subscriptions
   * change; no listener count is kept here.
   */
  @ReactMethod fun addListener(eventName: String) = Unit

  @ReactMethod fun removeListeners(count: Int) = Unit

  companion object {
    const val NAME = "MediaSync"
    const val SYNC_EVENT_NAME = "RadioSyncEvent"
    const val PLAYBACK_SNAPSHOT_EVENT_NAME = "PlaybackSnapshotChanged"
    const val FAVORITES_CHANGED_EVENT_NAME = "FavoritesChanged"

    private const val MMKV_STORE_ID = "player-store"
    private const val MMKV_PERSIST_KEY = "devxradio-player"
    /**
     * With this cap of 20, the 21st buffered event evicts the oldest.
     */
    private const val MAX_BUFFERED_AUTO_EVENTS = 20

    @Volatile private var instance: MediaSyncModule? = null
    @Volatile private var lastAutoSyncEvent: String? = null
    /**
     * sendSyncEvent replaces this deque with a fresh copy instead of changing it in place, so a
     * reader iterating the previous deque never sees it change.
     */
    @Volatile private var pendingAutoSyncEvents = ArrayDeque<String>()
    @Volatile private var lastPlaybackSnapshot: String? = null
    @Volatile private var lastFavoritesSnapshot: String? = null
    /**
     * Set from outside this module. notifyPhoneSync is its only caller in this code.
     */
    @Volatile var phoneSyncListener: ((String) -> Unit)? = null

    /**
     * Records the event as the latest one, appends it to the bounded buffer, and emits it to JS
     * when a module instance exists. The event stays buffered even after a successful emit.
     */
    fun sendSyncEvent(eventJson: String) {
      lastAutoSyncEvent = eventJson
      // Keep only the most recent events so JS can catch up once the bridge is ready.
      pendingAutoSyncEvents =
          ArrayDeque(pendingAutoSyncEvents).apply {
            addLast(eventJson)
            while (size > MAX_BUFFERED_AUTO_EVENTS) {
              removeFirst()
            }
          }

      val module = instance
      if (module == null) {
        AutoBugsnag.breadcrumb(
            "Auto sync event stored before JS bridge",
            mapOf("eventLength" to eventJson.length),
        )
        return
      }
      try {
        module.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(SYNC_EVENT_NAME, eventJson)
      } catch (e: Exception) {
        AutoBugsnag.notify(
            e,
            "MediaSyncModule.sendSyncEvent",
            mapOf("eventLength" to eventJson.length),
        )
      }
    }

    /**
     * Caches the snapshot for the getPlaybackSnapshot fallback. If no module exists yet, the
     * method returns quietly after caching.
     */
    fun sendPlaybackSnapshot(snapshotJson: String) {
      lastPlaybackSnapshot = snapshotJson
      val module = instance ?: return
      try {
        module.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(PLAYBACK_SNAPSHOT_EVENT_NAME, snapshotJson)
      } catch (e: Exception) {
        AutoBugsnag.notify(
            e,
            "MediaSyncModule.sendPlaybackSnapshot",
            mapOf("snapshotLength" to snapshotJson.length),
        )
      }
    }

    /**
     * The favorites JSON is cached and then emitted the same way as playback snapshots.
     */
    fun sendFavoritesSnapshot(favoritesJson: String) {
      lastFavoritesSnapshot = favoritesJson
      val module = instance ?: return
      try {
        module.reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(FAVORITES_CHANGED_EVENT_NAME, favoritesJson)
      } catch (e: Exception) {
        AutoBugsnag.notify(
            e,
            "MediaSyncModule.sendFavoritesSnapshot",
            mapOf("snapshotLength" to favoritesJson.length),
        )
      }
    }
  }
}
