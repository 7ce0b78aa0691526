// The README's start command (runs only, not a test): starts the stations API stand-in and the app
// under Robolectric (MainApplication and RadioAutoService, their real code), connects as Android Auto
// does, prints the browse tree, plays the first station and prints what the car then shows.
package lormevik.dev.tradyo.host

import android.app.Notification
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.session.PlaybackStateCompat
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CarRun {
    @Test
    fun run() {
        val server = StationsServer().start()
        // Robolectric's ShadowService keeps the notification last passed to startForeground, which
        // is what gets printed at the end; nothing is drawn on a screen.
        System.setProperty("devxradio.stationsUrl", server.stationsUrl)
        val car = AndroidAutoHost().connect()
        try {
            fun show(item: MediaItem, depth: Int) =
                println("  ".repeat(depth) + "${item.description.title} — ${item.description.subtitle}  [${item.mediaId}]")
            println("Android Auto connected, root ${car.root}")
            for (folder in car.children(car.root)) {
                show(folder, 1)
                if (!folder.isBrowsable) continue
                for (item in car.children(folder.mediaId!!)) {
                    show(item, 2)
                    if (item.isBrowsable) car.children(item.mediaId!!).forEach { show(it, 3) }
                }
            }
            val first = car.children("devxradio_stations").first()
            println("Playing ${first.description.title}")
            car.commands.onPlayFromMediaId(first.mediaId, null)
            AndroidAutoHost.await("playback", advanceClock = true) { car.state?.state == PlaybackStateCompat.STATE_PLAYING }
            val notification = shadowOf(car.service).lastForegroundNotification
            println("Session state: PLAYING, title ${car.metadata?.description?.title}")
            println("Notification: ${notification.extras.getString(Notification.EXTRA_TITLE)} — ${notification.extras.getString(Notification.EXTRA_TEXT)}")
        } finally {
            car.disconnect()
            server.stop()
        }
    }
}
