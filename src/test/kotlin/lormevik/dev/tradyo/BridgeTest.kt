/*
 * Robolectric tests for the bridge between the JS side and the car service. MediaSync calls made
 * as the phone must reach RadioAutoService as started-service intents. Phone sync events must be
 * mirrored in the car's session, and the service's own events must reach JS and the module's
 * queries. Each test connects a car through CarTestBase, drives it, and then reads the published
 * state extras, the metadata and the events that the React context recorded.
 */
package lormevik.dev.tradyo

import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import androidx.media3.common.Player
import com.facebook.react.bridge.ReadableArray
import com.tencent.mmkv.MMKV
import lormevik.dev.tradyo.host.AndroidAutoHost
import lormevik.dev.tradyo.host.RecordingPromise
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BridgeTest : CarTestBase() {
    /**
     * Counts start ids upward, so each intent handed to onStartCommand gets a new one, as the
     * system would assign.
     */
    private var startId = 0
    private val sessionId get() = car.state?.extras?.getString("devxradio.playbackSessionId")

    /** Calls a MediaSync method, then hands the service intents it started to the running service, as Android would. */
    private fun phone(call: (RecordingPromise) -> Unit) {
        val promise = RecordingPromise()
        call(promise)
        // Every MediaSync call must settle its promise with no rejection code before any started
        // intent is delivered.
        assertTrue(promise.settled && promise.code == null)
        // Robolectric only records startService calls, so the queue is drained in order. The loop
        // also picks up intents started while an earlier one was being handled.
        while (true) {
            val intent = shadowOf(car.app).nextStartedService ?: break
            car.service.onStartCommand(intent, 0, ++startId)
        }
    }

    @Test
    fun phoneCommandsReachTheServiceWithThePhoneAsOwner() {
        // Two favourites give skip next and skip previous something to move between.
        seedPlayerStore(favorites = listOf(station("101", "Radyo Bir"), station("102", "Akşam Haber")))
        connect()

        phone { mediaSync.playStation(station("101", "Radyo Bir").toString(), "phone-session-1", it) }
        awaitState(STATE_PLAYING)
        assertEquals("phone", owner)
        assertEquals("phone-session-1", sessionId)

        phone { mediaSync.pause(it) }
        awaitState(STATE_PAUSED)
        phone { mediaSync.resume(it) }
        awaitState(STATE_PLAYING)
        phone { mediaSync.skipNext(it) }
        awaitState(STATE_PLAYING)
        assertEquals("102", playingId)
        phone { mediaSync.skipPrevious(it) }
        awaitState(STATE_PLAYING)
        assertEquals("101", playingId)
        assertEquals("phone", owner)
        phone { mediaSync.stop(it) }
        awaitState(STATE_STOPPED)
        assertEquals("none", owner)

        // A station without an id still settles the promise without a code, yet starts nothing, so
        // the state stays STOPPED.
        phone { mediaSync.playStation(JSONObject().put("name", "Kimliksiz").toString(), "phone-session-2", it) }
        assertEquals(STATE_STOPPED, car.state!!.state)
        // A null session id still plays, and the service then publishes an id of its own that
        // starts with phone-.
        phone { mediaSync.playStation(station("102", "Akşam Haber").toString(), null, it) }
        awaitState(STATE_PLAYING)
        assertEquals("102", playingId)
        assertTrue(sessionId!!.startsWith("phone-"))
    }

    private val t0 = System.currentTimeMillis() + 60_000

    /**
     * Every event carries session phone-9 and station 102, so only the type, sync id, timestamp
     * and origin vary between calls.
     */
    private fun sync(type: String, syncId: String, at: Long, origin: String = "phone") =
        mediaSync.notifyPhoneSync(
            JSONObject().put("type", type).put("origin", origin).put("syncId", syncId).put("eventTimestamp", at)
                .put("playbackSessionId", "phone-9").put("station", station("102", "Akşam Haber")).toString(),
        )

    @Test
    fun phoneSyncIsMirroredAndRepeatedStaleOrForeignEventsAreDropped() {
        connect()
        play("playable|devxradio_stations|101")

        sync("PHONE_PLAYING", "s1", t0 + 1)
        assertEquals(STATE_PLAYING, car.state!!.state)
        assertEquals("102", playingId)
        assertEquals("phone", owner)
        // The mirrored PLAYING state comes with an idle car player: the event changes what the
        // session shows, not what the car plays.
        assertEquals(Player.STATE_IDLE, car.player.playbackState)
        sync("PHONE_PAUSED", "s2", t0 + 2)
        assertEquals(STATE_PAUSED, car.state!!.state)
        sync("PHONE_STOPPED", "s3", t0 + 3)
        assertEquals(STATE_STOPPED, car.state!!.state)

        // None of these four inputs may change the state. s1 repeats a used sync id. s4's
        // timestamp is not newer than s3's t0 + 3. s5 comes from auto rather than the phone. The
        // last input is not valid JSON.
        sync("PHONE_PLAYING", "s1", t0 + 4)
        sync("PHONE_PLAYING", "s4", t0 + 3)
        sync("PHONE_PLAYING", "s5", t0 + 5, origin = "auto")
        mediaSync.notifyPhoneSync("{not json")
        assertEquals(STATE_STOPPED, car.state!!.state)
        assertEquals("none", owner)
    }

    @Test
    fun serviceEventsReachJsAndTheQueriesAnswer() {
        connect()
        play("playable|devxradio_stations|101")
        car.commands.onCustomAction("devxradio.TOGGLE_FAVORITE", null)
        AndroidAutoHost.await("favourites pushed") { js.events("FavoritesChanged").isNotEmpty() }
        assertTrue("AUTO_PLAYING" in syncTypes())
        val snapshot = JSONObject(js.events("PlaybackSnapshotChanged").last() as String)
        assertEquals("101", snapshot.getJSONObject("station").getString("id"))

        val last = RecordingPromise().also { mediaSync.getLastAutoSyncEvent(it) }
        // getLastAutoSyncEvent answers with the same string as the latest RadioSyncEvent emitted
        // to JS.
        assertEquals(js.events("RadioSyncEvent").last(), last.value)

        val stored = JSONObject(RecordingPromise().also { mediaSync.getPlaybackSnapshot(it) }.value as String)
        assertEquals("101", stored.getJSONObject("station").getString("id"))
        assertEquals("101", stored.getJSONArray("favorites").getJSONObject(0).getString("id"))
        assertEquals("auto", stored.getString("playbackOwner"))
        assertTrue(stored.getString("playbackStatus") in setOf("playing", "stopped"))
        assertTrue(stored.getLong("updatedAt") > 0)
        assertTrue(stored.isNull("error"))

        // With the player store's key cleared, getPlaybackSnapshot falls back to the last snapshot
        // pushed to JS.
        MMKV.mmkvWithID("player-store").encode("devxradio-player", null)
        val fallback = RecordingPromise().also { mediaSync.getPlaybackSnapshot(it) }
        assertEquals(js.events("PlaybackSnapshotChanged").last(), fallback.value)

        (1..25).forEach { MediaSyncModule.sendSyncEvent("""{"n":$it}""") }
        // Twenty-five events go into a pending list that keeps the newest 20, so n 1 to 5 are gone
        // and n 6 comes first. Reading twice returns the same 20, so a read does not empty it.
        repeat(2) {
            val pending = RecordingPromise().also { mediaSync.getPendingAutoSyncEvents(it) }.value as ReadableArray
            assertEquals(20, pending.size())
            assertEquals("""{"n":6}""", pending.getString(0))
        }
    }
}
