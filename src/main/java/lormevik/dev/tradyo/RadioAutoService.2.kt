package lormevik.dev.tradyo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat.STATE_BUFFERING
import android.support.v4.media.session.PlaybackStateCompat.STATE_ERROR
import android.support.v4.media.session.PlaybackStateCompat.STATE_NONE
import android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED
import android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING
import android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED
import android.view.KeyEvent
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bugsnag.android.BreadcrumbType
import java.util.concurrent.Executors

class RadioAutoService : MediaBrowserServiceCompat() {
  private companion object {
    const val NOTIFICATION_ID = 9001
  }

  private lateinit var player: ExoPlayer
  /**
   * One thread runs every task given to it in submission order, so play-from-id and custom actions
   * never overlap each other.
   */
  private val ioExecutor = Executors.newSingleThreadExecutor()
  /**
   * These fields are read and written from the executor, player callbacks and session callbacks,
   * so they are volatile for cross-thread visibility.
   */
  @Volatile internal var currentState = STATE_NONE
  @Volatile internal var lastInterruptionReason: String? = null
  @Volatile internal var lastPlaybackError: String? = null
  @Volatile internal var nowPlaying: RadioStation? = null
  @Volatile internal var shouldResumeAfterTransientLoss = false
  @Volatile internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE
  @Volatile private var serviceDestroyed = false
  private val audioFocusListener =
      AudioManager.OnAudioFocusChangeListener { focusChange ->
        runPlayerTask("audioFocus:$focusChange", audioFocusTask(this, focusChange))
      }
  private val becomingNoisyReceiver =
      object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          // The receiver only acts on the becoming-noisy broadcast, such as when headphones are
          // unplugged; any other action is ignored.
          if (intent?.action != AudioManager.ACTION_AUDIO_BECOMING_NOISY) return
          runPlayerTask("becomingNoisy", becomingNoisyTask(this@RadioAutoService))
        }
      }

  /**
   * NONE means no side has claimed playback; several player callbacks then skip publishing state.
   */
  enum class PlaybackOwner {
    AUTO,
    PHONE,
    NONE,
  }

  private val sessionCallback =
      object : MediaSessionCompat.Callback() {
        override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
          val event = mediaButtonEvent?.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
          if (event != null) {
            // Only key-down events trigger an action; other key actions are consumed.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            // The owner is resolved once, before dispatch, and handed to the chosen task.
            val owner = ownerForExternalCommand()
            when (event.keyCode) {
              KeyEvent.KEYCODE_MEDIA_PLAY -> {
                runPlayerTask("mediaButtonPlay", mediaButtonPlayTask(this@RadioAutoService, owner))
                return true
              }
              KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                runPlayerTask("mediaButtonPause", mediaButtonPauseTask(this@RadioAutoService, owner))
                return true
              }
              KeyEvent.KEYCODE_MEDIA_STOP -> {
                runPlayerTask("mediaButtonStop", mediaButtonStopTask(this@RadioAutoService, owner))
                return true
              }
              KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                runPlayerTask("mediaButtonPlayPause", mediaButtonPlayPauseTask(this@RadioAutoService, owner))
                return true
              }
              KeyEvent.KEYCODE_MEDIA_NEXT -> {
                runPlayerTask("mediaButtonNext", mediaButtonNextTask(this@RadioAutoService, owner))
                return true
              }
              KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                runPlayerTask("mediaButtonPrevious", mediaButtonPreviousTask(this@RadioAutoService, owner))
                return true
              }
            }
          }
          // Null events and unhandled key codes fall through to the default handling.
          return super.onMediaButtonEvent(mediaButtonEvent)
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
          // A null or blank id is logged and dropped without touching playback.
          if (mediaId.isNullOrBlank()) {
            AutoBugsnag.warn(
                "onPlayFromMediaId ignored: empty mediaId",
                contextLabel = "RadioAutoService.onPlayFromMediaId.emptyMediaId",
                metadata =
                    playbackLogMetadata(
                        event = "play_from_media_id_empty",
                        source = "android_auto",
                    ),
                groupingHash = "play-from-mediaid-empty",
            )
            return
          }
          AutoBugsnag.breadcrumb("Android Auto play media", mapOf("mediaId" to mediaId))
          // Runs on the single-thread executor, so it is ordered with other executor tasks.
          ioExecutor.execute { runAutoTask("onPlayFromMediaId", block = playFromMediaIdTask(this@RadioAutoService, mediaId)) }
        }

        override fun onPlay() {
          AutoBugsnag.breadcrumb("Android Auto play", serviceSnapshot())
          runPlayerTask("onPlay", onPlayTask(this@RadioAutoService))
        }

        override fun onPause() {
          AutoBugsnag.breadcrumb("Android Auto pause", serviceSnapshot())
          runPlayerTask("onPause", onPauseTask(this@RadioAutoService))
        }

        override fun onStop() {
          AutoBugsnag.breadcrumb("Android Auto stop", serviceSnapshot(), BreadcrumbType.PROCESS)
          runPlayerTask("onStop", onStopTask(this@RadioAutoService))
        }

        override fun onSkipToNext() {
          runPlayerTask("onSkipToNext", skipToNextTask(this@RadioAutoService))
        }

        override fun onSkipToPrevious() {
          runPlayerTask("onSkipToPrevious", skipToPreviousTask(this@RadioAutoService))
        }

        override fun onCustomAction(action: String?, extras: Bundle?) {
          AutoBugsnag.breadcrumb("Android Auto custom action", mapOf("action" to action))
          ioExecutor.execute { runAutoTask("onCustomAction", block = customActionTask(action, this@RadioAutoService)) }
        }
      }

  private val playerListener =
      object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
          // Player callbacks that arrive after the service is destroyed are dropped, so no state
          // or foreground change follows teardown.
          if (serviceDestroyed) return
          logPlayerTransition(
              "onPlaybackStateChanged",
              mapOf("playbackState" to playbackStateName(playbackState)),
          )
          val newTvState =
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
          if (newTvState == STATE_PLAYING) {
            // Reaching PLAYING clears any stale error and interruption reason.
            lastPlaybackError = null
            lastInterruptionReason = null
          } else if (playbackState == Player.STATE_READY && player.playWhenReady && !player.isPlaying && player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(player.playbackSuppressionReason)}"
          }
          setState(newTvState)
          emitAutoSyncForState(newTvState)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
          if (serviceDestroyed) return
          logPlayerTransition(
              "onIsPlayingChanged",
              mapOf("isPlaying" to isPlaying),
          )
          // Losing isPlaying, or having no owner, never publishes a state here except to flag
          // suppression, so ordinary pauses and stops are reported by onPlaybackStateChanged
          // alone.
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
          // The sync is emitted only on an actual change, so a PLAYING already published by
          // onPlaybackStateChanged is not sent a second time.
          if (currentState != STATE_PLAYING) {
            setState(STATE_PLAYING)
            emitAutoSyncForState(STATE_PLAYING)
          }
          // Runs each time playback starts with an owner, not only when the state changed above.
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
          // Play-request changes matter only once the player is READY and someone owns playback;
          // earlier changes surface through onPlaybackStateChanged.
          if (player.playbackState != Player.STATE_READY || playbackOwner == PlaybackOwner.NONE) return
          // Not playing and either paused or suppressed: only the suppressed case is recorded, as
          // PAUSED with a message.
          if (!player.isPlaying &&
              (!playWhenReady || player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE)
          ) {
            if (playWhenReady && player.playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
              lastPlaybackError = "Playback suppressed: ${playbackSuppressionReasonName(player.playbackSuppressionReason)}"
              setState(STATE_PAUSED)
            }
            return
          }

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
          // Suppression is reported only while an owner wants playback on a READY player; lifting
          // it is not handled here.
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

        override fun onPlayerError(error: PlaybackException) {
          if (serviceDestroyed) return
          AutoBugsnag.notify(
              error,
              contextLabel = "RadioAutoService.playerError",
              metadata =
                  playbackLogMetadata(
                      event = "player_error",
                      source = if (playbackOwner == PlaybackOwner.AUTO) "android_auto" else "phone",
                      extra =
                          serviceSnapshot() +
                              mapOf(
                                  "errorCode" to error.errorCode,
                                  "errorCodeName" to error.errorCodeName,
                              ),
                  ),
          )
          // After an error a focus regain must not restart playback on its own.
          shouldResumeAfterTransientLoss = false
          lastInterruptionReason = "player_error"
          lastPlaybackError = "${error.errorCodeName}: ${error.message ?: "Unknown playback error"}"
          // Without an owner the error is only recorded, and no session state is published.
          if (playbackOwner != PlaybackOwner.NONE) {
            setState(STATE_ERROR)
            syncForegroundState()
            // Only Android Auto receives a pause sync for a player error.
            if (playbackOwner == PlaybackOwner.AUTO) {
              emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "auto_player_error")
            }
          }
        }
      }

}
