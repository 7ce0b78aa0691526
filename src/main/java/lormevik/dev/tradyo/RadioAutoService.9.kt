package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat
import androidx.media.MediaBrowserServiceCompat
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

class RadioAutoService : MediaBrowserServiceCompat() {
    companion object {
        private const val MEDIA_ROOT = "devxradio_root"
        private const val MEDIA_FAVORITES = "devxradio_favorites"
        private const val MEDIA_RECENTS = "devxradio_recents"
        private const val MEDIA_CATEGORIES = "devxradio_categories"
        private const val MEDIA_NOW_PLAYING = "devxradio_now_playing"
        private const val MEDIA_STATIONS = "devxradio_stations"
        private const val MEDIA_CATEGORY_PREFIX = "devxradio_category_"
        private const val PLAYABLE_PREFIX = "playable|"
    }

    @Volatile
    internal var activeCategory: String? = null

    @Volatile
    private var currentPlaybackSessionId: String? = null

    @Volatile
    internal var nowPlaying: RadioStation? = null

    @Volatile
    internal var favorites: List<RadioStation> = emptyList()

    @Volatile
    internal var activeQueue: ActiveQueue = ActiveQueue.STATIONS

    @Volatile
    internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE

    internal fun List<RadioStation>.toMediaItems(contextId: String): List<MediaBrowserCompat.MediaItem> =
        map { station ->
            playableItem(
                contextId = contextId,
                station = station,
                subtitle = playbackStatusLabel(),
                isActive = isActiveStation(station)
            )
        }

    /**
     * This is false whenever nothing is playing, and it compares ids only.
     */
    internal fun isActiveStation(station: RadioStation): Boolean = nowPlaying?.id == station.id

    /**
     * Keep this format in step with parseMediaSelection. A '|' inside stationId would make the id
     * split at the wrong place.
     */
    private fun playableMediaId(contextId: String, stationId: String): String =
        "$PLAYABLE_PREFIX${contextId}|${stationId}"

    // Playable media ids have the form "playable|<contextId>|<stationId>".
    internal fun parseMediaSelection(mediaId: String): MediaSelection? {
        if (!mediaId.startsWith(PLAYABLE_PREFIX)) return null

        val payload = mediaId.removePrefix(PLAYABLE_PREFIX)
        val separatorIndex = payload.lastIndexOf('|')
        // lastIndexOf means the station id never contains '|' but the context id may. Index 0
        // rejects an empty context id, and the last index rejects an empty station id. For
        // example, "playable|devxradio_favorites|42" gives context "devxradio_favorites" and
        // station "42".
        if (separatorIndex <= 0 || separatorIndex >= payload.length - 1) return null

        val contextId = payload.substring(0, separatorIndex)
        val stationId = payload.substring(separatorIndex + 1)

        return when {
            contextId == MEDIA_FAVORITES -> MediaSelection(ActiveQueue.FAVORITES, stationId)
            contextId == MEDIA_RECENTS -> MediaSelection(ActiveQueue.RECENTS, stationId)
            // A pick from the now-playing node has no list of its own, so it keeps whatever queue
            // and category are active at parse time.
            contextId == MEDIA_NOW_PLAYING -> MediaSelection(activeQueue, stationId, activeCategory)
            contextId == MEDIA_STATIONS -> MediaSelection(ActiveQueue.STATIONS, stationId)
            // The exact ids are checked first. None of them starts with this prefix, since
            // "devxradio_categories" differs from it at "ies".
            contextId.startsWith(MEDIA_CATEGORY_PREFIX) -> {
                val category = findCategoryById(contextId)
                MediaSelection(ActiveQueue.CATEGORY, stationId, category)
            }
            else -> null
        }
    }

    internal fun notifyTreeChanged() {
        notifyChildrenChanged(MEDIA_ROOT)
        notifyChildrenChanged(MEDIA_FAVORITES)
        notifyChildrenChanged(MEDIA_RECENTS)
        notifyChildrenChanged(MEDIA_CATEGORIES)
        notifyChildrenChanged(MEDIA_STATIONS)
        // Only the active category's node is refreshed. Nothing is refreshed for a category when
        // none is active.
        activeCategory?.let { notifyChildrenChanged("$MEDIA_CATEGORY_PREFIX${categorySlug(it)}") }
    }

    internal fun emitFavoritesUpdated() {
        val eventTimestamp = System.currentTimeMillis()
        val payload = JSONObject()
            .put("type", "FAVORITES_UPDATED")
            .put("origin", "auto")
            .put("version", 1)
            .put("eventTimestamp", eventTimestamp)
            .put("syncId", createSyncId("auto", "FAVORITES_UPDATED", eventTimestamp))
            .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            .put("owner", playbackOwner.name.lowercase(Locale.getDefault()))
            .put("reason", "auto_favorites_updated")
            .put("favorites", JSONArray().apply {
                favorites.forEach { put(it.toJson()) }
            })

        MediaSyncModule.sendSyncEvent(payload.toString())
    }

    internal fun emitAutoSyncEvent(
        type: String,
        station: RadioStation?,
        isBuffering: Boolean,
        reasonOverride: String? = null
    ) {
        val eventTimestamp = System.currentTimeMillis()
        val payload = JSONObject()
            .put("type", type)
            .put("origin", "auto")
            .put("version", 1)
            .put("eventTimestamp", eventTimestamp)
            .put("syncId", createSyncId("auto", type, eventTimestamp))
            .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
            .put("owner", "auto")
            .put("reason", reasonOverride ?: autoSyncReason(type, isBuffering))
            .put("isBuffering", isBuffering)

        // Passing JSONObject.NULL keeps the "station" key in the payload when there is no station.
        if (station != null) {
            payload.put("station", station.toJson())
        } else {
            payload.put("station", JSONObject.NULL)
        }

        MediaSyncModule.sendSyncEvent(payload.toString())
    }

    private fun createPlaybackSessionId(owner: String): String =
        "$owner-${System.currentTimeMillis()}"

    /**
     * System.nanoTime() is appended so two events in the same millisecond, with the same type,
     * still differ.
     */
    private fun createSyncId(origin: String, type: String, eventTimestamp: Long): String =
        "$origin:$type:$eventTimestamp:${System.nanoTime()}"

    private fun autoSyncReason(type: String, isBuffering: Boolean): String = when {
        // The buffering case must come before plain "AUTO_PLAYING" or it would never match. Any
        // type not listed maps to "auto_state".
        type == "AUTO_PLAYING" && isBuffering -> "auto_buffering"
        type == "AUTO_PLAYING" -> "auto_playing"
        type == "AUTO_PAUSED" -> "auto_paused"
        type == "AUTO_STOPPED" -> "auto_stopped"
        else -> "auto_state"
    }

    enum class ActiveQueue {
        STATIONS,
        FAVORITES,
        RECENTS,
        CATEGORY
    }

    internal data class MediaSelection(
        val queue: ActiveQueue,
        val stationId: String,
        val category: String? = null
    )

    private data class PersistedPlayerState(
        val favorites: List<RadioStation>,
        val recentlyPlayed: List<RadioStation>,
        val currentStation: RadioStation?,
        val isPlaying: Boolean,
        val isBuffering: Boolean,
        val playbackStatus: String,
        val playbackSource: PlaybackOwner,
        val lastSyncEventAt: Long,
        val playbackSessionId: String?
    )

    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE
    }

    data class RadioStation(
        val id: String,
        val name: String,
        val streamUrl: String,
        val logoUrl: String?,
        val category: String
    ) {
        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("id", id)
            .put("name", name)
            .put("streamUrl", streamUrl)
            .put("logoUrl", logoUrl ?: "")
            .put("category", category)
    }
}
