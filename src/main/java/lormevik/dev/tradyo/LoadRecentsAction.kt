/*
 * Reloads persisted state first so the list is current, then sends the recents as media items
 * under the recents node.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat

import androidx.media.MediaBrowserServiceCompat

internal class LoadRecentsAction(
    private val service: RadioAutoService,
    private val result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>
) : () -> Unit {
    override fun invoke() {
        service.refreshPersistedState()
        result.sendResult(service.toMediaItems(service.recents, "devxradio_recents"))
    }
}
