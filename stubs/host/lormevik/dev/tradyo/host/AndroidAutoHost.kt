// Stand-in for the Android Auto host (Robolectric runs only). It binds RadioAutoService through its
// MediaBrowserService intent and browses it with a MediaBrowserCompat, as the car's media browser
// does. Robolectric's MediaController does not forward transport controls to a session, so the host
// hands them to the service's MediaSessionCompat.Callback itself, as the framework would.
package lormevik.dev.tradyo.host

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.exoplayer.ExoPlayer
import org.robolectric.RuntimeEnvironment
import lormevik.dev.tradyo.RadioAutoService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class AndroidAutoHost {
    val app: Application = RuntimeEnvironment.getApplication()
    val controller: ServiceController<RadioAutoService> = Robolectric.buildService(RadioAutoService::class.java)
    val service: RadioAutoService get() = controller.get()
    private lateinit var browser: MediaBrowserCompat
    /** Every playback state the session published, in order, as a controller on the car sees them. */
    val states = mutableListOf<Int>()

    /** Creates the service, as Android does for the first client, and connects the car's browser. */
    fun connect(): AndroidAutoHost {
        controller.create()
        val component = ComponentName(app, RadioAutoService::class.java)
        val intent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        var connected = false
        // The browser connects as this app's own package, unlike the Android Auto host, which
        // connects as its own package. BrowseTest therefore calls onGetRoot with that package
        // directly.
        browser = MediaBrowserCompat(app, component, object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() { connected = true }
        }, null)
        browser.connect()
        await("browser connected") { connected }
        session.controller.registerCallback(object : MediaControllerCompat.Callback() {
            override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                state?.let { states += it.state }
            }
        })
        return this
    }

    val root: String get() = browser.root

    /** Subscribes to one node, waits for its children and unsubscribes. */
    fun children(parentId: String): List<MediaBrowserCompat.MediaItem> {
        var items: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowserCompat.MediaItem>) {
                items = children
            }
        })
        await("children of $parentId") { items != null }
        browser.unsubscribe(parentId)
        return items!!
    }

    private fun serviceField(name: String): Any =
        RadioAutoService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(service)

    /** The session callback that the framework would deliver the car's commands to. */
    val commands: MediaSessionCompat.Callback get() = serviceField("sessionCallback") as MediaSessionCompat.Callback
    val session: MediaSessionCompat get() = serviceField("session") as MediaSessionCompat
    val player: ExoPlayer get() = serviceField("player") as ExoPlayer

    val state: PlaybackStateCompat? get() = session.controller.playbackState

    /** The metadata the session publishes; Robolectric's framework MediaController does not carry it. */
    val metadata: MediaMetadataCompat?
        get() {
            val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").apply { isAccessible = true }.get(session)
            var type: Class<*>? = impl.javaClass
            while (type != null && type.declaredFields.none { it.name == "mMetadata" }) type = type.superclass
            return type?.getDeclaredField("mMetadata")?.apply { isAccessible = true }?.get(impl) as MediaMetadataCompat?
        }

    fun disconnect() {
        browser.disconnect()
        controller.destroy()
    }

    companion object {
        /** Runs what the main looper has due now, without moving the clock. */
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /**
         * Runs the main looper, where the player and the browser live, until the condition holds.
         * Robolectric's clock moves only when [advanceClock] is set: the player's thread follows that
         * clock and its audio sink takes a whole stream at once, so a stream plays through as soon as
         * time moves on after it started.
         */
        fun await(what: String, advanceClock: Boolean = false, timeoutMs: Long = 10_000, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + timeoutMs
            val looper = shadowOf(Looper.getMainLooper())
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
                // One millisecond at a time, so the wait ends before the player's next 10 ms step.
                if (advanceClock) looper.idleFor(java.time.Duration.ofMillis(1)) else looper.idle()
                Thread.sleep(5)
            }
        }
    }
}
