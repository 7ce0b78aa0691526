package lormevik.dev.tradyo

import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.session.MediaButtonReceiver
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.bugsnag.android.BreadcrumbType
import com.tencent.mmkv.MMKV
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Browser service for the car side. Session buttons act as owner AUTO and devxradio.PHONE_ intents
 * act as owner PHONE; notification actions and headphone unplug take their owner from
 * ownerForExternalCommand().
 */
class RadioAutoService : MediaBrowserServiceCompat() {

    companion object {}

    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE
    }

    /**
     * One thread, so snapshot restore and phone station lookups run off the main thread and one at
     * a time, in the order they were queued.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Volatile because it is written on the main thread and may be read from the executor thread.
     */
    @Volatile private var serviceDestroyed = false
    private lateinit var session: MediaSessionCompat
    private lateinit var player: ExoPlayer
    private lateinit var audioManager: AudioManager

    private val sessionCallback = object : MediaSessionCompat.Callback() {
        override fun onPlay() {
            runPlayerTask("sessionPlay") { resumePlayback(PlaybackOwner.AUTO, "session_play") }
        }

        override fun onPause() {
            runPlayerTask("sessionPause") { pausePlayback(PlaybackOwner.AUTO, "session_pause") }
        }

        override fun onStop() {
            runPlayerTask("sessionStop") { stopPlayback(PlaybackOwner.AUTO, "session_stop") }
        }

        override fun onSkipToNext() {
            runPlayerTask("sessionSkipNext") { skipBy(1, PlaybackOwner.AUTO) }
        }

        override fun onSkipToPrevious() {
            runPlayerTask("sessionSkipPrevious") { skipBy(-1, PlaybackOwner.AUTO) }
        }
    }
    private val playerListener = object : Player.Listener {}
    private val becomingNoisyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
                runPlayerTask("becomingNoisy") { pausePlayback(ownerForExternalCommand(), "becoming_noisy") }
            }
        }
    }

    /**
     * Volatile because onStartCommand reads it on the main thread for its no-op warnings.
     */
    @Volatile var nowPlaying: RadioStation? = null
    @Volatile var currentState = PlaybackStateCompat.STATE_NONE

    override fun onCreate() {
        super.onCreate()
        AutoBugsnag.breadcrumb(
            "RadioAutoService onCreate",
            type = BreadcrumbType.PROCESS
        )

        // Cleared on every create so a new instance never starts out marked as destroyed.
        serviceDestroyed = false
        try {
            MMKV.initialize(this)
            createNotificationChannel()
            audioManager = getSystemService(AudioManager::class.java)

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
            val dataSourceFactory = DefaultDataSource.Factory(this, httpFactory)

            player = ExoPlayer.Builder(this)
                .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
                .setAudioAttributes(attrs, /* handleAudioFocus = */ false)
                .build()
                .apply { addListener(playerListener) }

            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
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
            // Browser clients connect through this token, so it has to be set while the service is
            // being created.
            sessionToken = session.sessionToken

            // Sync events from the phone are handled on the player thread.
            MediaSyncModule.setPhonePlayingListener { eventJson ->
                runPlayerTask("onPhoneSyncEvent") { handlePhoneSyncEvent(eventJson) }
            }

            // Pauses when audio output becomes noisy, for example when headphones are unplugged.
            registerReceiver(becomingNoisyReceiver, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
            ioExecutor.execute {
                runAutoTask("onCreate.restoreSnapshot") { restoreSnapshot() }
            }
        } catch (t: Throwable) {
            AutoBugsnag.notify(
                t,
                "RadioAutoService.onCreate",
                playbackLogMetadata(
                    event = "service_create_failed",
                    kind = "process",
                    extra = serviceSnapshot(),
                ),
            )
            // Rethrown after reporting so the service fails to start instead of running with
            // uninitialized session or player fields.
            throw t
        }
    }

    @Suppress("CyclomaticComplexMethod")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        AutoBugsnag.breadcrumb(
            "RadioAutoService onStartCommand",
            playbackLogMetadata(
                event = "service_start_command",
                kind = "notification",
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
                // Null when the JSON is missing, blank, unparseable, or rejected by parseStation.
                // In that case the station is looked up by stationId.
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
                            event = "phone_play_station_missing_id",
                            kind = "phone",
                        ),
                        "phone-play-station-missing-id",
                    )
                    // Nothing has been queued at this point, so there is no reason to have the
                    // system restart the service.
                    return Service.START_NOT_STICKY
                }
                // stationJson, when present, carries the full station; otherwise the station is resolved by id.
                ioExecutor.execute {
                    runAutoTask("phonePlayStation.resolve") {
                        resolvePhonePlayStation(directStation, stationId, playbackSessionId)
                    }
                }
                return Service.START_STICKY
            }
            "devxradio.PHONE_PAUSE" -> {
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
                // After a stop the service is not restarted if the system kills it.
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
                // Only a warning. The stop is still sent to the player thread so its state is
                // reset either way.
                if (nowPlaying == null) {
                    AutoBugsnag.warn(
                        "Notification STOP no-op",
                        context = "RadioAutoService.onStartCommand.stopNoop",
                        metadata = playbackLogMetadata(
                            event = "notification_stop_noop",
                            kind = "notification",
                        ),
                        "notification-stop-noop",
                    )
                }
                runPlayerTask("notificationStop") { stopPlayback(ownerForExternalCommand(), "notification_stop") }
                return Service.START_NOT_STICKY
            }
            "PAUSE" -> {
                // Counted as a no-op unless the state is playing or buffering. The pause is still
                // sent.
                if (currentState != PlaybackStateCompat.STATE_PLAYING &&
                    currentState != PlaybackStateCompat.STATE_BUFFERING
                ) {
                    AutoBugsnag.warn(
                        "Notification PAUSE no-op",
                        context = "RadioAutoService.onStartCommand.pauseNoop",
                        metadata = playbackLogMetadata(
                            event = "notification_pause_noop",
                            kind = "notification",
                        ),
                        "notification-pause-noop",
                    )
                }
                runPlayerTask("notificationPause") { pausePlayback(ownerForExternalCommand(), "notification_pause") }
                return Service.START_STICKY
            }
            "PLAY" -> {
                // Only logged. resumePlayback still runs and decides what to do without a station.
                if (nowPlaying == null) {
                    AutoBugsnag.warn(
                        "Notification PLAY ignored: no station",
                        context = "RadioAutoService.onStartCommand.playNoStation",
                        metadata = playbackLogMetadata(
                            event = "notification_play_no_station",
                            kind = "notification",
                        ),
                        "notification-play-no-station",
                    )
                }
                runPlayerTask("notificationPlay") { resumePlayback(ownerForExternalCommand(), "notification_play") }
                return Service.START_STICKY
            }
        }
        // Non-blank actions that match no case above are logged. Every unmatched intent, including
        // a null intent on a sticky restart, goes to MediaButtonReceiver, which acts only on media
        // button intents.
        if (!intent?.action.isNullOrBlank()) {
            AutoBugsnag.warn(
                "Unknown service action forwarded to MediaButtonReceiver",
                context = "RadioAutoService.onStartCommand.unknownAction",
                metadata = playbackLogMetadata(
                    event = "unknown_service_action",
                    kind = "notification",
                    extra = mapOf("action" to intent?.action),
                ),
                "unknown-service-action:${intent?.action}",
            )
        }
        MediaButtonReceiver.handleIntent(session, intent)
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        AutoBugsnag.breadcrumb(
            "RadioAutoService onDestroy",
            serviceSnapshot(),
            type = BreadcrumbType.PROCESS,
        )
        // Set before anything is released, so readers on other threads can see the service is
        // going away.
        serviceDestroyed = true
        // Detached so phone sync events stop queuing tasks on this instance.
        MediaSyncModule.setPhonePlayingListener(null)
        // unregisterReceiver throws if the receiver was never registered, which happens when
        // onCreate failed before registering it.
        runCatching { unregisterReceiver(becomingNoisyReceiver) }
        abandonAudioFocus()
        // onCreate may have thrown before either field was assigned.
        if (::session.isInitialized) {
            session.isActive = false
            session.release()
        }
        if (::player.isInitialized) {
            player.release()
        }
        // Tasks already queued may still finish. Any later execute call on this executor is
        // rejected.
        ioExecutor.shutdown()
        super.onDestroy()
    }
}
