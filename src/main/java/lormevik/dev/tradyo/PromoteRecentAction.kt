/*
 * Only asks the service to notify that the browse tree changed.
 */
package lormevik.dev.tradyo

internal class PromoteRecentAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        service.notifyTreeChanged()
    }
}
