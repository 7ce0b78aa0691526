/*
 * Pauses playback for a becoming-noisy event and keeps the current owner. It does nothing unless
 * some owner holds playback, a station is set and the service reports an active playback state.
 * Before pausing it clears the resume-after-transient-loss flag.
 */
package lormevik.dev.tradyo

import lormevik.dev.tradyo.RadioAutoService.PlaybackOwner

internal class BecomingNoisyAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        val owner = service.playbackOwner
        if (owner == PlaybackOwner.NONE || service.nowPlaying == null) return
        if (!service.isActivePlaybackState()) return
        service.shouldResumeAfterTransientLoss = false
        service.lastInterruptionReason = "becoming_noisy"
        service.pausePlayback(
            owner = owner,
            reason = "becoming_noisy",
        )
    }
}
