package lormevik.dev.tradyo

import android.content.BroadcastReceiver
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.Executors

class RadioAutoService : MediaBrowserServiceCompat() {

    enum class ActiveQueue {
        STATIONS,
        FAVORITES,
        RECENTS,
        CATEGORY
    }

    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE
    }

    companion object {
        const val ACTION_PHONE_PLAY_STATION = "devxradio.PHONE_PLAY_STATION"
        const val ACTION_PHONE_RESUME = "devxradio.PHONE_RESUME"
        const val ACTION_PHONE_PAUSE = "devxradio.PHONE_PAUSE"
        const val ACTION_PHONE_STOP = "devxradio.PHONE_STOP"
        const val ACTION_PHONE_SKIP_NEXT = "devxradio.PHONE_SKIP_NEXT"
        const val ACTION_PHONE_SKIP_PREVIOUS = "devxradio.PHONE_SKIP_PREVIOUS"
        const val ACTION_TOGGLE_FAVORITE = "devxradio.TOGGLE_FAVORITE"
        const val EXTRA_PLAYBACK_SESSION_ID = "playbackSessionId"
        const val EXTRA_STATION_ID = "stationId"
        const val EXTRA_STATION_JSON = "stationJson"
        private const val API_URL = "https://radio.example/api/v1/stations"
        private const val CHANNEL_ID = "devxradio_auto_channel"
        private const val CONNECT_TIMEOUT = 8000
        private const val READ_TIMEOUT = 8000
        private const val NOTIFICATION_ID = 9001
        private const val MMKV_STORE_ID = "player-store"
        private const val MMKV_PERSIST_KEY = "devxradio-player"
        private const val ROOT_ID = "devxradio_root"
        private const val ROOT_STATIONS = "devxradio_stations"
        private const val ROOT_FAVORITES = "devxradio_favorites"
        private const val ROOT_RECENTS = "devxradio_recents"
        private const val ROOT_CATEGORIES = "devxradio_categories"
        private const val ROOT_NOW_PLAYING = "devxradio_now_playing"
        private const val CATEGORY_PREFIX = "devxradio_category_"
        /**
         * Every ROOT_* id and CATEGORY_PREFIX begins with "devxradio_", and this prefix does not,
         * so no media id can match both a browsable node and a playable item.
         */
        private const val PLAYABLE_PREFIX = "playable|"
        private const val LOG_TAG = "RadioAutoService"

        private const val SYNC_EVENT_VERSION = 1
        private const val TYPE_PHONE_PLAYING = "PHONE_PLAYING"
        private const val TYPE_PHONE_PAUSED = "PHONE_PAUSED"
        private const val TYPE_PHONE_STOPPED = "PHONE_STOPPED"
        private const val TYPE_AUTO_PLAYING = "AUTO_PLAYING"
        private const val TYPE_AUTO_PAUSED = "AUTO_PAUSED"
        private const val TYPE_AUTO_STOPPED = "AUTO_STOPPED"
        private const val TYPE_FAVORITES_UPDATED = "FAVORITES_UPDATED"
    }

    /**
     * These lists are swapped whole rather than edited in place, so a reader sees either the old
     * list or the new one.
     */
    @Volatile private var stations: List<RadioStation> = emptyList()
    @Volatile private var favorites: List<RadioStation> = emptyList()
    @Volatile private var recents: List<RadioStation> = emptyList()
    @Volatile private var activeQueue: ActiveQueue = ActiveQueue.STATIONS
    @Volatile private var activeCategory: String? = null
    @Volatile private var nowPlaying: RadioStation? = null
    @Volatile private var currentPlaybackSessionId: String? = null
    @Volatile private var currentState = 0
    @Volatile private var serviceDestroyed = false
    @Volatile private var lastPlaybackError: String? = null
    @Volatile private var lastInterruptionReason: String? = null
    @Volatile private var hasAudioFocus = false
    @Volatile private var shouldResumeAfterTransientLoss = false
    @Volatile private var playbackOwner = PlaybackOwner.NONE
    @Volatile private var lastPhoneSyncEventAt: Long = 0L
    @Volatile private var processedPhoneSyncIds = linkedSetOf<String>()

    /**
     * A single worker thread runs submitted tasks one at a time, in the order they were submitted.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    /**
     * Player work is posted to the main looper, because an ExoPlayer must be accessed from a
     * single application thread.
     */
    private val playerHandler = Handler(Looper.getMainLooper())

    private var player: ExoPlayer? = null
    private var session: MediaSessionCompat? = null
    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    private val audioFocusListener: AudioManager.OnAudioFocusChangeListener
    private val becomingNoisyReceiver: BroadcastReceiver
    private val sessionCallback: MediaSessionCompat.Callback
    private val playerListener: Player.Listener
}
