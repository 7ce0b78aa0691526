/*
 * Hands one audio focus change code to the service's handler when invoked.
 */
package lormevik.dev.tradyo

internal class AudioFocusChangeAction(
    private val service: RadioAutoService,
    private val focusChange: Int
) : () -> Unit {
    override fun invoke() {
        service.handleAudioFocusChange(focusChange)
    }
}
