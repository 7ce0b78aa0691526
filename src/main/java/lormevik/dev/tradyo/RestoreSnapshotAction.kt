/*
 * Refreshes persisted state first, then queues a player task that restores the snapshot or goes
 * idle.
 */
package lormevik.dev.tradyo

internal class RestoreSnapshotAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        service.runPlayerTask("onCreate.restoreSnapshot.apply", RestoreOrIdleAction(service))
    }
}
