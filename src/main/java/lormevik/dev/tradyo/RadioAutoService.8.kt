package lormevik.dev.tradyo

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat as MediaNotificationCompat
import androidx.media3.exoplayer.ExoPlayer
import com.bugsnag.android.BreadcrumbType
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class RadioAutoService : MediaBrowserServiceCompat() {

    companion object {
        private const val TAG = "RadioAutoService"

        private const val CHANNEL_ID = "devxradio_auto_channel"
        private const val NOTIFICATION_ID = 9001
        private const val REQUEST_CODE_PLAY_PAUSE = 1
        private const val REQUEST_CODE_STOP = 2

        private const val CATEGORY_PREFIX = "devxradio_category_"
        const val ACTION_PLAY = "PLAY"
        const val ACTION_PAUSE = "PAUSE"
    }

    private lateinit var session: MediaSessionCompat
    private var player: ExoPlayer? = null

    @Volatile internal var stations: List<RadioStation> = emptyList()
    @Volatile internal var favorites: List<RadioStation> = emptyList()
    @Volatile internal var recents: List<RadioStation> = emptyList()

    @Volatile internal var activeQueue: ActiveQueue = ActiveQueue.STATIONS
    @Volatile internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE
    @Volatile internal var activeCategory: String? = null
    @Volatile private var currentPlaybackSessionId: String? = null
    @Volatile internal var lastInterruptionReason: String? = null
    @Volatile private var lastPhoneSyncEventAt: Long = 0L

    @Volatile private var hasAudioFocus: Boolean = false
    @Volatile internal var shouldResumeAfterTransientLoss: Boolean = false

    @Volatile internal var nowPlaying: RadioStation? = null

    @Volatile internal var currentState: Int = PlaybackStateCompat.STATE_NONE

    /**
     * Each field is read on its own, so the map is not a consistent single moment when other
     * threads are writing.
     */
    private fun serviceSnapshot(): Map<String, Any?> {
        return mapOf(
            "currentState" to currentState,
            "playbackOwner" to playbackOwner.name,
            "activeQueue" to activeQueue.name,
            "activeCategory" to activeCategory,
            "stationCount" to stations.size,
            "favoriteCount" to favorites.size,
            "recentCount" to recents.size,
            "nowPlayingId" to nowPlaying?.id,
            "nowPlayingName" to nowPlaying?.name,
            "lastPhoneSyncEventAt" to lastPhoneSyncEventAt,
            "playbackSessionId" to currentPlaybackSessionId,
            "hasAudioFocus" to hasAudioFocus,
            "shouldResumeAfterTransientLoss" to shouldResumeAfterTransientLoss,
            "lastInterruptionReason" to lastInterruptionReason,
            "sessionInitialized" to ::session.isInitialized,
            "playerInitialized" to (player != null)
        )
    }

    private fun buildNotification(): Notification {
        val station = nowPlaying

        val isPlaying =
            when (currentState) {
                PlaybackStateCompat.STATE_PLAYING, PlaybackStateCompat.STATE_BUFFERING -> true
                else -> false
            }

        // The request code and the action both follow isPlaying, so the one button sends PAUSE
        // while playing or buffering and PLAY in every other state, including STATE_NONE and
        // stopped.
        val actionPendingIntent =
            PendingIntent.getService(
                this,
                if (isPlaying) REQUEST_CODE_PLAY_PAUSE else REQUEST_CODE_STOP,
                Intent(this, RadioAutoService::class.java)
                    .setAction(if (isPlaying) ACTION_PAUSE else ACTION_PLAY),
                PendingIntent.FLAG_IMMUTABLE
            )

        val builder =
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(station?.name ?: "Radyo Türkiye: Canlı FM")
                .setContentText(
                    if (station != null) {
                        "${station.category} • ${playbackStatusLabel()}"
                    } else {
                        "Araç içi radyo deneyimi hazır"
                    }
                )
                .setSmallIcon(R.mipmap.ic_launcher)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(isPlaying)
                .addAction(
                    if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                    if (isPlaying) "Duraklat" else "Oynat",
                    actionPendingIntent
                )

        val mediaStyle =
            MediaNotificationCompat.MediaStyle()
                .setMediaSession(session.sessionToken)
                .setShowActionsInCompactView(0)

        builder.setStyle(mediaStyle)
        return builder.build()
    }

    private fun updateNotification() {
        // Reusing NOTIFICATION_ID replaces the previous notification instead of adding a new one.
        getSystemService(NotificationManager::class.java)
            .notify(NOTIFICATION_ID, buildNotification())
    }

    private fun fetchStationsFromApi(): List<RadioStation> {
        val startedAt = System.currentTimeMillis()
        AutoBugsnag.breadcrumb(
            "Android Auto station fetch started",
            mapOf("url" to "https://media-host.example/api/v1/stations"),
            BreadcrumbType.REQUEST
        )

        var connection: HttpURLConnection? = null
        // Every failure path returns an empty list instead of throwing, and the connection is
        // always released in finally.
        return try {
            connection =
                (URL("https://media-host.example/api/v1/stations").openConnection() as HttpURLConnection).apply {
                    // These limits apply separately to connecting and to reading, so a slow
                    // response can take longer than 8 seconds in total.
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "TunerApp-Auto/1.0 (Android)")
                }

            val responseCode = connection.responseCode
            val responseBody =
                if (responseCode !in 200..299) {
                    connection.errorStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                } else {
                    connection.inputStream?.bufferedReader()?.use { it.readText() }.orEmpty()
                }

            if (responseCode !in 200..299) {
                Log.w(TAG, "Station fetch failed with code=$responseCode bodyLength=${responseBody.length}")
                AutoBugsnag.notify(
                    "Android Auto station fetch failed",
                    "RadioAutoService.fetchStationsFromApi",
                    mapOf(
                        "responseCode" to responseCode,
                        "bodyLength" to responseBody.length,
                        "durationMs" to (System.currentTimeMillis() - startedAt)
                    )
                )
                return emptyList()
            }

            if (responseBody.isBlank()) {
                Log.w(TAG, "Station fetch returned an empty body")
                AutoBugsnag.notify(
                    "Android Auto station fetch returned empty body",
                    "RadioAutoService.fetchStationsFromApi",
                    mapOf(
                        "responseCode" to responseCode,
                        "durationMs" to (System.currentTimeMillis() - startedAt)
                    )
                )
                return emptyList()
            }

            // If the body is not an object or has no "data" array, this throws, and the outer
            // catch returns an empty list.
            val dataArray = JSONObject(responseBody).getJSONArray("data")
            val list = mutableListOf<RadioStation>()
            // A station that fails to parse is reported and skipped
            for (i in 0 until dataArray.length()) {
                try {
                    list.add(parseStation(dataArray.getJSONObject(i)))
                } catch (e: Exception) {
                    AutoBugsnag.notify(
                        e,
                        "RadioAutoService.fetchStationsFromApi.parseItem",
                        mapOf(
                            "index" to i,
                            "responseCode" to responseCode
                        )
                    )
                }
            }

            AutoBugsnag.breadcrumb(
                "Android Auto station fetch completed",
                mapOf(
                    "responseCode" to responseCode,
                    "count" to list.size,
                    "durationMs" to (System.currentTimeMillis() - startedAt)
                ),
                BreadcrumbType.REQUEST
            )
            list
        } catch (e: Exception) {
            Log.w(TAG, "Station fetch failed: ${e.message}")
            AutoBugsnag.notify(
                e,
                "RadioAutoService.fetchStationsFromApi",
                mapOf("durationMs" to (System.currentTimeMillis() - startedAt))
            )
            emptyList()
        } finally {
            connection?.disconnect()
        }
    }

    internal fun ensureStationsLoaded() {
        // A failed fetch leaves the list empty, so the next call tries again. Two callers that
        // both see an empty list can both fetch, and the last write wins.
        if (stations.isEmpty()) {
            stations = fetchStationsFromApi()
            if (stations.isEmpty()) {
                AutoBugsnag.notify(
                    "Android Auto station list is empty",
                    "RadioAutoService.ensureStationsLoaded",
                    serviceSnapshot()
                )
            }
        }
    }

    /**
     * Favorites are searched first, then recents, then stations, so when the same id appears in
     * more than one list, the favorite entry is returned.
     */
    internal fun findStationById(id: String): RadioStation? =
        favorites.firstOrNull { it.id == id }
            ?: recents.firstOrNull { it.id == id }
            ?: stations.firstOrNull { it.id == id }

    internal fun categorySummary(): String {
        // Blank categories are not counted. For example, the categories "Pop", "Pop", "" and
        // "Haber" give "2 kategori".
        val count = stations.map { it.category }.filter { it.isNotBlank() }.distinct().size
        return if (count == 0) "Kategori yok" else "$count kategori"
    }

    internal fun findCategoryById(parentId: String): String? {
        // A parentId without the prefix is compared as it is. The bare prefix leaves an empty
        // slug, which matches a blank category. If two categories share a slug, the first one in
        // station order wins.
        val slug = parentId.removePrefix(CATEGORY_PREFIX)
        return stations.map { it.category }.distinct().firstOrNull { categorySlug(it) == slug }
    }

    // Maps Turkish letters to ASCII and joins the remaining words with dashes
    internal fun categorySlug(category: String): String =
        category
            .lowercase(Locale.getDefault())
            .replace("ı", "i")
            .replace("î", "i")
            .replace("ü", "u")
            .replace("ö", "o")
            .replace("ç", "c")
            .replace("ş", "s")
            .replace("ğ", "g")
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')

    internal fun browsableItem(id: String, title: String, subtitle: String): MediaBrowserCompat.MediaItem {
        val description =
            MediaDescriptionCompat.Builder()
                .setMediaId(id)
                .setTitle(title)
                .setSubtitle(subtitle)
                .build()
        return MediaBrowserCompat.MediaItem(description, MediaBrowserCompat.MediaItem.FLAG_BROWSABLE)
    }

    internal fun playableItem(
        contextId: String,
        station: RadioStation,
        subtitle: String,
        isActive: Boolean
    ): MediaBrowserCompat.MediaItem {
        val builder =
            MediaDescriptionCompat.Builder()
                .setMediaId(playableMediaId(contextId, station.id))
                .setTitle(station.name)
                .setSubtitle(if (isActive) subtitle else station.category)

        station.logoUrl?.let { builder.setIconUri(Uri.parse(it)) }

        return MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
    }

}
