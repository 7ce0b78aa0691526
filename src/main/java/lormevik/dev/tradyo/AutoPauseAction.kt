/*
 * Pauses playback with Android Auto as the owner and an Android Auto pause reason.
 */
package lormevik.dev.tradyo

internal class AutoPauseAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        service.pausePlayback(RadioAutoService.PlaybackOwner.AUTO, "android_auto_pause")
    }
}
