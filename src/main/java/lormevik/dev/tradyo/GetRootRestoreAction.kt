/*
 * Restores the saved playback snapshot, labelling the request with the client package name.
 */
package lormevik.dev.tradyo

internal class GetRootRestoreAction(
    private val service: RadioAutoService,
    private val clientPackageName: String
) : () -> Unit {
    override fun invoke() {
        service.restorePlaybackSnapshot("onGetRoot:$clientPackageName")
    }
}
