/*
 * Shared fixtures for the Robolectric tests. They build station JSON and write or read the JS
 * app's persisted player store in MMKV. CarTestBase wires a MediaSync module to a recording React
 * context, points the service at a local stations server and connects a car host. Tests seed the
 * store before connect() so the created service reads it, then follow the published playback
 * states through awaitState.
 */
package lormevik.dev.tradyo

import android.support.v4.media.session.PlaybackStateCompat
import com.tencent.mmkv.MMKV
import java.io.File
import lormevik.dev.tradyo.host.AndroidAutoHost
import lormevik.dev.tradyo.host.RecordingReactContext
import lormevik.dev.tradyo.host.StationsServer
import org.junit.After
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A station as the app stores it. */
fun stationJson(id: String, name: String, category: String, streamUrl: String = "http://127.0.0.1:1/s.wav"): JSONObject =
    JSONObject().put("id", id).put("name", name).put("streamUrl", streamUrl).put("logoUrl", "").put("category", category)

/** Writes the JS app's player store (MMKV store player-store, key devxradio-player) before the service reads it. */
fun seedPlayerStore(
    favorites: List<JSONObject> = emptyList(),
    recents: List<JSONObject> = emptyList(),
    state: JSONObject = JSONObject(),
) {
    MMKV.initialize(RuntimeEnvironment.getApplication())
    // The passed state object is changed in place, gaining favorites and recentlyPlayed, before it
    // is wrapped as state with version 0.
    state.put("favorites", JSONArray(favorites)).put("recentlyPlayed", JSONArray(recents))
    MMKV.mmkvWithID("player-store").encode("devxradio-player", JSONObject().put("state", state).put("version", 0).toString())
}

/**
 * Reads the state back from the same key; the !! throws if nothing was written there.
 */
fun storedState(): JSONObject =
    JSONObject(MMKV.mmkvWithID("player-store").decodeString("devxradio-player")!!).getJSONObject("state")

/** A car connected to a freshly created RadioAutoService, with the stations API stand-in behind it. */
abstract class CarTestBase {
    protected var stationsFile = File("stubs/stations/stations.json")
    // The server starts on first use, so a test may replace stationsFile before connect() reads
    // it. disconnect() also starts the server if no test did.
    protected val server by lazy { StationsServer(stationsFile).start() }
    protected val stream: String get() = "${server.origin}/streams/tone.wav"
    /** A Pop station whose stream is the stand-in server's WAV. */
    protected fun station(id: String, name: String) = stationJson(id, name, "Pop", stream)
    protected lateinit var car: AndroidAutoHost
    /** The JS side, as MediaSyncPackage creates the module for it. */
    protected val js by lazy { RecordingReactContext(RuntimeEnvironment.getApplication()) }

    protected lateinit var mediaSync: MediaSyncModule

    protected fun connect(): AndroidAutoHost {
        // Index 0 of MediaSyncPackage's modules is MediaSync; GoogleAuthTest takes GoogleAuth from
        // index 1.
        mediaSync = MediaSyncPackage().createNativeModules(js)[0] as MediaSyncModule
        // The property is set before the car connects, that is, before the service is created.
        System.setProperty("devxradio.stationsUrl", server.stationsUrl)
        car = AndroidAutoHost().connect()
        return car
    }

    @After
    fun disconnect() {
        if (::car.isInitialized) car.disconnect()
        server.stop()
    }

    // Counts the entries of car.states that earlier awaitState calls have consumed.
    private var statesSeen = 0

    /**
     * Waits until the session publishes a state after those already waited for; only reaching PLAYING
     * needs the player's clock to move (a stream then soon plays through to STOPPED).
     */
    protected fun awaitState(state: Int) {
        AndroidAutoHost.await("state $state", state == PlaybackStateCompat.STATE_PLAYING) {
            state in car.states.drop(statesSeen) || car.state?.state == state
        }
        // For example, with states [NONE, BUFFERING, PLAYING] and statesSeen at 0, awaiting
        // PLAYING finds index 2 and sets statesSeen to 3. When the wait ended only because
        // car.state already matched, nothing new is in the list and statesSeen jumps to its size.
        val index = car.states.drop(statesSeen).indexOf(state)
        statesSeen = if (index >= 0) statesSeen + index + 1 else car.states.size
    }

    protected fun play(mediaId: String) {
        car.commands.onPlayFromMediaId(mediaId, null)
        awaitState(PlaybackStateCompat.STATE_PLAYING)
    }

    protected val owner: String? get() = car.state?.extras?.getString("devxradio.playbackOwner")
    protected val playingId: String? get() = car.metadata?.description?.mediaId

    /** The sync events the phone received, oldest first. */
    protected fun syncEvents(): List<JSONObject> = js.events("RadioSyncEvent").map { JSONObject(it as String) }
    protected fun syncTypes(): List<String> = syncEvents().map { it.getString("type") }
}
