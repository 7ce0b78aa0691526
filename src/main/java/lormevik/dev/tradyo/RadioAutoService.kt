/*
 * Runs a radio player as a media browser service that a car head unit browses and controls, and
 * keeps it in step with a phone-side player through JSON sync events and a shared MMKV document.
 * Session callbacks, start-command intents, audio-focus changes and phone events go one of two
 * ways. Transport work is posted to the main-looper handler by runPlayerTask. List loading,
 * play-from-id and custom actions run on the single-thread ioExecutor. ExoPlayer listener
 * callbacks translate Media3 states into session states through setState, which also persists a
 * snapshot and sends it to the sync module. playbackOwner records whether the car, the phone or
 * nobody drives playback, and foreground state and outgoing AUTO_* events depend on it.
 */
package lormevik.dev.tradyo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.util.Log
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat as MediaNotificationCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bugsnag.android.BreadcrumbType
import com.tencent.mmkv.MMKV
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The player and session are built in onCreate and must exist before any task touches them.
 * onDestroy sets serviceDestroyed so that later tasks and listener callbacks return early. Extends
 * MediaBrowserServiceCompat: the car's browse tree is served through onGetRoot and onLoadChildren,
 * and the session token assigned in onCreate lets the same clients send transport commands to
 * sessionCallback.
 */
class RadioAutoService : MediaBrowserServiceCompat() {

    /**
     * Which list the current station was picked from. resumePlayback hands it back to
     * startPlayback, parseMediaSelection maps context ids onto it, and restorePlaybackSnapshot
     * keeps RECENTS only while recents is non-empty, falling back to STATIONS otherwise.
     */
    enum class ActiveQueue {
        STATIONS,
        FAVORITES,
        RECENTS,
        CATEGORY
    }

    /**
     * Who drives playback. NONE keeps the service out of the foreground, makes
     * handleAudioFocusChange return at once and silences most listener reactions. Only AUTO makes
     * state changes emit AUTO_* sync events. The value is stored as the lowercase key from
     * playbackOwnerKey and read back by parsePlaybackOwner.
     */
    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE,
    }

    /**
     * Several constants here spell the same strings under different names (ROOT_*, MEDIA_*, *_ID),
     * and many call sites below use the string literals directly. Changing an id therefore means
     * changing every spelling of it, or browse nodes, media ids and stored keys stop matching.
     */
    companion object {
        /**
         * Intent actions accepted by onStartCommand. The when there matches literal strings that
         * equal these values.
         */
        const val ACTION_PHONE_PLAY_STATION = "devxradio.PHONE_PLAY_STATION"
        const val ACTION_PHONE_RESUME = "devxradio.PHONE_RESUME"
        const val ACTION_PHONE_PAUSE = "devxradio.PHONE_PAUSE"
        const val ACTION_PHONE_STOP = "devxradio.PHONE_STOP"
        const val ACTION_PHONE_SKIP_NEXT = "devxradio.PHONE_SKIP_NEXT"
        const val ACTION_PHONE_SKIP_PREVIOUS = "devxradio.PHONE_SKIP_PREVIOUS"
        const val ACTION_TOGGLE_FAVORITE = "devxradio.TOGGLE_FAVORITE"
        /**
         * Extra keys read from a PHONE_PLAY_STATION intent. stationId is required, and stationJson
         * and playbackSessionId are optional.
         */
        const val EXTRA_PLAYBACK_SESSION_ID = "playbackSessionId"
        const val EXTRA_STATION_ID = "stationId"
        const val EXTRA_STATION_JSON = "stationJson"
        private const val API_URL = "https://radio.example/api/v1/stations"
        private const val CHANNEL_ID = "devxradio_auto_channel"
        /**
         * Connect and read timeouts in milliseconds for the blocking station-list request in
         * fetchStationsFromApi.
         */
        private const val CONNECT_TIMEOUT = 8000
        private const val READ_TIMEOUT = 8000
        /**
         * One id is shared by every startForeground call and by updateNotification, so each newly
         * built notification replaces the previous one.
         */
        private const val NOTIFICATION_ID = 9001
        /**
         * MMKV instance id and key of the JSON player-store document. persistPlaybackSnapshot,
         * loadPersistedState and the favorite and recents writers all use literal copies of these
         * two strings.
         */
        private const val MMKV_STORE_ID = "player-store"
        private const val MMKV_PERSIST_KEY = "devxradio-player"
        /**
         * Browse-tree node ids. onGetRoot returns ROOT_ID, and onLoadChildren switches on the
         * equal *_ID constants.
         */
        private const val ROOT_ID = "devxradio_root"
        private const val ROOT_STATIONS = "devxradio_stations"
        private const val ROOT_FAVORITES = "devxradio_favorites"
        private const val ROOT_RECENTS = "devxradio_recents"
        private const val ROOT_CATEGORIES = "devxradio_categories"
        private const val ROOT_NOW_PLAYING = "devxradio_now_playing"
        private const val CATEGORY_PREFIX = "devxradio_category_"
        /**
         * Prefix of playable media ids built by playableMediaId. parseMediaSelection rejects any
         * id that lacks it.
         */
        private const val PLAYABLE_PREFIX = "playable|"
        private const val LOG_TAG = "RadioAutoService"

        /**
         * Written as the version field of every outgoing sync event.
         */
        private const val SYNC_EVENT_VERSION = 1
        /**
         * Sync event type names. onPhoneSyncEvent and the emit calls use matching string literals
         * rather than these constants.
         */
        private const val TYPE_PHONE_PLAYING = "PHONE_PLAYING"
        private const val TYPE_PHONE_PAUSED = "PHONE_PAUSED"
        private const val TYPE_PHONE_STOPPED = "PHONE_STOPPED"
        private const val TYPE_AUTO_PLAYING = "AUTO_PLAYING"
        private const val TYPE_AUTO_PAUSED = "AUTO_PAUSED"
        private const val TYPE_AUTO_STOPPED = "AUTO_STOPPED"
        private const val TYPE_FAVORITES_UPDATED = "FAVORITES_UPDATED"
        // Other names for the same ids, used by the browse tree and the media-id parser.
        const val FAVORITES_ID        = "devxradio_favorites"
        const val RECENTS_ID          = "devxradio_recents"
        const val CATEGORIES_ID       = "devxradio_categories"
        const val STATIONS_ID         = "devxradio_stations"
        private const val MEDIA_ROOT = "devxradio_root"
        private const val MEDIA_FAVORITES = "devxradio_favorites"
        private const val MEDIA_RECENTS = "devxradio_recents"
        private const val MEDIA_CATEGORIES = "devxradio_categories"
        private const val MEDIA_NOW_PLAYING = "devxradio_now_playing"
        private const val MEDIA_STATIONS = "devxradio_stations"
        private const val MEDIA_CATEGORY_PREFIX = "devxradio_category_"

        /**
         * The notification's single action sends ACTION_PLAY or ACTION_PAUSE back to
         * onStartCommand. The two request codes keep the two PendingIntents distinct, so building
         * one does not replace the other.
         */
        private const val TAG = "RadioAutoService"
        private const val REQUEST_CODE_PAUSE = 1
        private const val REQUEST_CODE_PLAY = 2
        const val ACTION_PLAY = "PLAY"
        const val ACTION_PAUSE = "PAUSE"
    }

    /**
     * Station catalogue from the remote API. In this file it is assigned only in
     * ensureStationsLoaded, which fetches only while the list is empty, so a loaded catalogue is
     * kept for the service's lifetime.
     */
    @Volatile internal var stations: List<RadioStation> = emptyList()
    /**
     * Mirrors of the store's favorites and recentlyPlayed arrays. refreshPersistedState and
     * restorePlaybackSnapshot replace each list as a whole rather than editing it, so a reader on
     * another thread always sees a complete list.
     */
    @Volatile internal var favorites: List<RadioStation> = emptyList()
    @Volatile internal var recents: List<RadioStation> = emptyList()
    /**
     * Queue and category of the current station. notifyTreeChanged uses activeCategory to refresh
     * that category's browse node too.
     */
    @Volatile internal var activeQueue: ActiveQueue = ActiveQueue.STATIONS
    @Volatile internal var activeCategory: String? = null
    /**
     * Station shown in session metadata, the notification and snapshots. Null means nothing is
     * loaded: PAUSE and STOP drop out of the supported actions, and shouldRunForeground returns
     * false.
     */
    @Volatile internal var nowPlaying: RadioStation? = null
    /**
     * Ties sync events and snapshots to one playback run. It is taken from the phone when
     * supplied, or else generated by createPlaybackSessionId as owner-millis, for example
     * "auto-1700000000000".
     */
    @Volatile private var currentPlaybackSessionId: String? = null
    /**
     * Last state pushed to the session. In this file it is written only by setState and
     * setIdleState, and the notification, labels and snapshots read it instead of querying the
     * player.
     */
    @Volatile internal var currentState = STATE_NONE
    /**
     * Set in onDestroy. Listener callbacks, runPlayerTask and runAutoTask check it, so work queued
     * before destruction never touches the released player or session.
     */
    @Volatile private var serviceDestroyed = false
    /**
     * Sent as the snapshot's error field, with lastPlaybackError preferred over
     * lastInterruptionReason. Both are cleared whenever playback is confirmed playing.
     */
    @Volatile internal var lastPlaybackError: String? = null
    @Volatile internal var lastInterruptionReason: String? = null
    /**
     * True only between a granted requestAudioFocus and the next abandonAudioFocus, so repeated
     * requests return true without asking the system again.
     */
    @Volatile private var hasAudioFocus = false
    /**
     * Set on a transient focus loss that hits active playback. AUDIOFOCUS_GAIN resumes only if
     * this is still true and the state is PAUSED, and any other command clears it.
     */
    @Volatile internal var shouldResumeAfterTransientLoss = false
    @Volatile internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE
    // Son işlenen telefon eventinin zaman damgası (stale event filtresi)
    @Volatile private var lastPhoneSyncEventAt: Long = 0L
    // Tekrar işlenmemesi için son görülen sync id'leri (en fazla 120)
    @Volatile private var processedPhoneSyncIds: LinkedHashSet<String> = LinkedHashSet()

    /**
     * A single worker thread runs submitted tasks one at a time, in the order they were submitted.
     *
     * One thread runs every task given to it in submission order, so play-from-id and custom actions
     * never overlap each other.
     *
     * One thread, so snapshot restore and phone station lookups run off the main thread and one at
     * a time, in the order they were queued.
     *
     * Single thread: tasks run in submission order. A refresh queued by onGetRoot therefore
     * finishes before any later onLoadChildren task reads the lists.
     *
     * A single thread runs every read-modify-write of the player store, so a favorite toggle and a
     * recents update never interleave and overwrite each other's JSON.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-looper handler that acts as the player thread. ExoPlayer is built in onCreate on the
     * main thread and is bound to that looper, so runPlayerTask posts all player access here.
     */
    private val playerHandler = Handler(Looper.getMainLooper())

    /**
     * Assigned in onCreate. Code that can run before onCreate finishes, or after it throws, checks
     * isInitialized first.
     */
    private lateinit var player: ExoPlayer
    private lateinit var session: MediaSessionCompat
    private lateinit var audioManager: AudioManager
    /**
     * Kept so that the same request object can be passed to abandonAudioFocusRequest on API 26+.
     * It is set back to null once abandoned.
     */
    private var audioFocusRequest: AudioFocusRequest? = null

    /**
     * The system delivers focus changes on its own schedule. Routing them through runPlayerTask
     * puts them in order with every other player command.
     */
    private val audioFocusListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                runPlayerTask("audioFocus:$focusChange", AudioFocusChangeAction(this, focusChange))
            }
    /**
     * Registered in onCreate for the broadcast sent when audio output is about to switch to the
     * device speaker. Any other action is ignored.
     */
    private val becomingNoisyReceiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
                    runPlayerTask("becomingNoisy", BecomingNoisyAction(this@RadioAutoService))
                }
            }


    /**
     * Commands from the car or other session controllers. Transport commands run on the player
     * thread. Play-from-id and custom actions go to ioExecutor, where they queue behind any list
     * refresh or load submitted earlier.
     */
    private val sessionCallback =
            object : MediaSessionCompat.Callback() {
                override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                    // The owner is resolved once per event. NONE maps to PHONE, so a button press
                    // with nothing playing is handled as a phone command.
                    val event = mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                    if (event != null) {
                        // Only key-down events trigger an action; other key actions are consumed.
                        if (event.action != KeyEvent.ACTION_DOWN) return true
                        val owner = ownerForExternalCommand()
                        when (event.keyCode) {
                            KeyEvent.KEYCODE_MEDIA_PLAY -> {
                                runPlayerTask("mediaButtonPlay", MediaButtonPlayAction(this@RadioAutoService, owner))
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                                runPlayerTask("mediaButtonPause", MediaButtonPauseAction(this@RadioAutoService, owner))
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_STOP -> {
                                runPlayerTask("mediaButtonStop", MediaButtonStopAction(this@RadioAutoService, owner))
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                                runPlayerTask("mediaButtonPlayPause", MediaButtonToggleAction(this@RadioAutoService, owner))
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_NEXT -> {
                                runPlayerTask("mediaButtonNext", MediaButtonSkipForwardAction(this@RadioAutoService, owner))
                                return true
                            }
                            KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                                runPlayerTask("mediaButtonPrevious", MediaButtonSkipBackAction(this@RadioAutoService, owner))
                                return true
                            }
                        }
                    }
                    // Intents without a key event, and key codes not listed above, go to the
                    // library's default media-button handling.
                    return super.onMediaButtonEvent(mediaButtonEvent)
                }

                override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                    // Blank ids are only logged. The throttle key limits repeated warnings.
                    if (mediaId.isNullOrBlank()) {
                        AutoBugsnag.warn(
                                "onPlayFromMediaId ignored: empty mediaId",
                                context = "RadioAutoService.onPlayFromMediaId.emptyMediaId",
                                metadata =
                                        playbackLogMetadata(
                                                reason = "play_from_media_id_empty",
                                                commandSource = "android_auto",
                                        ),
                                throttleKey = "play-from-mediaid-empty",
                        )
                        return
                    }
                    AutoBugsnag.breadcrumb("Android Auto play media", mapOf("mediaId" to mediaId))
                    // Queued on ioExecutor, so the selection is resolved after any onGetRoot
                    // refresh or onLoadChildren load submitted earlier.
                    ioExecutor.execute { runAutoTask("onPlayFromMediaId", block = PlayFromMediaIdAction(this@RadioAutoService, mediaId)) }
                }

                override fun onPlay() {
                    AutoBugsnag.breadcrumb("Android Auto play", serviceSnapshot())
                    runPlayerTask("onPlay", AutoPlayAction(this@RadioAutoService))
                }

                override fun onPause() {
                    AutoBugsnag.breadcrumb("Android Auto pause", serviceSnapshot())
                    runPlayerTask("onPause", AutoPauseAction(this@RadioAutoService))
                }

                override fun onStop() {
                    AutoBugsnag.breadcrumb("Android Auto stop", serviceSnapshot(), BreadcrumbType.PROCESS)
                    runPlayerTask("onStop", AutoStopAction(this@RadioAutoService))
                }

                override fun onSkipToNext() {
                    runPlayerTask("onSkipToNext", AutoSkipNextAction(this@RadioAutoService))
                }

                override fun onSkipToPrevious() {
                    runPlayerTask("onSkipToPrevious", AutoSkipPreviousAction(this@RadioAutoService))
                }

                override fun onCustomAction(action: String?, extras: Bundle?) {
                    AutoBugsnag.breadcrumb("Android Auto custom action", mapOf("action" to action))
                    // The action string can be null. It is passed unchanged to CustomActionTask on
                    // ioExecutor.
                    ioExecutor.execute { runAutoTask("onCustomAction", block = CustomActionTask(action, this@RadioAutoService)) }
                }
            }

    private val playerListener =
            object : Player.Listener {
                // Maps Media3 states to session states. READY counts as PLAYING when audio is
                // flowing, or when playWhenReady is set with no suppression. Otherwise READY is
                // PAUSED. IDLE and ENDED both become STOPPED.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (serviceDestroyed) return
                    logPlayerTransition(
                            "onPlaybackStateChanged",
                            mapOf("playbackState" to playbackStateName(playbackState)),
                    )
                    val newState =
                            when (playbackState) {
                                Player.STATE_READY ->
                                        if (player.isPlaying || (player.playWhenReady && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE)) {
                                            STATE_PLAYING
                                        } else {
                                            STATE_PAUSED
                                        }
                                Player.STATE_BUFFERING -> STATE_BUFFERING
                                Player.STATE_IDLE, Player.STATE_ENDED -> STATE_STOPPED
                                else -> STATE_NONE
                            }
                    if (newState == STATE_PLAYING) {
                        lastPlaybackError = null
                        lastInterruptionReason = null
                    } else if (playbackState == Player.STATE_READY && player.playWhenReady && !player.isPlaying && player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                        lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(player.playbackSuppressionReason)}"
                    }
                    setState(newState)
                    // Sends nothing unless the car owns playback, as emitAutoSyncForState checks.
                    emitAutoSyncForState(newState)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    if (serviceDestroyed) return
                    logPlayerTransition(
                            "onIsPlayingChanged",
                            mapOf("isPlaying" to isPlaying),
                    )
                    // Only audio starting under a real owner continues past this point. A stop, or
                    // any change while the owner is NONE, returns. The one exception is a
                    // suppressed play request, which is shown as PAUSED.
                    if (!isPlaying || playbackOwner == PlaybackOwner.NONE) {
                        if (playbackOwner != PlaybackOwner.NONE && player.playbackState == Player.STATE_READY && player.playWhenReady &&
                                player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE
                        ) {
                            lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(player.playbackSuppressionReason)}"
                            setState(STATE_PAUSED)
                        }
                        return
                    }

                    lastPlaybackError = null
                    lastInterruptionReason = null
                    // Skips a duplicate session update and AUTO_PLAYING event when
                    // onPlaybackStateChanged has already set PLAYING.
                    if (currentState != STATE_PLAYING) {
                        setState(STATE_PLAYING)
                        emitAutoSyncForState(STATE_PLAYING)
                    }
                    // Runs every time audio starts, so the foreground notification is rebuilt with
                    // the pause button and the current station.
                    startForeground(NOTIFICATION_ID, buildNotification())
                }

                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
                    if (serviceDestroyed) return
                    logPlayerTransition(
                            "onPlayWhenReadyChanged",
                            mapOf(
                                    "playWhenReady" to playWhenReady,
                                    "reasonCode" to reason,
                            ),
                    )
                    // Acts only in READY under an owner. Requests made while buffering are settled
                    // later by onPlaybackStateChanged.
                    if (player.playbackState != Player.STATE_READY || playbackOwner == PlaybackOwner.NONE) return
                    // Not playing, and either no play is requested or it is suppressed, so there
                    // is nothing to promote. Only the suppressed case changes the state, to
                    // PAUSED.
                    if (!player.isPlaying &&
                            (!playWhenReady || player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
                    ) {
                        if (playWhenReady && player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                            lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(player.playbackSuppressionReason)}"
                            setState(STATE_PAUSED)
                        }
                        return
                    }

                    // Reached when audio is already flowing, or when play was requested in READY
                    // without suppression. The session shows PLAYING before onIsPlayingChanged
                    // confirms it.
                    lastPlaybackError = null
                    lastInterruptionReason = null
                    setState(STATE_PLAYING)
                    emitAutoSyncForState(STATE_PLAYING)
                }

                override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
                    if (serviceDestroyed) return
                    logPlayerTransition(
                            "onPlaybackSuppressionReasonChanged",
                            mapOf("suppressionReason" to playbackSuppressionReasonName(playbackSuppressionReason)),
                    )
                    // Reacts only while a play request is pending in READY under an owner.
                    // Suppression ending is left to onIsPlayingChanged, which sets PLAYING when
                    // audio resumes.
                    if (playbackOwner == PlaybackOwner.NONE || player.playbackState != Player.STATE_READY || !player.playWhenReady) return
                    if (playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
                        lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(playbackSuppressionReason)}"
                        setState(STATE_PAUSED)
                    }
                }

                override fun onIsLoadingChanged(isLoading: Boolean) {
                    if (serviceDestroyed) return
                    logPlayerTransition(
                            "onIsLoadingChanged",
                            mapOf("isLoading" to isLoading),
                    )
                }

                // Reports the error and clears the resume flag, so a later focus gain does not
                // restart a failed stream. With an owner it moves to ERROR. ERROR is not an active
                // state, so syncForegroundState leaves the foreground but keeps the notification.
                override fun onPlayerError(error: PlaybackException) {
                    if (serviceDestroyed) return
                    AutoBugsnag.notify(
                            error,
                            context = "RadioAutoService.playerError",
                            metadata =
                                    playbackLogMetadata(
                                            reason = "player_error",
                                            commandSource = if (playbackOwner == PlaybackOwner.AUTO) "android_auto" else "phone",
                                            extra =
                                                    serviceSnapshot() +
                                                            mapOf(
                                                                    "errorCode" to error.errorCode,
                                                                    "errorCodeName" to error.errorCodeName,
                                                            ),
                                    ),
                    )
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = "player_error"
                    lastPlaybackError = "${error.errorCodeName}: ${error.message ?: "Unknown playback error"}"
                    if (playbackOwner != PlaybackOwner.NONE) {
                        setState(STATE_ERROR)
                        syncForegroundState()
                        if (playbackOwner == PlaybackOwner.AUTO) {
                            // The phone is told the car side paused rather than stopped.
                            // nowPlaying is kept, so the station can be retried.
                            emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "auto_player_error")
                        }
                    }
                }
            }

    /**
     * Builds the store, notification channel, player and session in that order. The phone sync
     * listener and the snapshot restore are set up after the session because both end in setState,
     * which writes to the session.
     */
    override fun onCreate() {
        super.onCreate()
        AutoBugsnag.breadcrumb(
            "RadioAutoService onCreate",
            type = BreadcrumbType.PROCESS
        )

        serviceDestroyed = false
        try {
            // Must run before any MMKV.mmkvWithID call in the persistence helpers.
            MMKV.initialize(this)
            createNotificationChannel()
            audioManager = getSystemService(AudioManager::class.java)

            // Audio focus is handled by requestAudioFocus and abandonAudioFocus, so the player is
            // built with handleAudioFocus set to false and does not also request focus itself.
            val attrs = AudioAttributes.Builder()
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .setUsage(C.USAGE_MEDIA)
                .build()

            // HTTP data source that allows cross-protocol redirects (HTTP -> HTTPS)
            // and asks servers for ICY metadata.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent("SampleRadio/1.0 (Android)")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(
                    mapOf(
                        "Accept" to "audio/mpeg, audio/aac, audio/ogg, */*",
                        "Icy-MetaData" to "1",
                    )
                )
            // DefaultDataSource serves non-network URIs itself and uses httpFactory for http and
            // https streams.
            val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

            // The listener is added before any media item is set, so no state change is missed.
            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .setAudioAttributes(attrs, /* handleAudioFocus = */ false)
                .build()
                .apply { addListener(playerListener) }

            // Opens MainActivity when the session's UI is tapped. FLAG_IMMUTABLE is required on
            // newer Android versions.
            val activityIntent = PendingIntent.getActivity(
                this, 0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE
            )

            session = MediaSessionCompat(this, "RadioAutoService").apply {
                setSessionActivity(activityIntent)
                setCallback(sessionCallback)
                isActive = true
            }
            // Publishing the token lets browser clients connect their controllers to this session.
            sessionToken = session.sessionToken

            // Sync events from the phone are handled on the player thread.
            MediaSyncModule.phoneSyncListener = { eventJson ->
                runPlayerTask("onPhoneSyncEvent", PhoneSyncEventAction(this, eventJson))
            }

            // Receiver registered here is unregistered in onDestroy.
            registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            // Queued first on ioExecutor, so the stored snapshot is applied before any browse or
            // play task that arrives later.
            ioExecutor.execute {
                runAutoTask("onCreate.restoreSnapshot", block = RestoreSnapshotAction(this))
            }
        } catch (t: Throwable) {
            AutoBugsnag.notify(
                t,
                "RadioAutoService.onCreate",
                playbackLogMetadata(
                    reason = "service_create_failed",
                    commandSource = "process",
                    extra = serviceSnapshot(),
                ),
            )
            // Rethrown after reporting, so a half-built service does not keep running with
            // lateinit fields unset.
            throw t
        }
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AutoBugsnag.breadcrumb(
            "RadioAutoService onStartCommand",
            playbackLogMetadata(
                reason = "service_start_command",
                commandSource = "notification",
                extra = mapOf("action" to intent?.action, "startId" to startId),
            ),
            type = BreadcrumbType.PROCESS,
        )
        // Phone-side commands use actions prefixed with devxradio.PHONE_.
        when (intent?.action) {
            "devxradio.PHONE_PLAY_STATION" -> {
                val stationId = intent.getStringExtra("stationId")
                val stationJson = intent.getStringExtra("stationJson")
                val playbackSessionId = intent.getStringExtra("playbackSessionId")
                // Parsed before the id check. Blank or malformed JSON yields null through
                // runCatching and parseStation instead of throwing.
                val directStation =
                    stationJson
                        ?.takeIf { it.isNotBlank() }
                        ?.let { runCatching { JSONObject(it) }.getOrNull() }
                        ?.let { parseStation(it) }
                // stationId is required even when stationJson carries a full station.
                if (stationId.isNullOrBlank()) {
                    AutoBugsnag.warn(
                        "Phone PLAY_STATION ignored: stationId missing",
                        context = "RadioAutoService.onStartCommand.playStationMissingId",
                        metadata = playbackLogMetadata(
                            reason = "phone_play_station_missing_id",
                            commandSource = "phone",
                        ),
                        "phone-play-station-missing-id",
                    )
                    return Service.START_NOT_STICKY
                }
                // stationJson, when present, carries the full station; otherwise the station is resolved by id.
                ioExecutor.execute {
                    runAutoTask(
                        "phonePlayStation.resolve",
                        block = PhonePlayStationAction(this, directStation, stationId, playbackSessionId),
                    )
                }
                return Service.START_STICKY
            }
            "devxradio.PHONE_PAUSE" -> {
                // Phone commands use the fixed PHONE owner, regardless of who owned playback
                // before.
                runPlayerTask("phonePause") {
                    pausePlayback(PlaybackOwner.PHONE, "phone_pause")
                }
                return Service.START_STICKY
            }
            "devxradio.PHONE_RESUME" -> {
                runPlayerTask("phoneResume") {
                    resumePlayback(PlaybackOwner.PHONE, "phone_resume")
                }
                return Service.START_STICKY
            }
            "devxradio.PHONE_STOP" -> {
                runPlayerTask("phoneStop") {
                    stopPlayback(PlaybackOwner.PHONE, "phone_stop")
                }
                return Service.START_NOT_STICKY
            }
            "devxradio.PHONE_SKIP_PREVIOUS" -> {
                runPlayerTask("phoneSkipPrevious") {
                    skipBy(-1, PlaybackOwner.PHONE)
                }
                return Service.START_STICKY
            }
            "devxradio.PHONE_SKIP_NEXT" -> {
                runPlayerTask("phoneSkipNext") {
                    skipBy(1, PlaybackOwner.PHONE)
                }
                return Service.START_STICKY
            }
            "STOP" -> {
                // Only logs. stopPlayback still runs, and it calls stopSelf, so the service ends
                // either way.
                if (nowPlaying == null) {
                    AutoBugsnag.warn(
                        "Notification STOP no-op",
                        context = "RadioAutoService.onStartCommand.stopNoop",
                        metadata = playbackLogMetadata(
                            reason = "notification_stop_noop",
                            commandSource = "notification",
                        ),
                        "notification-stop-noop",
                    )
                }
                runPlayerTask("notificationStop") { stopPlayback(ownerForExternalCommand(), "notification_stop") }
                return Service.START_NOT_STICKY
            }
            "PAUSE" -> {
                // PAUSE is still dispatched when nothing is active. pausePlayback then re-applies
                // PAUSED and releases focus.
                if (currentState != PlaybackStateCompat.STATE_PLAYING &&
                    currentState != PlaybackStateCompat.STATE_BUFFERING
                ) {
                    AutoBugsnag.warn(
                        "Notification PAUSE no-op",
                        context = "RadioAutoService.onStartCommand.pauseNoop",
                        metadata = playbackLogMetadata(
                            reason = "notification_pause_noop",
                            commandSource = "notification",
                        ),
                        "notification-pause-noop",
                    )
                }
                runPlayerTask("notificationPause") { pausePlayback(ownerForExternalCommand(), "notification_pause") }
                return Service.START_STICKY
            }
            "PLAY" -> {
                // Only logs. If nowPlaying is still null when the task runs, resumePlayback
                // returns without doing anything.
                if (nowPlaying == null) {
                    AutoBugsnag.warn(
                        "Notification PLAY ignored: no station",
                        context = "RadioAutoService.onStartCommand.playNoStation",
                        metadata = playbackLogMetadata(
                            reason = "notification_play_no_station",
                            commandSource = "notification",
                        ),
                        "notification-play-no-station",
                    )
                }
                runPlayerTask("notificationPlay") { resumePlayback(ownerForExternalCommand(), "notification_play") }
                return Service.START_STICKY
            }
        }
        // Unknown actions are logged with a per-action throttle key and still handed on below.
        if (!intent?.action.isNullOrBlank()) {
            AutoBugsnag.warn(
                "Unknown service action forwarded to MediaButtonReceiver",
                context = "RadioAutoService.onStartCommand.unknownAction",
                metadata = playbackLogMetadata(
                    reason = "unknown_service_action",
                    commandSource = "notification",
                    extra = mapOf("action" to intent?.action),
                ),
                "unknown-service-action:${intent?.action}",
            )
        }
        // Media-button intents are dispatched by MediaButtonReceiver to sessionCallback. Intents
        // it does not recognise are left unhandled, and the superclass result is returned.
        MediaButtonReceiver.handleIntent(session, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Sets serviceDestroyed first, so posted tasks and late listener callbacks become no-ops. Then
     * it detaches the sync listener and releases focus, the session and the player. The
     * isInitialized checks cover an onCreate that threw.
     */
    override fun onDestroy() {
        AutoBugsnag.breadcrumb(
            "RadioAutoService onDestroy",
            serviceSnapshot(),
            type = BreadcrumbType.PROCESS,
        )
        serviceDestroyed = true
        MediaSyncModule.phoneSyncListener = null
        // unregisterReceiver throws if the receiver was never registered, which happens when
        // onCreate failed earlier.
        runCatching { unregisterReceiver(becomingNoisyReceiver) }
        abandonAudioFocus()
        if (::session.isInitialized) {
            session.isActive = false
            session.release()
        }
        if (::player.isInitialized) {
            player.release()
        }
        // Queued tasks still run, but runAutoTask skips their blocks and answers any pending
        // browse result with an empty list.
        ioExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Applies a phone-originated sync event on the player thread. It is filtered three ways: the
     * origin must be phone, the syncId must not be among the last 120 seen, and the timestamp must
     * be newer than the last accepted one. It then mirrors the phone's PLAYING, PAUSED or STOPPED
     * state into the session.
     */
    fun onPhoneSyncEvent(eventJson: String) {
        try {
            if (serviceDestroyed || !::player.isInitialized || !::session.isInitialized) return
            val event = JSONObject(eventJson)
            if (event.optString("origin") != "phone") return  // Telefon dışı kaynaklı eventleri atla

            AutoBugsnag.breadcrumb("Phone sync event received", mapOf(
                "type" to event.optString("type"),
                "eventTimestamp" to event.optLong("eventTimestamp", 0L),
            ))

            val syncId = event.optString("syncId").takeIf { it.isNotBlank() }
            if (syncId != null) {
                if (processedPhoneSyncIds.contains(syncId)) return
                // The set is copied before adding, so the volatile field always points at a
                // complete set. Once more than 120 ids are held, the earliest inserted is removed.
                // With 120 held, adding a 121st evicts the first id seen.
                processedPhoneSyncIds = LinkedHashSet(processedPhoneSyncIds).apply {
                    add(syncId)
                    while (size > 120) {
                        val first = firstOrNull() ?: break
                        remove(first)
                    }
                }
            }

            val eventTimestamp = event.optLong("eventTimestamp", 0L)
            // Example: with lastPhoneSyncEventAt at 5000, an event stamped 5000 is dropped and one
            // stamped 5001 is accepted. An event with no timestamp skips the check and sets the
            // stored value to 0, so the next timestamped event always passes.
            if (eventTimestamp > 0L && eventTimestamp <= lastPhoneSyncEventAt) {
                AutoBugsnag.warn(
                    "Stale phone sync event dropped",
                    "RadioAutoService.onPhoneSyncEvent.stale",
                    playbackLogMetadata(
                        reason = "phone_sync_stale",
                        commandSource = "sync_bridge",
                        syncId = syncId ?: "none",
                        extra = serviceSnapshot() + mapOf(
                            "incomingEventTimestamp" to eventTimestamp,
                            "lastPhoneSyncEventAt" to lastPhoneSyncEventAt,
                            "eventType" to event.optString("type")
                        )
                    ),
                    "phone-sync-stale:${event.optString("type")}"
                )
                return
            }
            // Stored before the type switch, so an unrecognised type, or a PLAYING event without a
            // station, still moves the stamp forward.
            lastPhoneSyncEventAt = eventTimestamp

            val phoneSessionId = event.optString("playbackSessionId").takeIf { it.isNotBlank() }

            when (event.optString("type")) {

                "PHONE_PLAYING" -> {
                    val stationJson = event.optJSONObject("station")
                    val station = stationJson?.let { parseStation(it) }
                    if (station == null) {
                        AutoBugsnag.warn(
                            "Phone sync PLAYING ignored: station is missing",
                            "RadioAutoService.onPhoneSyncEvent.playingMissingStation",
                            playbackLogMetadata(
                                reason = "phone_sync_playing_missing_station",
                                commandSource = "sync_bridge",
                                syncId = syncId ?: "none",
                                extra = serviceSnapshot()
                            ),
                            "phone-sync-playing-missing-station"
                        )
                        return
                    }
                    val isBuffering = event.optBoolean("isBuffering", false)
                    // The local stream is stopped and focus released while the session mirrors the
                    // phone's station and state.
                    player.pause()
                    player.stop()
                    // refreshPersistedState changes nowPlaying only while the owner is NONE. The
                    // assignments that follow overwrite nowPlaying and owner in any case, so the
                    // event's station wins over the stored one.
                    refreshPersistedState()
                    nowPlaying = station
                    playbackOwner = PlaybackOwner.PHONE
                    currentPlaybackSessionId = phoneSessionId
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    session.setMetadata(buildMetadata(station))
                    applyExternalState(
                        if (isBuffering) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PLAYING
                    )
                }

                "PHONE_PAUSED" -> {
                    val stationJson = event.optJSONObject("station")
                    // Falls back to the current station when the event has none. The session id is
                    // kept when the event does not carry one.
                    val station = stationJson?.let { parseStation(it) } ?: nowPlaying
                    player.pause()
                    if (station != null) {
                        nowPlaying = station
                        session.setMetadata(buildMetadata(station))
                    }
                    playbackOwner = PlaybackOwner.PHONE
                    currentPlaybackSessionId = phoneSessionId ?: currentPlaybackSessionId
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    applyExternalState(PlaybackStateCompat.STATE_PAUSED)
                }

                "PHONE_STOPPED" -> {
                    // Clears station, owner and session id. applyExternalState then publishes
                    // STOPPED, leaves the foreground and refreshes the browse tree.
                    player.pause()
                    player.stop()
                    playbackOwner = PlaybackOwner.NONE
                    currentPlaybackSessionId = null
                    nowPlaying = null
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    applyExternalState(PlaybackStateCompat.STATE_STOPPED)
                }
            }
        } catch (e: Exception) {
            // Malformed JSON and any failure while applying the event end here. Only the event's
            // length is logged, not its content.
            AutoBugsnag.notify(
                e,
                "RadioAutoService.onPhoneSyncEvent",
                playbackLogMetadata(
                    reason = "phone_sync_event_failed",
                    commandSource = "sync_bridge",
                    extra = serviceSnapshot() + mapOf("eventLength" to eventJson.length)
                )
            )
        }
    }

    /**
     * Returns the root node at once with no extras. The refresh runs on ioExecutor ahead of any
     * later onLoadChildren task.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        Log.i("RadioAutoService", "onGetRoot host=$clientPackageName uid=$clientUid hints=${rootHints?.keySet()?.joinToString()}")
        AutoBugsnag.breadcrumb("Android Auto root requested", mapOf(
            "host" to clientPackageName,
            "uid" to clientUid,
            "hints" to rootHints?.keySet()?.joinToString(),
        ), BreadcrumbType.NAVIGATION)
        // Yükleme arka planda yapılır, root beklemeden döner.
        ioExecutor.execute {
            // Refreshes the stored state after the root is returned, then restores the playback
            // snapshot on the player thread.
            runAutoTask("onGetRoot:$clientPackageName", block = GetRootAction(this, clientPackageName))
        }
        // Root node'u anında dön.
        return BrowserRoot(ROOT_ID, null)
    }

    /**
     * Each known node detaches the result and fills it on ioExecutor, after any refresh queued by
     * onGetRoot. runAutoTask is given the result, so a failure or a destroyed service still
     * answers with an empty list instead of leaving the host waiting.
     */
    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        AutoBugsnag.breadcrumb("Android Auto load children", mapOf("parentId" to parentId), BreadcrumbType.NAVIGATION)
        when (parentId) {
            ROOT_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result, LoadNowPlayingAction(this, result))
                }
            }
            FAVORITES_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result, LoadFavoritesAction(this, result))
                }
            }
            RECENTS_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result, LoadRecentsAction(this, result))
                }
            }
            CATEGORIES_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result, LoadCategoriesAction(this, result))
                }
            }
            STATIONS_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result, LoadStationsAction(this, result))
                }
            }
            else -> {
                // Category nodes share one prefix followed by the slug from categorySlug, which
                // findCategoryById matches.
                if (parentId.startsWith("devxradio_category_")) {
                    result.detach()
                    ioExecutor.execute {
                        // An unknown category yields an empty list rather than an error.
                        runAutoTask("onLoadChildren:$parentId", result, LoadCategoryAction(this, parentId, result))
                    }
                } else {
                    // Unknown parent ids are answered synchronously, without detaching.
                    result.sendResult(emptyList())
                }
            }
        }
    }

    /**
     * Only car-owned playback emits events here. PLAYING also moves the station to the front of
     * the stored recents. STATE_NONE and other states send nothing.
     */
    private fun emitAutoSyncForState(sessionState: Int) {
        if (playbackOwner != PlaybackOwner.AUTO) return
        when (sessionState) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // Called on each PLAYING report. promoteRecentInMmkv does no write when the
                // station is already first.
                nowPlaying?.let { promoteRecentInMmkv(it) }
                emitAutoSyncEvent("AUTO_PLAYING", nowPlaying, false)
            }
            PlaybackStateCompat.STATE_BUFFERING -> emitAutoSyncEvent("AUTO_PLAYING", nowPlaying, true)
            PlaybackStateCompat.STATE_PAUSED -> emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false)
            PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_ERROR -> emitAutoSyncEvent("AUTO_STOPPED", nowPlaying, false)
        }
    }

    /**
     * Each player callback is logged and kept as a breadcrumb with the service and player state.
     * Keys in extra replace same-named keys from the snapshots.
     */
    private fun logPlayerTransition(event: String, extra: Map<String, Any?> = emptyMap()) {
        val metadata = playbackLogMetadata(
            reason = "media3_$event",
            commandSource = if (playbackOwner == PlaybackOwner.AUTO) "android_auto" else "phone",
            extra = serviceSnapshot() + playerSnapshot() + extra
        )
        Log.i("RadioAutoService", "$event $metadata")
        AutoBugsnag.breadcrumb("Media3 $event", metadata, BreadcrumbType.STATE)
    }

    private fun playerSnapshot(): Map<String, Any?> {
        // Before onCreate builds the player, only this flag is reported, so no ExoPlayer getter is
        // called.
        if (!::player.isInitialized) return mapOf("playerInitialized" to false)
        return mapOf(
            "media3PlaybackState" to playbackStateName(player.playbackState),
            "media3PlayWhenReady" to player.playWhenReady,
            "media3IsPlaying" to player.isPlaying,
            "media3IsLoading" to player.isLoading,
            "media3SuppressionReason" to playbackSuppressionReasonName(player.playbackSuppressionReason),
            "media3MediaItemCount" to player.mediaItemCount,
            "media3CurrentMediaItemId" to player.currentMediaItem?.mediaId
        )
    }

    /**
     * Turns Media3 state codes into readable names for logs and breadcrumbs. Codes outside the
     * four shown print as unknown:<code>.
     */
    private fun playbackStateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "idle"
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "unknown:$state"
    }

    /**
     * Only NONE and transient focus loss have names. Any other suppression code prints as
     * unknown:<code>.
     */
    private fun playbackSuppressionReasonName(reason: Int): String = when (reason) {
        Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "none"
        Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> "transient_audio_focus_loss"
        else -> "unknown:$reason"
    }

    /**
     * Checks the URL, takes audio focus, then commits the new state and starts the stream. If
     * either check fails, the owner is still recorded but nowPlaying is not changed. The session
     * then shows the previous station with ERROR or PAUSED.
     */
    internal fun startPlayback(
        station: RadioStation,
        queue: ActiveQueue,
        category: String?,
        owner: PlaybackOwner,
        playbackSessionId: String? = null,
    ) {
        AutoBugsnag.breadcrumb(
            "Android Auto start playback",
            mapOf(
                "stationId" to station.id,
                "stationName" to station.name,
                "queue" to queue.name,
                "category" to category,
            ),
        )
        AutoBugsnag.addMetadata(
            mapOf(
                "lastStationId" to station.id,
                "lastStationName" to station.name,
                "lastStationCategory" to station.category,
                "lastQueue" to queue.name,
                "streamHost" to runCatching { Uri.parse(station.streamUrl).host }.getOrNull(),
            ),
        )

        // Scheme is compared in lower case: an HTTPS URL becomes https and passes, while rtsp or a
        // URL without a scheme is rejected.
        val streamUri = runCatching { Uri.parse(station.streamUrl) }.getOrNull()
        val streamScheme = streamUri?.scheme?.lowercase(Locale.getDefault())
        if (station.streamUrl.isBlank() || streamUri == null || streamScheme !in setOf("http", "https")) {
            AutoBugsnag.notify(
                "Invalid stream URL for Android Auto playback",
                "RadioAutoService.startPlayback",
                playbackLogMetadata(
                    reason = "invalid_stream_url",
                    commandSource = if (owner == PlaybackOwner.AUTO) "android_auto" else "phone",
                    stationId = station.id,
                    extra = serviceSnapshot() + mapOf("streamUrl" to station.streamUrl),
                ),
            )
            playbackOwner = owner
            shouldResumeAfterTransientLoss = false
            lastInterruptionReason = "invalid_stream_url"
            lastPlaybackError = "Invalid stream URL"
            setState(PlaybackStateCompat.STATE_ERROR)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "invalid_stream_url")
            }
            return
        }

        // Focus is requested before anything is prepared. requestAudioFocus returns true at once
        // while focus is already held, so switching stations does not request it again.
        if (!requestAudioFocus()) {
            AutoBugsnag.notify(
                "Android Auto playback blocked by audio focus",
                "RadioAutoService.startPlayback",
                playbackLogMetadata(
                    reason = "audio_focus_request_failed",
                    commandSource = if (owner == PlaybackOwner.AUTO) "android_auto" else "phone",
                    stationId = station.id,
                    extra = serviceSnapshot(),
                ),
            )
            playbackOwner = owner
            shouldResumeAfterTransientLoss = false
            lastInterruptionReason = "audio_focus_request_failed"
            lastPlaybackError = "Audio focus request failed"
            setState(PlaybackStateCompat.STATE_PAUSED)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "audio_focus_request_failed")
            }
            return
        }

        // Committed only after both checks pass, so a rejected request leaves the queue, category
        // and station unchanged.
        activeQueue = queue
        activeCategory = category
        nowPlaying = station
        playbackOwner = owner
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        // The phone's id is kept when supplied. Otherwise a new one is made, so each car start or
        // restart of the stream gets its own id.
        currentPlaybackSessionId = playbackSessionId
            ?: createPlaybackSessionId(if (owner == PlaybackOwner.AUTO) "auto" else "phone")
        // Metadata, the BUFFERING state and the foreground notification are set up before the
        // stream is prepared. resumePlayback reuses NOTIFICATION_ID, so it replaces this
        // notification.
        session.setMetadata(buildMetadata(station))
        setState(PlaybackStateCompat.STATE_BUFFERING)
        startForeground(NOTIFICATION_ID, buildNotification())

        // The media id is the station id, which playerSnapshot reports. A null MIME type leaves
        // format detection to Media3.
        player.setMediaItem(
            androidx.media3.common.MediaItem.Builder()
                .setMediaId(station.id)
                .setUri(streamUri)
                .setMimeType(inferMimeType(station.streamUrl))
                .build(),
        )
        // From here the listener callbacks move the state from BUFFERING to PLAYING, PAUSED or
        // ERROR.
        player.prepare()
        player.play()

        // isBuffering true makes autoSyncReason report auto_buffering, since no audio is flowing
        // yet.
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PLAYING", station, true)
        }
    }

    /**
     * No station means nothing happens. An idle or ended player (after a stop, an error, or
     * nothing yet prepared) is rebuilt through startPlayback with the stored queue and category,
     * which also issues a new session id. Otherwise the prepared item is simply unpaused.
     */
    internal fun resumePlayback(owner: PlaybackOwner, reason: String?) {
        val station = nowPlaying ?: return
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            startPlayback(
                station = station,
                queue = activeQueue,
                category = activeCategory,
                owner = owner,
            )
            return
        }
        playbackOwner = owner
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        // Here, unlike in startPlayback, owner and error fields are already updated, so a denied
        // focus request shows PAUSED under the new owner.
        if (!requestAudioFocus()) {
            lastInterruptionReason = "audio_focus_request_failed"
            lastPlaybackError = "Audio focus request failed"
            setState(PlaybackStateCompat.STATE_PAUSED)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "audio_focus_request_failed")
            }
            return
        }
        // PLAYING is published before the player confirms it. Later listener callbacks replace it
        // with the player's actual state.
        player.play()
        setState(PlaybackStateCompat.STATE_PLAYING)
        startForeground(NOTIFICATION_ID, buildNotification())
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PLAYING", station, false, reason)
        }
    }

    /**
     * The owner is kept only while a station exists, so pausing with nothing loaded leaves NONE.
     * Focus is released on every pause, so the next resume has to request it again.
     */
    internal fun pausePlayback(owner: PlaybackOwner, reason: String?) {
        player.pause()
        playbackOwner = if (nowPlaying != null) owner else PlaybackOwner.NONE
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        setState(PlaybackStateCompat.STATE_PAUSED)
        syncForegroundState()
        abandonAudioFocus()
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, reason)
        }
    }

    /**
     * The station is saved before nowPlaying is cleared, so the AUTO_STOPPED event still names it.
     * stopSelf ends the started service, and the notification is removed, not detached.
     */
    internal fun stopPlayback(owner: PlaybackOwner, reason: String?) {
        player.stop()
        playbackOwner = PlaybackOwner.NONE
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        val stoppedStation = nowPlaying
        nowPlaying = null
        setState(PlaybackStateCompat.STATE_STOPPED)
        stopForegroundCompat(removeNotification = true)
        abandonAudioFocus()
        stopSelf()
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_STOPPED", stoppedStation, false, reason)
        }
    }

    /**
     * Skips through favorites only, whatever the active queue. A skip always restarts the stream
     * through startPlayback under the FAVORITES queue with no category.
     */
    internal fun skipBy(delta: Int, owner: PlaybackOwner) {
        val current = nowPlaying
        val queue = favorites
        if (queue.isEmpty()) {
            AutoBugsnag.breadcrumb(
                "Android Auto skip ignored: no favorites",
                serviceSnapshot(),
            )
            return
        }
        val index = queue.indexOfFirst { it.id == current?.id }
        // Wrap around the favorites list in both directions; start at the first one if nothing matches.
        val nextIndex = if (index >= 0) {
            ((index + delta) % queue.size + queue.size) % queue.size
        } else {
            0
        }
        startPlayback(queue[nextIndex], ActiveQueue.FAVORITES, null, owner)
    }

    /**
     * Recents that are not favorites, in stored order, then catalogue stations not in recents,
     * sorted by StationNameComparator. Example: recents [A, B], favorites [B] and stations [A, C]
     * give [A, C]. Favorites missing from recents can still appear in the catalogue part.
     */
    internal fun stationsForAll(): List<RadioStation> {
        val favoriteIds = favorites.map { it.id }.toSet()
        val recentIds = recents.map { it.id }.toSet()
        return recents.filter { it.id !in favoriteIds } +
            stations.filter { it.id !in recentIds }.sortedWith(StationNameComparator())
    }

    /**
     * Turkish status text used for browse subtitles, the notification text and the currentState
     * field of log metadata. Every other state reads as ready.
     */
    internal fun playbackStatusLabel(): String =
        when (currentState) {
            PlaybackStateCompat.STATE_PLAYING -> "Çalıyor"
            PlaybackStateCompat.STATE_PAUSED -> "Duraklatıldı"
            PlaybackStateCompat.STATE_BUFFERING -> "Bağlanıyor"
            else -> "Hazır"
        }

    /**
     * A stations's logo is passed as an art URI. Only stations without a logo get a drawn bitmap,
     * which is built on every call.
     */
    private fun buildMetadata(station: RadioStation): MediaMetadataCompat =
        MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.id)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.category)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Radyo Türkiye: Canlı FM")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
            .apply {
                if (!station.logoUrl.isNullOrBlank()) {
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.logoUrl)
                } else {
                    putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, createArtworkBitmap(station))
                }
            }
            .build()

    /**
     * Draws a 400×400 cover: a diagonal gradient chosen by category, a partly transparent dark
     * layer, the name in one or two centred lines, and the upper-cased category near the bottom
     * edge.
     */
    private fun createArtworkBitmap(station: RadioStation): Bitmap {
        val width = 400
        val height = 400
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val gradientColors = categoryGradient(station.category)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            gradientColors.first,
            gradientColors.second,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

        val overlay = Paint()
        overlay.color = Color.argb(90, 6, 10, 18)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlay)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        titlePaint.color = Color.WHITE
        titlePaint.textAlign = Paint.Align.CENTER
        titlePaint.typeface = Typeface.DEFAULT_BOLD

        val lines = splitArtworkName(station.name)
        // One line is drawn at 72 px on baseline 220. Two lines are drawn at 54 px on baselines
        // 175 and 239 (175 + 64).
        titlePaint.textSize = if (lines.size > 1) 54f else 72f
        val baseline = if (lines.size > 1) 175f else 220f
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, width / 2f, baseline + index * 64f, titlePaint)
        }

        titlePaint.textSize = 30f
        titlePaint.typeface = Typeface.DEFAULT_BOLD
        titlePaint.alpha = 230
        canvas.drawText(station.category.uppercase(Locale.getDefault()), width / 2f, height - 44f, titlePaint)
        return bitmap
    }

    /**
     * Names of 14 characters or fewer stay on one line. Longer names split at the last space at or
     * before the midpoint, or at the midpoint itself if there is none. Example: "Radio Classic
     * Hits" (18 characters) searches back from index 9, finds the space at 5, and gives "Radio"
     * and "Classic Hits".
     */
    private fun splitArtworkName(name: String): List<String> {
        val clean = name.trim()
        if (clean.length <= 14) return listOf(clean)
        val splitAt = clean.lastIndexOf(' ', clean.length / 2).takeIf { it > 0 } ?: (clean.length / 2)
        return listOf(clean.substring(0, splitAt).trim(), clean.substring(splitAt).trim())
    }

    /**
     * Case-insensitive substring tests, checked in the order listed, so the first match wins. "Pop
     * Rock" gets the pop colours. Categories that match none get the final pair.
     */
    private fun categoryGradient(category: String): Pair<Int, Int> =
        when {
            category.contains("pop", ignoreCase = true) -> Color.parseColor("#A61E4D") to Color.parseColor("#F97316")
            category.contains("rock", ignoreCase = true) -> Color.parseColor("#7F1D1D") to Color.parseColor("#EA580C")
            category.contains("jazz", ignoreCase = true) -> Color.parseColor("#1E3A8A") to Color.parseColor("#0EA5E9")
            category.contains("haber", ignoreCase = true) || category.contains("news", ignoreCase = true) -> Color.parseColor("#1F2937") to Color.parseColor("#475569")
            category.contains("klasik", ignoreCase = true) || category.contains("classic", ignoreCase = true) -> Color.parseColor("#713F12") to Color.parseColor("#F59E0B")
            category.contains("arabesk", ignoreCase = true) -> Color.parseColor("#581C87") to Color.parseColor("#BE185D")
            category.contains("dance", ignoreCase = true) || category.contains("electro", ignoreCase = true) -> Color.parseColor("#164E63") to Color.parseColor("#06B6D4")
            else -> Color.parseColor("#0F172A") to Color.parseColor("#1D4ED8")
        }

    /**
     * PLAY and PLAY_FROM_MEDIA_ID are always offered. PAUSE and STOP need a loaded station, and
     * the skip actions need at least one favorite, the same list skipBy walks.
     */
    private fun supportedActionsForCurrentState(): Long {
        var actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        if (nowPlaying != null) {
            actions = actions or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP
        }
        if (favorites.isNotEmpty()) {
            actions = actions or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        }
        return actions
    }

    /**
     * The single path for publishing a state. It stores currentState, rebuilds the action set and
     * the favorite toggle from current favorites, adds identifying extras, then persists and
     * broadcasts the snapshot. nowPlaying, owner and session id are read here, so they must be
     * updated before the call.
     */
    internal fun setState(state: Int) {
        currentState = state
        val station = nowPlaying
        // False when no station is loaded, so the toggle then offers adding.
        val isFavorite = station?.id?.let { id -> favorites.any { it.id == id } } == true

        val favoriteAction =
            PlaybackStateCompat.CustomAction.Builder(
                "devxradio.TOGGLE_FAVORITE",
                if (isFavorite) "Favoriden Çıkar" else "Favoriye Ekle",
                if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off,
            )
                .build()

        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(supportedActionsForCurrentState())
                .setExtras(
                    Bundle().apply {
                        putString("devxradio.stationId", nowPlaying?.id)
                        putString(
                            "devxradio.mediaId",
                            nowPlaying?.let { playableMediaId("devxradio_now_playing", it.id) },
                        )
                        putString("devxradio.playbackOwner", playbackOwnerKey(playbackOwner))
                        putString("devxradio.playbackSessionId", currentPlaybackSessionId)
                    }
                )
                .addCustomAction(favoriteAction)
                .build()
        )
        emitPlaybackSnapshotChanged()
    }

    /**
     * A bare state with only PLAY_FROM_MEDIA_ID, no extras and no favorite action. It still
     * persists and broadcasts a snapshot with status idle.
     */
    internal fun setIdleState() {
        currentState = PlaybackStateCompat.STATE_NONE
        session.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
                .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
                .build()
        )
        emitPlaybackSnapshotChanged()
    }

    /**
     * Used for phone-driven and restored states. Refreshing the whole browse tree lets list
     * subtitles show the new active station and status.
     */
    private fun applyExternalState(state: Int) {
        setState(state)
        syncForegroundState()
        notifyTreeChanged()
    }

    /**
     * One timestamp is used for both the stored lastSyncEventAt and the broadcast updatedAt, so
     * both record the same moment.
     */
    private fun emitPlaybackSnapshotChanged() {
        val updatedAt = System.currentTimeMillis()
        persistPlaybackSnapshot(updatedAt)
        MediaSyncModule.sendPlaybackSnapshot(buildPlaybackSnapshot(updatedAt).toString())
    }

    /**
     * Sends the full favorites list with a timestamp, not a change.
     */
    internal fun emitFavoritesChanged() {
        val payload = JSONObject()
        payload.put(
            "favorites",
            JSONArray().apply { favorites.forEach { put(it.toJson()) } }
        )
        payload.put("updatedAt", System.currentTimeMillis())
        MediaSyncModule.sendFavoritesSnapshot(payload.toString())
    }

    /**
     * error falls back from lastPlaybackError to lastInterruptionReason, then to JSON null.
     */
    private fun buildPlaybackSnapshot(updatedAt: Long): JSONObject =
        JSONObject()
            .put("station", nowPlaying?.toJson() ?: JSONObject.NULL)
            .put(
                "favorites",
                JSONArray().apply { favorites.forEach { put(it.toJson()) } }
            )
            .put("playbackStatus", playbackStatusKey(currentState))
            .put("isPlaying", currentState == PlaybackStateCompat.STATE_PLAYING)
            .put("isBuffering", currentState == PlaybackStateCompat.STATE_BUFFERING)
            .put("playbackOwner", playbackOwnerKey(playbackOwner))
            .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            .put("error", lastPlaybackError ?: lastInterruptionReason ?: JSONObject.NULL)
            .put("updatedAt", updatedAt)

    /**
     * Wire names for session states. STATE_NONE and any other unlisted state report as idle.
     */
    private fun playbackStatusKey(state: Int): String =
        when (state) {
            PlaybackStateCompat.STATE_PLAYING -> "playing"
            PlaybackStateCompat.STATE_BUFFERING -> "buffering"
            PlaybackStateCompat.STATE_PAUSED -> "paused"
            PlaybackStateCompat.STATE_ERROR -> "error"
            PlaybackStateCompat.STATE_STOPPED -> "stopped"
            else -> "idle"
        }

    private fun playbackOwnerKey(owner: PlaybackOwner): String =
        when (owner) {
            PlaybackOwner.AUTO -> "auto"
            PlaybackOwner.PHONE -> "phone"
            PlaybackOwner.NONE -> "none"
        }

    /**
     * Read-modify-write of the store that replaces only the playback fields, leaving favorites,
     * recentlyPlayed and version untouched. It runs on the thread that called setState. A failure
     * is reported, and the snapshot is still broadcast afterwards.
     */
    private fun persistPlaybackSnapshot(updatedAt: Long) {
        try {
            val mmkv = MMKV.mmkvWithID("player-store")
            // Falls back to an empty store shape when nothing has been persisted yet
            val raw =
                mmkv.decodeString("devxradio-player")
                    ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }

            state.put("currentStation", nowPlaying?.toJson() ?: JSONObject.NULL)
            state.put("isPlaying", currentState == PlaybackStateCompat.STATE_PLAYING)
            state.put("isBuffering", currentState == PlaybackStateCompat.STATE_BUFFERING)
            state.put("playbackStatus", playbackStatusKey(currentState))
            state.put("playbackSource", playbackOwnerKey(playbackOwner))
            state.put("lastSyncEventAt", updatedAt)
            state.put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            // Only the error text is stored here, while the broadcast snapshot falls back to the
            // interruption reason.
            state.put("lastError", lastPlaybackError ?: JSONObject.NULL)

            mmkv.encode("devxradio-player", root.toString())
        } catch (e: Exception) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.persistPlaybackSnapshot",
                serviceSnapshot(),
            )
        }
    }

    /**
     * Always replaces both lists. nowPlaying is replaced only when nobody owns playback, so a
     * stored station never overrides an active one. The stored sync stamp only moves
     * lastPhoneSyncEventAt forward.
     */
    internal fun refreshPersistedState() {
        val persisted = loadPersistedState()
        favorites = persisted.favorites
        recents = persisted.recentlyPlayed
        if (playbackOwner == PlaybackOwner.NONE) {
            nowPlaying = persisted.currentStation
        }
        if (persisted.lastSyncEventAt > lastPhoneSyncEventAt) {
            lastPhoneSyncEventAt = persisted.lastSyncEventAt
        }
    }

    /**
     * A missing document or a parse failure yields an empty state with owner NONE and stamp 0.
     * Unparseable stations are dropped by parseStationArray.
     */
    private fun loadPersistedState(): PersistedPlayerState {
        return try {
            val mmkv = MMKV.mmkvWithID("player-store")
            val raw = mmkv.decodeString("devxradio-player") ?: return PersistedPlayerState(emptyList(), emptyList(), null, false, false, "idle", PlaybackOwner.NONE, 0L, null)
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject()

            PersistedPlayerState(
                favorites = parseStationArray(state.optJSONArray("favorites")),
                recentlyPlayed = parseStationArray(state.optJSONArray("recentlyPlayed")),
                currentStation = state.optJSONObject("currentStation")?.let(::parseStation),
                isPlaying = state.optBoolean("isPlaying", false),
                isBuffering = state.optBoolean("isBuffering", false),
                playbackStatus = state.optString("playbackStatus", "idle"),
                playbackSource = parsePlaybackOwner(state.optString("playbackSource")),
                lastSyncEventAt = state.optLong("lastSyncEventAt", 0L),
                playbackSessionId = state.optString("playbackSessionId").takeUnless { it.isBlank() || state.isNull("playbackSessionId") },
            )
        } catch (e: Exception) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.loadPersistedState",
                playbackLogMetadata("load_persisted_state_failed", "sync_bridge", extra = serviceSnapshot()),
            )
            PersistedPlayerState(
            emptyList(),
            emptyList(),
            null,
            false,
            false,
            "idle",
            PlaybackOwner.NONE,
            0L,
            null,
        )
        }
    }

    /**
     * Anything other than the two known keys, including blank, maps to NONE.
     */
    private fun parsePlaybackOwner(raw: String?): PlaybackOwner =
        when (raw) {
            "phone" -> PlaybackOwner.PHONE
            "auto" -> PlaybackOwner.AUTO
            else -> PlaybackOwner.NONE
        }

    /**
     * Lists are refreshed first in every case. It returns false when no station is stored or the
     * stored owner is NONE. Otherwise it adopts the stored station, owner and session id and
     * publishes a state. Stored playing or buffering shows as active only if the local player
     * really has a loaded item running or requested.
     */
    internal fun restorePlaybackSnapshot(reason: String): Boolean {
        val snapshot = loadPersistedState()
        favorites = snapshot.favorites
        recents = snapshot.recentlyPlayed

        val restoredStation = snapshot.currentStation ?: return false
        if (snapshot.playbackSource == PlaybackOwner.NONE) {
            return false
        }

        nowPlaying = restoredStation
        playbackOwner = snapshot.playbackSource
        currentPlaybackSessionId = snapshot.playbackSessionId
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        session.setMetadata(buildMetadata(restoredStation))

        // RECENTS is kept only if it was already active and recents are non-empty. Every other
        // case becomes STATIONS, and the category is cleared.
        activeQueue =
            when {
                activeQueue == ActiveQueue.RECENTS && recents.isNotEmpty() -> ActiveQueue.RECENTS
                else -> ActiveQueue.STATIONS
            }
        activeCategory = null

        // Only report an active state when the player actually holds a queue that is playing or about to play
        val hasLoadedQueue =
            ::player.isInitialized &&
                player.mediaItemCount > 0 &&
                (player.isPlaying || player.playWhenReady || player.playbackState == Player.STATE_BUFFERING)

        val restoredState =
            when {
                // Example: the store says playing, but the player is freshly built with no media
                // items, so hasLoadedQueue is false and the session shows PAUSED.
                snapshot.isBuffering && hasLoadedQueue -> PlaybackStateCompat.STATE_BUFFERING
                snapshot.isPlaying && hasLoadedQueue -> PlaybackStateCompat.STATE_PLAYING
                else -> PlaybackStateCompat.STATE_PAUSED
            }

        Log.i(
            "RadioAutoService",
            "Restored ${playbackOwnerKey(snapshot.playbackSource)} playback snapshot via $reason for ${restoredStation.name}"
        )
        applyExternalState(restoredState)
        return true
    }

    /**
     * Commands that arrive with no owner are credited to the phone.
     */
    private fun ownerForExternalCommand(): PlaybackOwner =
        when (playbackOwner) {
            PlaybackOwner.NONE -> PlaybackOwner.PHONE
            else -> playbackOwner
        }

    /**
     * BUFFERING counts as active alongside PLAYING.
     */
    internal fun isActivePlaybackState(): Boolean =
        currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING

    /**
     * All three conditions are required. A paused, stopped or errored state, or a missing owner or
     * station, takes the service out of the foreground.
     */
    private fun shouldRunForeground(): Boolean =
        playbackOwner != PlaybackOwner.NONE &&
            nowPlaying != null &&
            isActivePlaybackState()

    /**
     * When not foreground, the notification is detached rather than removed, then redrawn, so it
     * stays visible with the play button.
     */
    internal fun syncForegroundState() {
        if (shouldRunForeground()) {
            startForeground(NOTIFICATION_ID, buildNotification())
        } else {
            stopForegroundCompat(removeNotification = false)
            updateNotification()
        }
    }

    /**
     * REMOVE removes the notification. DETACH leaves it posted, so updateNotification can replace
     * it.
     */
    private fun stopForegroundCompat(removeNotification: Boolean) {
        stopForeground(
            if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH
        )
    }

    /**
     * Returns false before onCreate has set audioManager. On API 26+ a new request object is built
     * for each attempt made while focus is not held.
     */
    internal fun requestAudioFocus(): Boolean {
        if (!::audioManager.isInitialized) {
            return false
        }

        if (hasAudioFocus) {
            return true
        }

        val result =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest =
                    AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(
                            android.media.AudioAttributes.Builder()
                                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                                .build()
                        )
                        .setOnAudioFocusChangeListener(audioFocusListener)
                        .setWillPauseWhenDucked(false)
                        .build()
                audioManager.requestAudioFocus(audioFocusRequest!!)
            } else {
                @Suppress("DEPRECATION")
                audioManager.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN,
                )
            }

        // Any result other than GRANTED leaves hasAudioFocus false and is logged with a throttle
        // key.
        hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (!hasAudioFocus) {
            AutoBugsnag.warn(
                "Audio focus request denied",
                "RadioAutoService.requestAudioFocus.denied",
                playbackLogMetadata("audio_focus_request_denied", "system"),
                "audio-focus-request-denied",
            )
        }
        return hasAudioFocus
    }

    private fun abandonAudioFocus() {
        if (!::audioManager.isInitialized) {
            return
        }

        // Skips only when neither the flag nor a request object is set, so a request that was
        // denied on API 26+ is still abandoned.
        if (!hasAudioFocus && audioFocusRequest == null) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
            audioFocusRequest = null
        } else {
            @Suppress("DEPRECATION")
            audioManager.abandonAudioFocus(audioFocusListener)
        }

        hasAudioFocus = false
    }

    /**
     * Reacts only while an owner and a station exist. Permanent loss pauses and gives focus up.
     * Transient loss pauses and remembers to resume. Ducking lowers the volume. A gain restores
     * the volume and resumes only after a transient pause.
     */
    internal fun handleAudioFocusChange(focusChange: Int) {
        // Ignore if we are not supposed to be playing
        if (playbackOwner == PlaybackOwner.NONE || nowPlaying == null) return
        
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                shouldResumeAfterTransientLoss = false
                lastInterruptionReason = "audio_focus_loss"
                if (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING) {
                    player.pause()
                    setState(PlaybackStateCompat.STATE_PAUSED)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "audio_focus_loss")
                    }
                }
                AutoBugsnag.warn(
                    message = "Audio focus loss handled",
                    context = "RadioAutoService.handleAudioFocusChange.loss",
                    metadata = playbackLogMetadata(
                        reason = "audio_focus_loss",
                        commandSource = "system",
                    ),
                    throttleKey = "audio-focus-loss",
                )
                // Releasing focus clears hasAudioFocus, so the next play really asks the system
                // again instead of getting the cached true.
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // Remembers whether playback was active, and pauses only in that case. A pause
                // that was already in place stays paused on gain.
                shouldResumeAfterTransientLoss = (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING)
                lastInterruptionReason = "audio_focus_loss_transient"
                if (shouldResumeAfterTransientLoss) {
                    player.pause()
                    setState(PlaybackStateCompat.STATE_PAUSED)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent(
                            "AUTO_PAUSED",
                            nowPlaying,
                            false,
                            "audio_focus_loss_transient",
                        )
                    }
                }
                AutoBugsnag.warn(
                    message = "Transient audio focus loss handled",
                    context = "RadioAutoService.handleAudioFocusChange.lossTransient",
                    metadata =
                        playbackLogMetadata(
                            reason = "audio_focus_loss_transient",
                            commandSource = "system",
                            extra =
                                mapOf(
                                    "shouldResumeAfterTransientLoss" to
                                        shouldResumeAfterTransientLoss,
                                ),
                        ),
                    throttleKey = "audio-focus-loss-transient",
                )
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                shouldResumeAfterTransientLoss = (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING)
                lastInterruptionReason = "audio_focus_loss_transient_can_duck"
                // Playback continues at 20% volume and the state stays PLAYING. On a later GAIN
                // the volume returns to full, but play() is not called again, because the state is
                // not PAUSED.
                player.volume = 0.2f
                if (playbackOwner == PlaybackOwner.AUTO) {
                    emitAutoSyncEvent(
                        "AUTO_PLAYING",
                        nowPlaying,
                        false,
                        "audio_focus_loss_transient_can_duck",
                    )
                }
                AutoBugsnag.warn(
                    message = "Audio focus duck applied",
                    context = "RadioAutoService.handleAudioFocusChange.duck",
                    metadata =
                        playbackLogMetadata(
                            reason = "audio_focus_loss_transient_can_duck",
                            commandSource = "system",
                        ),
                    throttleKey = "audio-focus-duck",
                )
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                player.volume = 1.0f
                // Example: transient loss while PLAYING sets the flag and PAUSED, so GAIN resumes.
                // If the user pauses in between, pausePlayback clears the flag and GAIN only sends
                // AUTO_PAUSED.
                val shouldResume = shouldResumeAfterTransientLoss && playbackOwner != PlaybackOwner.NONE && nowPlaying != null && currentState == PlaybackStateCompat.STATE_PAUSED
                shouldResumeAfterTransientLoss = false
                lastInterruptionReason = null
                if (shouldResume) {
                    // The state is BUFFERING until the stream produces audio; play() comes
                    // last, so the player's own report of PLAYING is the one that stands.
                    setState(PlaybackStateCompat.STATE_BUFFERING)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent(
                            "AUTO_PLAYING",
                            nowPlaying,
                            true,
                            "audio_focus_gain_resume",
                        )
                    }
                    player.play()
                } else {
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "audio_focus_gain")
                    }
                    AutoBugsnag.warn(
                        message = "Audio focus gain without resume",
                        context = "RadioAutoService.handleAudioFocusChange.gainNoResume",
                        metadata =
                            playbackLogMetadata(
                                reason = "audio_focus_gain_no_resume",
                                commandSource = "system",
                            ),
                        throttleKey = "audio-focus-gain-no-resume",
                    )
                }
            }
        }
    }

    /**
     * Items that are not objects, or that parseStation rejects, are skipped, so one bad entry does
     * not empty the list.
     */
    private fun parseStationArray(array: JSONArray?): List<RadioStation> {
        if (array == null) return emptyList()
        val result = mutableListOf<RadioStation>()
        for (i in 0 until array.length()) {
            try {
                val itemObj = array.getJSONObject(i)
                parseStation(itemObj)?.let { result.add(it) }
            } catch (_: Exception) {}
        }
        return result
    }

    // Favori kaydet/sil: kalıcı oynatıcı deposundaki favori listesini güncelle
    internal fun toggleFavoriteInMmkv(station: RadioStation) {
        // The whole read-modify-write is queued on ioExecutor. After writing, the lists are
        // refreshed on this thread, then again on the player thread, where
        // FavoriteToggleRefreshAction runs and the phone is told through an AUTO_INITIALIZED
        // event.
        ioExecutor.execute {
        try {
            val mmkv = MMKV.mmkvWithID("player-store")
            val raw = mmkv.decodeString("devxradio-player") ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }
            val favs = state.optJSONArray("favorites") ?: JSONArray()

            // Mevcut favori var mı?
            var existingIndex = -1
            // Matches on id only, so a stored entry with stale name or URL is still found and
            // removed.
            for (i in 0 until favs.length()) {
                if (favs.optJSONObject(i)?.optString("id") == station.id) {
                    existingIndex = i
                    break
                }
            }

            val newFavs = JSONArray()
            // Example: favorites [A, B] toggled with C become [C, A, B], and toggled with A become
            // [B]. Other entries keep their order.
            if (existingIndex >= 0) {
                // Varsa kaldır
                for (i in 0 until favs.length()) {
                    if (i != existingIndex) newFavs.put(favs.get(i))
                }
            } else {
                // Yoksa ekle (en başa)
                newFavs.put(station.toJson())
                for (i in 0 until favs.length()) newFavs.put(favs.get(i))
            }

            state.put("favorites", newFavs)
            mmkv.encode("devxradio-player", root.toString())
            refreshPersistedState()

            // The second refresh runs where setState and the player run. The else branch still
            // refreshes lists when the player was never built.
            runPlayerTask("toggleFavoriteInMmkv.apply") {
                if (::player.isInitialized) {
                    refreshPersistedState()
                    FavoriteToggleRefreshAction(this).invoke()
                    emitAutoSyncEvent("AUTO_INITIALIZED", nowPlaying, false, "favorites_changed")
                    AutoBugsnag.info(
                        message = "Favorite toggled from Android Auto",
                        context = "RadioAutoService.toggleFavoriteInMmkv.applied",
                        metadata =
                            playbackLogMetadata(
                                reason = "favorite_toggled",
                                commandSource = "android_auto",
                            ),
                        throttleKey = "auto-favorite-toggled",
                    )
                } else {
                    refreshPersistedState()
                }
            }
        } catch (e: Exception) {
            AutoBugsnag.notify(e, "RadioAutoService.toggleFavoriteInMmkv", serviceSnapshot() + mapOf("stationId" to station.id, "stationName" to station.name))
        }
        }
    }

    // Son çalınan: istasyonu son çalınanlar listesinin başına taşı
    private fun promoteRecentInMmkv(station: RadioStation) {
        // Same read-modify-write pattern as toggleFavoriteInMmkv, also queued on ioExecutor,
        // applied to recentlyPlayed.
        ioExecutor.execute {
        try {
            val mmkv = MMKV.mmkvWithID("player-store")
            val raw = mmkv.decodeString("devxradio-player") ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }
            val recents = state.optJSONArray("recentlyPlayed") ?: JSONArray()

            // Already first means no write, no refresh and no event.
            if (recents.optJSONObject(0)?.optString("id") == station.id) return@execute

            val newRecents = JSONArray()
            newRecents.put(station.toJson())

            // Example: recents [B, C, A] with A promoted give [A, B, C]. The loop stops once 10
            // entries are held, so the list never grows past 10.
            var count = 1 // 1 because we already added the current station
            for (i in 0 until recents.length()) {
                val item = recents.optJSONObject(i) ?: continue
                if (item.optString("id") != station.id) {
                    newRecents.put(item)
                    count++
                }
                if (count >= 10) break // keep at most 10 entries
            }

            state.put("recentlyPlayed", newRecents)
            mmkv.encode("devxradio-player", root.toString())
            refreshPersistedState()

            runPlayerTask("promoteRecentInMmkv.apply") {
                if (::player.isInitialized) {
                    refreshPersistedState()
                    PromoteRecentAction(this).invoke()
                    emitAutoSyncEvent("AUTO_INITIALIZED", nowPlaying, false, "recents_changed")
                    AutoBugsnag.info(
                        message = "Recent playback promoted from Android Auto",
                        context = "RadioAutoService.promoteRecentInMmkv.applied",
                        metadata =
                            playbackLogMetadata(
                                reason = "recent_promoted",
                                commandSource = "android_auto",
                            ),
                        throttleKey = "auto-recent-promoted",
                    )
                } else {
                    refreshPersistedState()
                }
            }
        } catch (e: Exception) {
            AutoBugsnag.notify(e, "RadioAutoService.promoteRecentInMmkv", serviceSnapshot() + mapOf("stationId" to station.id, "stationName" to station.name))
        }
        }
    }

    /**
     * id and name are required. The stream URL may use camelCase or snake_case keys, and the
     * snake_case key is required when the camelCase one is blank. A blank logo in both spellings
     * becomes null, and a missing category becomes "Diğer". Any failure is reported and returns
     * null.
     */
    private fun parseStation(obj: JSONObject): RadioStation? {
        return try {
            val id = obj.getString("id")
            val name = obj.getString("name")
            val streamUrl = obj.optString("streamUrl").ifBlank {
                obj.getString("stream_url")
            }
            val logoUrl = obj.optString("logoUrl").ifBlank {
                obj.optString("logo_url").ifBlank { null }
            }
            val category = obj.optString("category", "Diğer")
            
            RadioStation(
                id = id,
                name = name,
                streamUrl = streamUrl,
                logoUrl = logoUrl,
                category = category
            )
        } catch (e: Exception) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.parseStation",
                mapOf("payload" to obj.toString().take(600)),
            )
            null
        }
    }
    
    /**
     * Only HLS and DASH hints are recognised, after dropping the query string. A URL ending
     * "/live.m3u8?token=x" gives M3U8. Anything else returns null.
     */
    private fun inferMimeType(streamUrl: String): String? {
        val url = streamUrl.lowercase(Locale.getDefault())
        val normalized = url.substringBefore("?")
        return when {
            normalized.endsWith(".m3u8") || normalized.contains("/hls/") || normalized.contains("chunks.m3u8") -> {
                MimeTypes.APPLICATION_M3U8
            }
            normalized.endsWith(".mpd") -> {
                MimeTypes.APPLICATION_MPD
            }
            else -> null
        }
    }
    
    /**
     * Channels exist only on API 26+. Low importance keeps the playback notification silent.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "devxradio_auto_channel",
                "Radio Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Radyo Türkiye: Canlı FM çalma durumu"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * Every report carries owner, session id, station and status label. Keys in extra replace base
     * keys with the same name, because map plus lets the right side win.
     */
    internal fun playbackLogMetadata(
        reason: String,
        commandSource: String,
        syncId: String = "none",
        stationId: String? = null,
        extra: Map<String, Any?> = emptyMap(),
    ): Map<String, Any?> {
        val owner = playbackOwner.name.lowercase(Locale.getDefault())
        return mapOf<String, Any>(
            "surface" to "android_auto",
            "owner" to owner,
            "playbackSessionId" to (currentPlaybackSessionId ?: "none"),
            "syncId" to syncId,
            "stationId" to (stationId ?: nowPlaying?.id ?: "none"),
            "reason" to reason,
            "currentState" to playbackStatusLabel(),
            "commandSource" to commandSource,
        ) + extra
    }

    private fun sendEmptyBrowserResult(result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // The result may already have been sent or detached; failures are ignored
        runCatching { result.sendResult(emptyList()) }
    }

    private fun runAutoTask(
        context: String,
        emptyBrowserResult: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>? = null,
        block: () -> Unit,
    ) {
        // Skipped blocks still answer a pending browse result with an empty list.
        if (serviceDestroyed) {
            emptyBrowserResult?.let { sendEmptyBrowserResult(it) }
            return
        }
        // Throwable is caught, so even errors thrown by a task are reported, and the queue keeps
        // running.
        try {
            block()
        } catch (e: Throwable) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.$context",
                playbackLogMetadata(
                    reason = "auto_task_failed",
                    commandSource = "android_auto",
                    extra = serviceSnapshot() + mapOf("taskContext" to context),
                ),
            )
            emptyBrowserResult?.let { sendEmptyBrowserResult(it) }
        }
    }

    // Runs the block on the player thread, directly if already on it
    internal fun runPlayerTask(context: String, block: () -> Unit) {
        if (serviceDestroyed) return
        val runnable = Runnable { runAutoTask(context, block = block) }
        // Running inline on the main thread means a task started from another player-thread task
        // runs to completion before the outer task continues. Posts from other threads run in the
        // order they were posted.
        if (Looper.myLooper() == playerHandler.looper) {
            runnable.run()
        } else {
            playerHandler.post(runnable)
        }
    }

    /**
     * Fields added to every report. The isInitialized flags show whether onCreate got that far.
     */
    private fun serviceSnapshot(): Map<String, Any?> {
        return mapOf(
            "currentState" to currentState,
            "playbackOwner" to playbackOwner.name,
            "activeQueue" to activeQueue.name,
            "activeCategory" to activeCategory,
            "stationCount" to stations.size,
            "favoriteCount" to favorites.size,
            "recentCount" to recents.size,
            "nowPlayingId" to nowPlaying?.id,
            "nowPlayingName" to nowPlaying?.name,
            "lastPhoneSyncEventAt" to lastPhoneSyncEventAt,
            "playbackSessionId" to currentPlaybackSessionId,
            "hasAudioFocus" to hasAudioFocus,
            "shouldResumeAfterTransientLoss" to shouldResumeAfterTransientLoss,
            "lastInterruptionReason" to lastInterruptionReason,
            "sessionInitialized" to ::session.isInitialized,
            "playerInitialized" to ::player.isInitialized
        )
    }

    /**
     * BUFFERING counts as playing, so a connecting stream shows the pause button and an ongoing
     * notification. The action intent comes back to onStartCommand as PLAY or PAUSE.
     */
    private fun buildNotification(): Notification {
        val station = nowPlaying

        val isPlaying =
            when (currentState) {
                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> true
                else -> false
            }

        val actionPendingIntent =
            PendingIntent.getService(
                this,
                if (isPlaying) REQUEST_CODE_PAUSE else REQUEST_CODE_PLAY,
                Intent(this, RadioAutoService::class.java)
                    .setAction(if (isPlaying) ACTION_PAUSE else ACTION_PLAY),
                PendingIntent.FLAG_IMMUTABLE
            )

        val builder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(station?.name ?: "Radyo Türkiye: Canlı FM")
                .setContentText(
                    if (station != null) {
                        "${station.category} • ${playbackStatusLabel()}"
                    } else {
                        "Araç içi radyo deneyimi hazır"
                    }
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .addAction(
                    if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (isPlaying) "Duraklat" else "Oynat",
                    actionPendingIntent
                )

        // Compact view index 0 is the one play/pause action added above.
        val mediaStyle =
            MediaNotificationCompat.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0)

        builder.setStyle(mediaStyle)
        return builder.build()
    }

    /**
     * Posts under the same id as startForeground, so it replaces the existing notification.
     */
    private fun updateNotification() {
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    /**
     * Blocking HTTP GET on the calling thread, which Android forbids on the main thread. Every
     * failure (non-2xx, empty body, bad JSON, network error) is reported and returns an empty
     * list. The connection is always closed in finally.
     */
    private fun fetchStationsFromApi(): List<RadioStation> {
        val startedAt = System.currentTimeMillis()
        // Runs outside the car (tests, the local host) point this at their own stations server.
        val stationsUrl = System.getProperty("devxradio.stationsUrl") ?: API_URL
        AutoBugsnag.breadcrumb(
            "Android Auto station fetch started",
            mapOf("url" to stationsUrl),
            BreadcrumbType.REQUEST
        )

        var connection: HttpURLConnection? = null
        return try {
            connection =
                (URL(stationsUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = CONNECT_TIMEOUT
                    readTimeout = READ_TIMEOUT
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "TunerApp-Auto/1.0 (Android)")
                }

            val responseCode = connection.responseCode
            val responseBody =
                if (responseCode !in 200..299) {
                    // On error codes the error stream is read only so its length can be logged.
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                } else {
                    connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }

            if (responseCode !in 200..299) {
                Log.w(TAG, "Station fetch failed with code=$responseCode bodyLength=${responseBody.length}")
                AutoBugsnag.notify(
                    "Android Auto station fetch failed",
                    "RadioAutoService.fetchStationsFromApi",
                    mapOf(
                        "responseCode" to responseCode,
                        "bodyLength" to responseBody.length,
                        "durationMs" to (System.currentTimeMillis() - startedAt)
                    )
                )
                return emptyList()
            }

            if (responseBody.isBlank()) {
                Log.w(TAG, "Station fetch returned an empty body")
                AutoBugsnag.notify(
                    "Android Auto station fetch returned empty body",
                    "RadioAutoService.fetchStationsFromApi",
                    mapOf(
                        "responseCode" to responseCode,
                        "durationMs" to (System.currentTimeMillis() - startedAt)
                    )
                )
                return emptyList()
            }

            // The body must be an object with a data array. Without it a JSONException reaches the
            // outer catch and the whole fetch returns empty.
            val dataArray = JSONObject(responseBody).getJSONArray("data")
            val list = mutableListOf<RadioStation>()
            // A station that fails to parse is reported and skipped
            for (i in 0 until dataArray.length()) {
                try {
                    parseStation(dataArray.getJSONObject(i))?.let { list.add(it) }
                } catch (e: Exception) {
                    AutoBugsnag.notify(
                        e,
                        "RadioAutoService.fetchStationsFromApi.parseItem",
                        mapOf(
                            "index" to i,
                            "responseCode" to responseCode
                        )
                    )
                }
            }

            AutoBugsnag.breadcrumb(
                "Android Auto station fetch completed",
                mapOf(
                    "responseCode" to responseCode,
                    "count" to list.size,
                    "durationMs" to (System.currentTimeMillis() - startedAt)
                ),
                BreadcrumbType.REQUEST
            )
            list
        } catch (e: Exception) {
            Log.w(TAG, "Station fetch failed: ${e.message}")
            AutoBugsnag.notify(
                e,
                "RadioAutoService.fetchStationsFromApi",
                mapOf("durationMs" to (System.currentTimeMillis() - startedAt))
            )
            emptyList()
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * An empty fetch result leaves stations empty, so the next call tries the network again.
     */
    internal fun ensureStationsLoaded() {
        if (stations.isEmpty()) {
            stations = fetchStationsFromApi()
            if (stations.isEmpty()) {
                AutoBugsnag.notify(
                    "Android Auto station list is empty",
                    "RadioAutoService.ensureStationsLoaded",
                    serviceSnapshot()
                )
            }
        }
    }

    /**
     * Lookup order is favorites, then recents, then the catalogue, so a stored copy of a station
     * wins over the catalogue entry.
     */
    internal fun findStationById(id: String): RadioStation? =
        favorites.firstOrNull { it.id == id }
            ?: recents.firstOrNull { it.id == id }
            ?: stations.firstOrNull { it.id == id }

    /**
     * Counts distinct trimmed, non-blank categories. [" Pop", "Pop", "", "Rock"] gives "2
     * kategori".
     */
    internal fun categorySummary(): String {
        val count = stations.map { it.category.trim() }.filter { it.isNotBlank() }.distinct().size
        return if (count == 0) "Kategori yok" else "$count kategori"
    }

    /**
     * Compares slugs but returns the category's original text. If no catalogue category produces
     * the slug, it returns null.
     */
    internal fun findCategoryById(parentId: String): String? {
        val slug = parentId.removePrefix(CATEGORY_PREFIX)
        return stations.map { it.category }.distinct().firstOrNull { categorySlug(it) == slug }
    }

    // Maps Turkish letters to ASCII and joins the remaining words with dashes
    internal fun categorySlug(category: String): String =
        category
            .lowercase(Locale.getDefault())
            .replace("ı", "i")
            .replace("î", "i")
            .replace("ü", "u")
            .replace("ö", "o")
            .replace("ç", "c")
            .replace("ş", "s")
            .replace("ğ", "g")
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')

    /**
     * Browsable nodes carry only id, title and subtitle, with no icon.
     */
    internal fun browsableItem(id: String, title: String, subtitle: String): MediaBrowserCompat.MediaItem {
        val description =
            MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    /**
     * Only the active station shows the status label as its subtitle. The others show their
     * category.
     */
    internal fun playableItem(
        contextId: String,
        station: RadioStation,
        subtitle: String,
        isActive: Boolean
    ): MediaBrowserCompat.MediaItem {
        val builder =
            MediaDescriptionCompat.Builder()
                .setMediaId(playableMediaId(contextId, station.id))
                .setTitle(station.name)
                .setSubtitle(if (isActive) subtitle else station.category)

        station.logoUrl?.let { builder.setIconUri(Uri.parse(it)) }

        return MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

    internal fun toMediaItems(list: List<RadioStation>, contextId: String): List<MediaBrowserCompat.MediaItem> =
        list.map { station ->
            playableItem(
                contextId = contextId,
                station = station,
                subtitle = playbackStatusLabel(),
                isActive = isActiveStation(station)
            )
        }

    /**
     * Compares ids, so the same station reached through another list also counts as active.
     */
    internal fun isActiveStation(station: RadioStation): Boolean = nowPlaying?.id == station.id

    /**
     * Example: context "devxradio_favorites" and station "42" give
     * "playable|devxradio_favorites|42".
     */
    private fun playableMediaId(contextId: String, stationId: String): String =
        "$PLAYABLE_PREFIX${contextId}|${stationId}"

    // Playable media ids have the form "playable|<contextId>|<stationId>".
    internal fun parseMediaSelection(mediaId: String): MediaSelection? {
        if (!mediaId.startsWith(PLAYABLE_PREFIX)) return null

        val payload = mediaId.removePrefix(PLAYABLE_PREFIX)
        // Splits at the last bar, so a context id containing bars stays whole. A station id
        // containing a bar would be cut.
        val separatorIndex = payload.lastIndexOf('|')
        // Rejects a payload with an empty context or station part, such as "|42" or
        // "devxradio_stations|".
        if (separatorIndex <= 0 || separatorIndex >= payload.length - 1) return null

        val contextId = payload.substring(0, separatorIndex)
        val stationId = payload.substring(separatorIndex + 1)

        return when {
            contextId == MEDIA_FAVORITES -> MediaSelection(ActiveQueue.FAVORITES, stationId)
            contextId == MEDIA_RECENTS -> MediaSelection(ActiveQueue.RECENTS, stationId)
            // The now-playing context reuses the current queue and category instead of naming its
            // own.
            contextId == MEDIA_NOW_PLAYING -> MediaSelection(activeQueue, stationId, activeCategory)
            contextId == MEDIA_STATIONS -> MediaSelection(ActiveQueue.STATIONS, stationId)
            contextId.startsWith(MEDIA_CATEGORY_PREFIX) -> {
                // An unknown slug yields a CATEGORY selection with a null category rather than no
                // selection.
                val category = findCategoryById(contextId)
                MediaSelection(ActiveQueue.CATEGORY, stationId, category)
            }
            else -> null
        }
    }

    /**
     * Refreshes the root, each fixed list, and the active category's node. Category pages that are
     * not active are not refreshed.
     */
    internal fun notifyTreeChanged() {
        notifyChildrenChanged(MEDIA_ROOT)
        notifyChildrenChanged(MEDIA_FAVORITES)
        notifyChildrenChanged(MEDIA_RECENTS)
        notifyChildrenChanged(MEDIA_CATEGORIES)
        notifyChildrenChanged(MEDIA_STATIONS)
        activeCategory?.let { notifyChildrenChanged("$MEDIA_CATEGORY_PREFIX${categorySlug(it)}") }
    }

    /**
     * Unlike emitFavoritesChanged, this goes through sendSyncEvent as a typed event with origin,
     * syncId and owner, so the receiver can filter it like other sync events.
     */
    internal fun emitFavoritesUpdated() {
        val eventTimestamp = System.currentTimeMillis()
        val payload = JSONObject()
            .put("type", "FAVORITES_UPDATED")
            .put("origin", "auto")
            .put("version", SYNC_EVENT_VERSION)
            .put("eventTimestamp", eventTimestamp)
            .put("syncId", createSyncId("auto", "FAVORITES_UPDATED", eventTimestamp))
            .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            .put("owner", playbackOwner.name.lowercase(Locale.getDefault()))
            .put("reason", "auto_favorites_updated")
            .put("favorites", JSONArray().apply {
                favorites.forEach { put(it.toJson()) }
            })

        MediaSyncModule.sendSyncEvent(payload.toString())
    }

    /**
     * Every car-side event has the same shape: type, origin auto, version, timestamp, unique
     * syncId, session id, reason and station. When no reasonOverride is given, the reason comes
     * from autoSyncReason.
     */
    internal fun emitAutoSyncEvent(
        type: String,
        station: RadioStation?,
        isBuffering: Boolean,
        reasonOverride: String? = null
    ) {
        val eventTimestamp = System.currentTimeMillis()
        val payload = JSONObject()
            .put("type", type)
            .put("origin", "auto")
            .put("version", SYNC_EVENT_VERSION)
            .put("eventTimestamp", eventTimestamp)
            .put("syncId", createSyncId("auto", type, eventTimestamp))
            .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            .put("owner", "auto")
            .put("reason", reasonOverride ?: autoSyncReason(type, isBuffering))
            .put("isBuffering", isBuffering)

        if (station != null) {
            payload.put("station", station.toJson())
        } else {
            payload.put("station", JSONObject.NULL)
        }

        MediaSyncModule.sendSyncEvent(payload.toString())
    }

    /**
     * Millisecond resolution only, so two sessions started in the same millisecond get the same
     * id.
     */
    private fun createPlaybackSessionId(owner: String): String =
        "$owner-${System.currentTimeMillis()}"

    /**
     * The nanoTime suffix keeps two events of the same type in the same millisecond distinct for
     * the receiver's duplicate check.
     */
    private fun createSyncId(origin: String, type: String, eventTimestamp: Long): String =
        "$origin:$type:$eventTimestamp:${System.nanoTime()}"

    /**
     * Default reasons. Types not listed here, such as AUTO_INITIALIZED, fall back to auto_state.
     */
    private fun autoSyncReason(type: String, isBuffering: Boolean): String = when {
        type == "AUTO_PLAYING" && isBuffering -> "auto_buffering"
        type == "AUTO_PLAYING" -> "auto_playing"
        type == "AUTO_PAUSED" -> "auto_paused"
        type == "AUTO_STOPPED" -> "auto_stopped"
        else -> "auto_state"
    }

    /**
     * Result of parseMediaSelection. category is set only for CATEGORY and now-playing selections.
     */
    internal data class MediaSelection(
        val queue: ActiveQueue,
        val stationId: String,
        val category: String? = null
    )

    /**
     * Typed view of the store's state object. Every field has a default when absent.
     */
    private data class PersistedPlayerState(
        val favorites: List<RadioStation>,
        val recentlyPlayed: List<RadioStation>,
        val currentStation: RadioStation?,
        val isPlaying: Boolean,
        val isBuffering: Boolean,
        val playbackStatus: String,
        val playbackSource: PlaybackOwner,
        val lastSyncEventAt: Long,
        val playbackSessionId: String?
    )

    /**
     * Station as stored, synced and played. id is the identity used throughout for matching.
     */
    data class RadioStation(
        val id: String,
        val name: String,
        val streamUrl: String,
        val logoUrl: String?,
        val category: String
    ) {
        /**
         * Writes camelCase keys. A null logoUrl is written as an empty string, which parseStation
         * reads back as null.
         */
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("streamUrl", streamUrl)
            .put("logoUrl", logoUrl ?: "")
            .put("category", category)
    }
}
