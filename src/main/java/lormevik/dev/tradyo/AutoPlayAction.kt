/*
 * Handles a play command from Android Auto. It first asks for audio focus. If focus is denied, it
 * leaves the service paused, clears the resume-after-transient-loss flag, logs a throttled warning
 * and emits an AUTO_PAUSED sync event. If focus is granted, it either restarts the station the
 * phone was playing, now under the Auto owner, or resumes playback under the Auto owner.
 */
package lormevik.dev.tradyo

import android.support.v4.media.session.PlaybackStateCompat

internal class AutoPlayAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        val focusGranted = service.requestAudioFocus()
        // Nothing has started playing at this point, so the early return leaves the player
        // untouched.
        if (!focusGranted) {
            service.shouldResumeAfterTransientLoss = false
            service.setState(PlaybackStateCompat.STATE_PAUSED)
            service.syncForegroundState()
            AutoBugsnag.warn(
                message = "Android Auto play blocked by audio focus",
                context = "RadioAutoService.onPlay.audioFocusDenied",
                metadata = service.playbackLogMetadata(
                    reason = "audio_focus_request_failed",
                    commandSource = "android_auto"
                ),
                throttleKey = "onplay-audio-focus-denied"
            )
            service.emitAutoSyncEvent(
                "AUTO_PAUSED",
                service.nowPlaying,
                false,
                "audio_focus_request_failed"
            )
            return
        }
        // A stream owned by the phone is restarted with its current queue and category. Any other
        // owner falls through to resumePlayback.
        val current =
            if (service.playbackOwner == RadioAutoService.PlaybackOwner.PHONE) service.nowPlaying else null
        if (current != null) {
            service.startPlayback(
                current,
                service.activeQueue,
                service.activeCategory,
                RadioAutoService.PlaybackOwner.AUTO
            )
        } else {
            service.resumePlayback(RadioAutoService.PlaybackOwner.AUTO, "android_auto_resume")
        }
    }
}
