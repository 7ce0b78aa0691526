/*
 * Runs a phone play request on the player side. A found station starts playback on the
 * all-stations queue, with the phone as owner and the given session id. A missing station is
 * logged, and the service then moves into an error state.
 */
package lormevik.dev.tradyo

import android.support.v4.media.session.PlaybackStateCompat

import lormevik.dev.tradyo.RadioAutoService.ActiveQueue
import lormevik.dev.tradyo.RadioAutoService.PlaybackOwner
import lormevik.dev.tradyo.RadioAutoService.RadioStation

internal class PhonePlayStationTask(
    private val station: RadioStation?,
    private val service: RadioAutoService,
    private val stationId: String,
    private val playbackSessionId: String?
) : () -> Unit {
    override fun invoke() {
        if (station == null) {
            AutoBugsnag.warn(
                message = "Phone PLAY_STATION station not found",
                context = "RadioAutoService.onStartCommand.playStationNotFound",
                metadata = service.playbackLogMetadata(
                    reason = "phone_play_station_not_found",
                    commandSource = "phone",
                    stationId = stationId
                ),
                throttleKey = "phone-play-station-not-found:$stationId"
            )
            // On failure, ownership still passes to the phone and the current station is cleared.
            // The reason and error message are recorded before the error state is set.
            service.playbackOwner = PlaybackOwner.PHONE
            service.nowPlaying = null
            service.lastInterruptionReason = "phone_play_station_not_found"
            service.lastPlaybackError = "Phone playback station not found"
            service.setState(PlaybackStateCompat.STATE_ERROR)
            // Runs after setState, so foreground handling sees STATE_ERROR.
            service.syncForegroundState()
            return
        }

        service.startPlayback(
            station = station,
            queue = ActiveQueue.STATIONS,
            category = null,
            owner = PlaybackOwner.PHONE,
            playbackSessionId = playbackSessionId
        )
    }
}
