/*
 * Pauses playback for a media button press, under whichever owner the caller supplies.
 */
package lormevik.dev.tradyo

internal class MediaButtonPauseAction(
    private val service: RadioAutoService,
    private val owner: RadioAutoService.PlaybackOwner
) : () -> Unit {
    override fun invoke() {
        service.pausePlayback(owner, "media_button_pause")
    }
}
