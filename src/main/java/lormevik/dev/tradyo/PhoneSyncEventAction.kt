/*
 * Passes one phone sync event's JSON text to the service's handler when invoked.
 */
package lormevik.dev.tradyo

internal class PhoneSyncEventAction(
    private val service: RadioAutoService,
    private val eventJson: String
) : () -> Unit {
    override fun invoke() {
        service.onPhoneSyncEvent(eventJson)
    }
}
