/*
 * Re-sets the current state unchanged, then signals a tree change and raises both favorites
 * events.
 */
package lormevik.dev.tradyo

internal class FavoriteToggleRefreshAction(
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        service.setState(service.currentState)
        service.notifyTreeChanged()
        service.emitFavoritesUpdated()
        service.emitFavoritesChanged()
    }
}
