/*
 * Skips forward by one step with Android Auto as the playback owner.
 */
package lormevik.dev.tradyo

internal class AutoSkipNextAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() = service.skipBy(1, RadioAutoService.PlaybackOwner.AUTO)
}
