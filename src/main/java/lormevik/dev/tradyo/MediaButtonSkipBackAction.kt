/*
 * Skips back one step for a media button, under the caller's owner.
 */
package lormevik.dev.tradyo

internal class MediaButtonSkipBackAction(
    private val service: RadioAutoService,
    private val owner: RadioAutoService.PlaybackOwner
) : () -> Unit {
    override fun invoke() = service.skipBy(-1, owner)
}
