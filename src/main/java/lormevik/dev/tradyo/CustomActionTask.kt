/*
 * Dispatches one custom action by its string. The favorite toggle flips the current station's
 * favorite entry, and any other value, null included, logs a warning.
 */
package lormevik.dev.tradyo

internal class CustomActionTask(
    private val action: String?,
    private val service: RadioAutoService
) : () -> Unit {
    override fun invoke() {
        // With no station playing, the toggle does nothing. The throttle key embeds the action
        // text, so each distinct unknown action is throttled under its own key.
        when (action) {
            "devxradio.TOGGLE_FAVORITE" -> service.nowPlaying?.let(service::toggleFavoriteInMmkv)
            else -> AutoBugsnag.warn(
                message = "Unknown custom action",
                context = "RadioAutoService.onCustomAction.unknown",
                metadata = service.playbackLogMetadata(
                    reason = "unknown_custom_action",
                    commandSource = "android_auto",
                    extra = mapOf("action" to action)
                ),
                throttleKey = "unknown-custom-action:$action"
            )
        }
    }
}
