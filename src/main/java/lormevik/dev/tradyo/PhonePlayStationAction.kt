/*
 * Resolves the station for a phone play request, then queues a player task that either starts it
 * or reports that it was not found.
 */
package lormevik.dev.tradyo

import lormevik.dev.tradyo.RadioAutoService.RadioStation

internal class PhonePlayStationAction(
    private val service: RadioAutoService,
    private val requestedStation: RadioStation?,
    private val stationId: String,
    private val playbackSessionId: String?
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        // The station list is loaded and searched by id only when no station object came with the
        // request.
        val station = requestedStation ?: run {
            service.ensureStationsLoaded()
            service.findStationById(stationId)
        }
        service.runPlayerTask("phonePlayStation", PhonePlayStationTask(station, service, stationId, playbackSessionId))
    }
}
