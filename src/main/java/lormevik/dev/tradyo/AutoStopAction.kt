/*
 * Stops playback with Android Auto as the owner and an Android Auto stop reason.
 */
package lormevik.dev.tradyo

internal class AutoStopAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        service.stopPlayback(RadioAutoService.PlaybackOwner.AUTO, "android_auto_stop")
    }
}
