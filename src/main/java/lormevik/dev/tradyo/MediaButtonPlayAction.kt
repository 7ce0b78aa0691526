/*
 * Resumes playback for a media button press under the owner the caller supplies.
 */
package lormevik.dev.tradyo

internal class MediaButtonPlayAction(
    private val service: RadioAutoService,
    private val owner: RadioAutoService.PlaybackOwner
) : () -> Unit {
    override fun invoke() {
        service.resumePlayback(owner, "media_button_play")
    }
}
