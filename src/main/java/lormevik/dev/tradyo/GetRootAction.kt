/*
 * Reloads persisted state, then queues the playback snapshot restore as a player task whose label
 * names the requesting client package.
 */
package lormevik.dev.tradyo

internal class GetRootAction(
    private val service: RadioAutoService,
    private val clientPackageName: String
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        service.runPlayerTask(
            "onGetRoot:$clientPackageName.restore",
            GetRootRestoreAction(service, clientPackageName)
        )
    }
}
