/*
 * Plays the station named by an Android Auto media ID. It reloads persisted state and the station
 * list before parsing, so the lookup runs against current data. It then resolves the ID to a
 * selection and to a station. If either step fails, it logs a throttled warning and stops. If both
 * succeed, playback is handed to a named player task.
 */
package lormevik.dev.tradyo

internal class PlayFromMediaIdAction(
    private val service: RadioAutoService,
    private val mediaId: String
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        service.ensureStationsLoaded()
        val selection = service.parseMediaSelection(mediaId)
        // The throttle key includes the raw mediaId, so each distinct unparseable ID has its own
        // throttle.
        if (selection == null) {
            AutoBugsnag.warn(
                message = "Invalid mediaId selection",
                context = "RadioAutoService.onPlayFromMediaId.invalidSelection",
                metadata = service.playbackLogMetadata(
                    reason = "play_from_media_id_invalid_selection",
                    commandSource = "android_auto",
                    extra = mapOf("mediaId" to mediaId)
                ),
                throttleKey = "play-from-mediaid-invalid:$mediaId"
            )
            return
        }
        val station = service.findStationById(selection.stationId)
        // This warning is throttled per station ID rather than per mediaId. Different media IDs
        // that point at the same missing station share one throttle.
        if (station == null) {
            AutoBugsnag.warn(
                message = "Station not found for mediaId",
                context = "RadioAutoService.onPlayFromMediaId.stationNotFound",
                metadata = service.playbackLogMetadata(
                    reason = "play_from_media_id_station_not_found",
                    commandSource = "android_auto",
                    extra = mapOf(
                        "mediaId" to mediaId,
                        "selectionStationId" to selection.stationId
                    )
                ),
                throttleKey = "play-from-mediaid-station-not-found:${selection.stationId}"
            )
            return
        }
        // Playback runs as a player task, not inline, and the parsed queue and category travel
        // with it.
        service.runPlayerTask(
            "onPlayFromMediaId.play",
            PlayStationSelectionAction(service, station, selection)
        )
    }
}
