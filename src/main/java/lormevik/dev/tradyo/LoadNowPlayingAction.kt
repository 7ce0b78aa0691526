/*
 * Builds the root browse menu: an optional now-playing entry, then favorites, recents, categories
 * and all stations as browsable items with count or summary subtitles. Persisted state and the
 * station list are loaded first, so every count comes from current data.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

internal class LoadNowPlayingAction(
    private val service: RadioAutoService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        service.ensureStationsLoaded()
        val items = mutableListOf<MediaBrowserCompat.MediaItem>()
        // Added only when a station is set. Its subtitle is the playback status label, and the
        // last argument is isActiveStation for that station.
        service.nowPlaying?.let {
            items.add(
                service.playableItem(
                    "devxradio_now_playing",
                    it,
                    service.playbackStatusLabel(),
                    service.isActiveStation(it)
                )
            )
        }
        // An empty favorites or recents list gets a placeholder subtitle instead of a count of 0.
        items.add(
            service.browsableItem(
                "devxradio_favorites",
                "Favoriler",
                if (service.favorites.isEmpty()) "Henüz favori yok" else "${service.favorites.size} istasyon"
            )
        )
        items.add(
            service.browsableItem(
                "devxradio_recents",
                "Son Dinlenenler",
                if (service.recents.isEmpty()) "Henüz geçmiş yok" else "${service.recents.size} istasyon"
            )
        )
        items.add(service.browsableItem("devxradio_categories", "Kategoriler", service.categorySummary()))
        items.add(
            service.browsableItem(
                "devxradio_stations",
                "Tüm Radyolar",
                "${service.stations.size} istasyon"
            )
        )
        result.sendResult(items)
    }
}
