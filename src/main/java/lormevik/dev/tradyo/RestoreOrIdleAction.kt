/*
 * Restores the saved playback snapshot at creation and sets idle state when the restore returns
 * false.
 */
package lormevik.dev.tradyo

internal class RestoreOrIdleAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        if (!service.restorePlaybackSnapshot("onCreate")) {
            service.setIdleState()
        }
    }
}
