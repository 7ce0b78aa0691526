/*
 * Starts the chosen station with Android Auto as the owner, passing the parsed selection's queue
 * and category as the playback context.
 */
package lormevik.dev.tradyo

internal class PlayStationSelectionAction(
    private val service: RadioAutoService,
    private val station: RadioAutoService.RadioStation,
    private val selection: RadioAutoService.MediaSelection
) : () -> Unit {
    override fun invoke() {
        service.startPlayback(
            station,
            selection.queue,
            selection.category,
            RadioAutoService.PlaybackOwner.AUTO
        )
    }
}
