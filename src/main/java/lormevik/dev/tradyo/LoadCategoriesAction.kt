/*
 * Builds the category browse list from category names that are trimmed, non-blank, deduplicated
 * and sorted. Each becomes a browsable item showing its station count, and the list is sent to the
 * waiting result.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

internal class LoadCategoriesAction(
    private val service: RadioAutoService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : () -> Unit {
    override fun invoke() {
        service.ensureStationsLoaded()
        val categories = service.stations
            .map { it.category.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .sorted()
        val items = categories.map { category ->
            val count = service.stations.count { station -> station.category.trim() == category }
            service.browsableItem(
                "devxradio_category_${service.categorySlug(category)}",
                category,
                "$count istasyon"
            )
        }
        result.sendResult(items)
    }
}
