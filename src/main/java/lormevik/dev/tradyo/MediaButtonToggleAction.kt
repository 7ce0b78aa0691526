/*
 * Switches between pause and resume for a single media button, using the same reasons as the
 * separate pause and play actions.
 */
package lormevik.dev.tradyo

internal class MediaButtonToggleAction(
    private val service: RadioAutoService,
    private val owner: RadioAutoService.PlaybackOwner
) : () -> Unit {
    override fun invoke() {
        // Any state the service does not count as active leads to a resume.
        if (service.isActivePlaybackState()) {
            service.pausePlayback(owner, "media_button_pause")
        } else {
            service.resumePlayback(owner, "media_button_play")
        }
    }
}
