/*
 * Lists the stations of the category that matches the browse parent id. They are sorted by
 * lowercase name and sent as playable items under that parent.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

import java.util.Locale

internal class LoadCategoryAction(
    private val service: RadioAutoService,
    private val parentId: String,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : () -> Unit {
    override fun invoke() {
        service.ensureStationsLoaded()
        val category = service.findCategoryById(parentId)
        // An unknown id still answers the result, with an empty list.
        if (category == null) {
            result.sendResult(emptyList())
            return
        }
        // Both sides are trimmed so padded category names still match.
        val stations = service.stations
            .filter { it.category.trim() == category.trim() }
            .sortedBy { it.name.lowercase(Locale.getDefault()) }
        result.sendResult(service.toMediaItems(stations, parentId))
    }
}
