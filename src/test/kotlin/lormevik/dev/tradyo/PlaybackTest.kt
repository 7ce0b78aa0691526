/*
 * Robolectric tests of RadioAutoService's playback as a car drives it. They cover playing by media
 * id, bad ids and stream URLs, taking over the phone's station, skipping through favourites,
 * toggling a favourite, media buttons, notification actions, audio focus and noisy-audio
 * broadcasts. Each test drives the session callback, a button intent, a start intent or the
 * captured focus listener. It then checks the states, metadata, owner, notification, player store
 * and sync events.
 */
package lormevik.dev.tradyo

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import lormevik.dev.tradyo.host.AndroidAutoHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest : CarTestBase() {
    private val audioManager get() = shadowOf(car.app.getSystemService(AudioManager::class.java))
    /**
     * The playback state carries exactly one custom action, the favourite toggle, and its label
     * tells whether the current station is a favourite.
     */
    private val favoriteAction get() = car.state!!.customActions.single().name.toString()

    /**
     * The store names 102 as the current station with the phone as source, and favourites 101 and
     * 102 give skipping somewhere to go.
     */
    private fun phoneOwnedSnapshot(favorites: List<JSONObject> = listOf(station("101", "Radyo Bir"), station("102", "Akşam Haber"))) =
        seedPlayerStore(
            favorites = favorites,
            state = JSONObject().put("currentStation", station("102", "Akşam Haber")).put("playbackSource", "phone"),
        )

    @Test
    fun playFromMediaIdPlaysTheStationAndTellsThePhone() {
        connect()
        play("playable|devxradio_stations|101")

        // NONE is filtered out and repeats are removed, so the first two distinct states must be
        // BUFFERING and then PLAYING.
        assertEquals(listOf(STATE_BUFFERING, STATE_PLAYING), car.states.filter { it != STATE_NONE }.distinct().take(2))
        assertEquals("Radyo Bir", car.metadata!!.description.title)
        val notification = shadowOf(car.service).lastForegroundNotification
        assertEquals("Radyo Bir", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Duraklat", notification.actions.single().title)
        assertTrue("AUTO_PLAYING" in syncTypes())
        // The station is written to the front of recentlyPlayed, possibly after the state change,
        // so the test waits for it.
        AndroidAutoHost.await("recents") { storedState().optJSONArray("recentlyPlayed")?.optJSONObject(0)?.optString("id") == "101" }
    }

    @Test
    fun unknownOrMalformedIdsPlayNothingAndABadStreamUrlIsAnError() {
        seedPlayerStore(favorites = listOf(stationJson("900", "Bozuk", "Pop", "ftp://127.0.0.1/live")))
        connect()
        // Three plays fail. 999 is in no list, the second id lacks the playable prefix, and 900 is
        // a favourite with an ftp stream URL. None of them buffers or plays, and JS gets a single
        // AUTO_PAUSED with reason invalid_stream_url.
        car.commands.onPlayFromMediaId("playable|devxradio_stations|999", null)
        car.commands.onPlayFromMediaId("devxradio_stations|101", null)
        car.commands.onPlayFromMediaId("playable|devxradio_favorites|900", null)
        awaitState(STATE_ERROR)

        assertFalse(STATE_PLAYING in car.states || STATE_BUFFERING in car.states)
        val paused = syncEvents().single { it.getString("type") == "AUTO_PAUSED" }
        assertEquals("invalid_stream_url", paused.getString("reason"))
    }

    @Test
    fun carTakesOverThePhonesStationThenPausesSkipsAndStops() {
        phoneOwnedSnapshot()
        connect()
        // On connect, the phone-owned snapshot is restored as paused, with the phone as owner.
        awaitState(STATE_PAUSED)
        assertEquals("phone", owner)

        // Plain play from the car takes over: the owner becomes auto, and the stored current
        // station 102 plays.
        car.commands.onPlay()
        awaitState(STATE_PLAYING)
        assertEquals("auto", owner)
        assertEquals("102", playingId)

        car.commands.onPause()
        awaitState(STATE_PAUSED)
        assertEquals("AUTO_PAUSED", syncTypes().last())

        // Skipping wraps around the favourites [101, 102]: next from 102 gives 101, and previous
        // from 101 gives 102.
        car.commands.onSkipToNext()
        awaitState(STATE_PLAYING)
        assertEquals("101", playingId)
        car.commands.onSkipToPrevious()
        awaitState(STATE_PLAYING)
        assertEquals("102", playingId)

        car.commands.onStop()
        awaitState(STATE_STOPPED)
        // Stopping removes the notification with id 9001.
        assertNull(shadowOf(car.app.getSystemService(NotificationManager::class.java)).getNotification(9001))
    }

    @Test
    fun skipWithoutFavouritesDoesNothing() {
        connect()
        play("playable|devxradio_stations|103")
        // No favourites are seeded, so both skips must leave 103 playing and must publish no
        // BUFFERING after this point.
        val published = car.states.size
        car.commands.onSkipToNext()
        car.commands.onSkipToPrevious()
        AndroidAutoHost.idle()
        assertEquals("103", playingId)
        assertFalse(STATE_BUFFERING in car.states.drop(published))
    }

    @Test
    fun toggleFavouriteFromTheCarUpdatesStoreButtonTreeAndPhone() {
        connect()
        play("playable|devxradio_stations|101")
        assertEquals("Favoriye Ekle", favoriteAction)

        // One toggle updates the button label, the stored favorites, the car's favourites node,
        // and JS through FAVORITES_UPDATED and FavoritesChanged.
        car.commands.onCustomAction("devxradio.TOGGLE_FAVORITE", null)
        AndroidAutoHost.await("favourite added") { favoriteAction == "Favoriden Çıkar" }
        assertEquals("101", storedState().getJSONArray("favorites").getJSONObject(0).getString("id"))
        assertEquals(listOf("Radyo Bir"), car.children("devxradio_favorites").map { it.description.title.toString() })
        assertTrue("FAVORITES_UPDATED" in syncTypes())
        val snapshot = JSONObject(js.events("FavoritesChanged").last() as String)
        assertEquals("101", snapshot.getJSONArray("favorites").getJSONObject(0).getString("id"))

        car.commands.onCustomAction("devxradio.TOGGLE_FAVORITE", null)
        AndroidAutoHost.await("favourite removed") { favoriteAction == "Favoriye Ekle" }
        // An unknown custom action changes nothing, so the favourites stay empty after the second
        // toggle.
        car.commands.onCustomAction("devxradio.UNKNOWN", null)
        assertTrue(car.children("devxradio_favorites").isEmpty())
        assertEquals(0, storedState().getJSONArray("favorites").length())
    }

    /**
     * Wraps a key event in a media button intent. ACTION_DOWN is the default, and the key-up case
     * is passed explicitly below.
     */
    private fun press(keyCode: Int, action: Int = KeyEvent.ACTION_DOWN) =
        car.commands.onMediaButtonEvent(Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode)))

    @Test
    fun mediaButtonsActForTheOwnerTheServicePicks() {
        phoneOwnedSnapshot()
        connect()
        awaitState(STATE_PAUSED)

        // Media buttons on a phone-owned snapshot keep the phone as owner, unlike commands.onPlay,
        // which hands ownership to auto.
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        awaitState(STATE_PLAYING)
        assertEquals("phone", owner)
        val published = car.states.size
        // A key-up press is ignored, so no PAUSED state follows it.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE, KeyEvent.ACTION_UP)
        AndroidAutoHost.idle()
        assertFalse(STATE_PAUSED in car.states.drop(published))
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        awaitState(STATE_PAUSED)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        awaitState(STATE_PLAYING)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        awaitState(STATE_PAUSED)
        press(KeyEvent.KEYCODE_MEDIA_NEXT)
        awaitState(STATE_PLAYING)
        assertEquals("101", playingId)
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS)
        awaitState(STATE_PLAYING)
        assertEquals("102", playingId)
        assertEquals("phone", owner)
        press(KeyEvent.KEYCODE_MEDIA_STOP)
        awaitState(STATE_STOPPED)
        assertEquals("none", owner)
    }

    /**
     * Delivers a notification button as a start intent carrying the action PLAY, PAUSE or STOP.
     */
    private fun notificationAction(action: String) =
        car.service.onStartCommand(Intent(car.app, RadioAutoService::class.java).setAction(action), 0, 1)

    @Test
    fun notificationActionsPlayPauseAndStop() {
        connect()
        play("playable|devxradio_stations|101")
        notificationAction("PAUSE")
        awaitState(STATE_PAUSED)
        assertEquals("auto", owner)
        // Once playback is paused, the notification's only action becomes play.
        assertEquals("Oynat", shadowOf(car.app.getSystemService(NotificationManager::class.java)).getNotification(9001).actions.single().title)
        notificationAction("PLAY")
        awaitState(STATE_PLAYING)
        notificationAction("STOP")
        awaitState(STATE_STOPPED)
        assertTrue(shadowOf(car.service).isStoppedBySelf)
    }


    /**
     * Calls the focus listener of the request the service last made to AudioManager, as the system
     * would on a focus change.
     */
    private fun focus(change: Int) = audioManager.lastAudioFocusRequest.listener.onAudioFocusChange(change)

    @Test
    fun audioFocusLossesPauseResumeAndDuck() {
        connect()
        play("playable|devxradio_stations|101")

        // A transient loss pauses playback, and regaining focus resumes it with a sync event that
        // does not report buffering. A duckable loss drops the volume to 0.2 but keeps playing
        // until a regain restores 1.0. A permanent loss pauses playback and abandons the request.
        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        assertEquals(STATE_PAUSED, car.state!!.state)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(STATE_PLAYING, car.state!!.state)
        assertTrue(car.player.isPlaying)
        assertFalse(syncEvents().last().getBoolean("isBuffering"))

        focus(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
        assertEquals(0.2f, car.player.volume, 0f)
        assertTrue(car.player.isPlaying)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertEquals(1.0f, car.player.volume, 0f)

        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertEquals(STATE_PAUSED, car.state!!.state)
        assertTrue(audioManager.lastAbandonedAudioFocusRequest != null)
    }

    @Test
    fun noisyAudioPausesAndDeniedFocusLeavesPaused() {
        connect()
        play("playable|devxradio_stations|101")
        // A becoming-noisy broadcast, as sent when audio output is unplugged, pauses playback.
        car.app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
        awaitState(STATE_PAUSED)

        // With focus refused, the request to play 102 is dropped. 101 stays current and paused,
        // and JS gets the audio_focus_request_failed reason.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        car.commands.onPlayFromMediaId("playable|devxradio_stations|102", null)
        AndroidAutoHost.await("focus refused") { syncEvents().any { it.getString("reason") == "audio_focus_request_failed" } }
        assertEquals("101", playingId)
        assertEquals(STATE_PAUSED, car.state!!.state)
    }
}
