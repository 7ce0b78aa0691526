/*
 * Ensures stations are loaded and persisted state is refreshed, then sends stationsForAll as media
 * items under the all-stations node.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

internal class LoadStationsAction(
    private val service: RadioAutoService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : () -> Unit {
    override fun invoke() {
        service.ensureStationsLoaded()
        service.refreshPersistedState()
        result.sendResult(service.toMediaItems(service.stationsForAll(), "devxradio_stations"))
    }
}
