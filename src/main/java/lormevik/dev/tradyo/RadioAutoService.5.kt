package lormevik.dev.tradyo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale

class RadioAutoService : MediaBrowserServiceCompat() {

    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE,
    }

    enum class ActiveQueue {
        STATIONS,
        FAVORITES,
        RECENTS,
        CATEGORY,
    }

    companion object {

    }

    private lateinit var session: MediaSessionCompat
    private lateinit var player: ExoPlayer

    @Volatile
    internal var stations: List<RadioStation> = emptyList()

    @Volatile
    internal var favorites: List<RadioStation> = emptyList()

    @Volatile
    internal var recents: List<RadioStation> = emptyList()

    @Volatile
    internal var activeQueue: ActiveQueue = ActiveQueue.STATIONS

    @Volatile
    internal var activeCategory: String? = null

    @Volatile
    internal var nowPlaying: RadioStation? = null

    @Volatile
    private var currentPlaybackSessionId: String? = null

    @Volatile
    internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE

    @Volatile
    internal var currentState: Int = PlaybackStateCompat.STATE_NONE

    @Volatile
    internal var lastInterruptionReason: String? = null

    @Volatile
    internal var lastPlaybackError: String? = null

    @Volatile
    internal var shouldResumeAfterTransientLoss: Boolean = false

    internal fun startPlayback(
        station: RadioStation,
        queue: ActiveQueue,
        category: String?,
        owner: PlaybackOwner,
        playbackSessionId: String? = null,
    ) {
        AutoBugsnag.breadcrumb(
            "Android Auto start playback",
            mapOf(
                "stationId" to station.id,
                "stationName" to station.name,
                "queue" to queue.name,
                "category" to category,
            ),
        )
        AutoBugsnag.addMetadata(
            mapOf(
                "lastStationId" to station.id,
                "lastStationName" to station.name,
                "lastStationCategory" to station.category,
                "lastQueue" to queue.name,
                "streamHost" to runCatching { Uri.parse(station.streamUrl).host }.getOrNull(),
            ),
        )

        val streamUri = runCatching { Uri.parse(station.streamUrl) }.getOrNull()
        val streamScheme = streamUri?.scheme?.lowercase(Locale.getDefault())
        // The URL is checked before audio focus is requested and before any queue or station
        // fields change. On rejection, nowPlaying and activeQueue keep their previous values and
        // only the owner and error fields move. The scheme is compared in lower case, so "HTTP"
        // passes.
        if (station.streamUrl.isBlank() || streamUri == null || streamScheme !in setOf("http", "https")) {
            AutoBugsnag.notify(
                "Invalid stream URL for Android Auto playback",
                "RadioAutoService.startPlayback",
                playbackLogMetadata(
                    event = "invalid_stream_url",
                    owner = if (owner == PlaybackOwner.AUTO) "android_auto" else "phone",
                    stationId = station.id,
                    extras = serviceSnapshot() + mapOf("streamUrl" to station.streamUrl),
                ),
            )
            playbackOwner = owner
            shouldResumeAfterTransientLoss = false
            lastInterruptionReason = "invalid_stream_url"
            lastPlaybackError = "Invalid stream URL"
            setState(PlaybackStateCompat.STATE_ERROR)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "invalid_stream_url")
            }
            return
        }

        // On a focus failure nothing is loaded, and the state is PAUSED rather than ERROR.
        if (!requestAudioFocus()) {
            AutoBugsnag.notify(
                "Android Auto playback blocked by audio focus",
                "RadioAutoService.startPlayback",
                playbackLogMetadata(
                    event = "audio_focus_request_failed",
                    owner = if (owner == PlaybackOwner.AUTO) "android_auto" else "phone",
                    stationId = station.id,
                    extras = serviceSnapshot(),
                ),
            )
            playbackOwner = owner
            shouldResumeAfterTransientLoss = false
            lastInterruptionReason = "audio_focus_request_failed"
            lastPlaybackError = "Audio focus request failed"
            setState(PlaybackStateCompat.STATE_PAUSED)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "audio_focus_request_failed")
            }
            return
        }

        activeQueue = queue
        activeCategory = category
        nowPlaying = station
        playbackOwner = owner
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        // A caller-supplied id is kept. Otherwise a new one is made with an "auto" or "phone"
        // prefix.
        currentPlaybackSessionId = playbackSessionId
            ?: createPlaybackSessionId(if (owner == PlaybackOwner.AUTO) "auto" else "phone")
        // Metadata, the BUFFERING state and the foreground notification are set up before the
        // stream is prepared. resumePlayback reuses notification id 9001, so it replaces this
        // notification.
        session.setMetadata(buildMetadata(station))
        setState(PlaybackStateCompat.STATE_BUFFERING)
        startForeground(9001, buildNotification())

        player.setMediaItem(
            MediaItem.Builder()
                .setMediaId(station.id)
                .setUri(streamUri)
                .setMimeType(inferMimeType(station.streamUrl))
                .build(),
        )
        player.prepare()
        player.play()

        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PLAYING", station, true)
        }
    }

    internal fun resumePlayback(owner: PlaybackOwner, reason: String?) {
        val station = nowPlaying ?: return
        // An idle or ended player has no prepared stream, so playback restarts through
        // startPlayback. No session id is passed there, so a new one is created.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) {
            startPlayback(
                station = station,
                queue = activeQueue,
                category = activeCategory,
                owner = owner,
            )
            return
        }
        // Interruption fields are cleared before the focus request so that a failure records only
        // the focus reason.
        playbackOwner = owner
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        if (!requestAudioFocus()) {
            lastInterruptionReason = "audio_focus_request_failed"
            lastPlaybackError = "Audio focus request failed"
            setState(PlaybackStateCompat.STATE_PAUSED)
            syncForegroundState()
            if (owner == PlaybackOwner.AUTO) {
                emitAutoSyncEvent("AUTO_PAUSED", station, false, "audio_focus_request_failed")
            }
            return
        }
        player.play()
        setState(PlaybackStateCompat.STATE_PLAYING)
        startForeground(9001, buildNotification())
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PLAYING", station, false, reason)
        }
    }

    internal fun pausePlayback(owner: PlaybackOwner, reason: String?) {
        player.pause()
        // With no station loaded, a pause leaves no owner.
        playbackOwner = if (nowPlaying != null) owner else PlaybackOwner.NONE
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        setState(PlaybackStateCompat.STATE_PAUSED)
        syncForegroundState()
        abandonAudioFocus()
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, reason)
        }
    }

    internal fun stopPlayback(owner: PlaybackOwner, reason: String?) {
        player.stop()
        playbackOwner = PlaybackOwner.NONE
        shouldResumeAfterTransientLoss = false
        lastInterruptionReason = null
        lastPlaybackError = null
        // The station is captured before nowPlaying is cleared so the stop event can still name
        // it.
        val stoppedStation = nowPlaying
        nowPlaying = null
        setState(PlaybackStateCompat.STATE_STOPPED)
        stopForegroundCompat(remove = true)
        abandonAudioFocus()
        stopSelf()
        if (owner == PlaybackOwner.AUTO) {
            emitAutoSyncEvent("AUTO_STOPPED", stoppedStation, false, reason)
        }
    }

    internal fun skipBy(delta: Int, owner: PlaybackOwner) {
        val current = nowPlaying
        val queue = favorites
        if (queue.isEmpty()) {
            AutoBugsnag.breadcrumb(
                "Android Auto skip ignored: no favorites",
                serviceSnapshot(),
            )
            return
        }
        // The skip queue is always favorites, whatever activeQueue is. indexOfFirst gives -1 when
        // nothing is playing or the current station is not a favorite, which sends playback to the
        // first favorite.
        val index = queue.indexOfFirst { it.id == current?.id }
        // Wrap around the favorites list in both directions; start at the first one if nothing matches.
        val nextIndex = if (index >= 0) {
            ((index + delta) % queue.size + queue.size) % queue.size
        } else {
            0
        }
        startPlayback(queue[nextIndex], ActiveQueue.FAVORITES, null, owner)
    }

    internal fun stationsForAll(): List<RadioStation> {
        val favoriteIds = favorites.map { it.id }.toSet()
        val recentIds = recents.map { it.id }.toSet()
        // Recents come first, minus any that are favorites. The remaining stations follow, sorted
        // by name, minus any recent. A favorite that is also recent therefore appears in the
        // sorted part rather than the recents part.
        return recents.filter { it.id !in favoriteIds } +
            stations.filter { it.id !in recentIds }.sortedBy { it.name }
    }

    internal fun playbackStatusLabel(): String =
        when (currentState) {
            PlaybackStateCompat.STATE_PLAYING -> "Çalıyor"
            PlaybackStateCompat.STATE_PAUSED -> "Duraklatıldı"
            PlaybackStateCompat.STATE_BUFFERING -> "Bağlanıyor"
            else -> "Hazır"
        }

    private fun buildMetadata(station: RadioStation): MediaMetadataCompat =
        MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, station.id)
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name)
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, station.category)
            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Radyo Türkiye: Canlı FM")
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, -1L)
            .apply {
                // A logo URL takes priority; the generated bitmap is used only when none is set.
                if (!station.logoUrl.isNullOrBlank()) {
                    putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, station.logoUrl)
                } else {
                    putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, createArtworkBitmap(station))
                }
            }
            .build()

    private fun createArtworkBitmap(station: RadioStation): Bitmap {
        val width = 400
        val height = 400
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val gradientColors = categoryGradient(station.category)
        val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint.shader = LinearGradient(
            0f,
            0f,
            width.toFloat(),
            height.toFloat(),
            gradientColors.first,
            gradientColors.second,
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), backgroundPaint)

        val overlay = Paint()
        // This translucent dark layer (alpha 90 of 255) mutes the gradient so the white text stays
        // readable.
        overlay.color = Color.argb(90, 6, 10, 18)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), overlay)

        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        titlePaint.color = Color.WHITE
        titlePaint.textAlign = Paint.Align.CENTER
        titlePaint.typeface = Typeface.DEFAULT_BOLD

        val lines = splitArtworkName(station.name)
        // Two-line names use 54px text with baselines 175 and 239 (175 + 64). A single line uses
        // 72px at 220. The category line sits at 356 (400 − 44).
        titlePaint.textSize = if (lines.size > 1) 54f else 72f
        val baseline = if (lines.size > 1) 175f else 220f
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, width / 2f, baseline + index * 64f, titlePaint)
        }

        titlePaint.textSize = 30f
        titlePaint.typeface = Typeface.DEFAULT_BOLD
        titlePaint.alpha = 230
        canvas.drawText(station.category.uppercase(Locale.getDefault()), width / 2f, height - 44f, titlePaint)
        return bitmap
    }

    private fun splitArtworkName(name: String): List<String> {
        val clean = name.trim()
        if (clean.length <= 14) return listOf(clean)
        // Names longer than 14 characters break at the last space at or before the midpoint. With
        // no such space, or one at index 0, they break at the midpoint itself. "Classic Jazz
        // Radio" (18 chars, midpoint 9) splits at 7 into "Classic" and "Jazz Radio".
        val splitAt = clean.lastIndexOf(' ', clean.length / 2).takeIf { it > 0 } ?: (clean.length / 2)
        return listOf(clean.substring(0, splitAt).trim(), clean.substring(splitAt).trim())
    }

    private fun categoryGradient(category: String): Pair<Int, Int> =
        when {
            category.contains("pop", ignoreCase = true) -> Color.parseColor("#A61E4D") to Color.parseColor("#F97316")
            category.contains("rock", ignoreCase = true) -> Color.parseColor("#7F1D1D") to Color.parseColor("#EA580C")
            category.contains("jazz", ignoreCase = true) -> Color.parseColor("#1E3A8A") to Color.parseColor("#0EA5E9")
            category.contains("haber", ignoreCase = true) || category.contains("news", ignoreCase = true) -> Color.parseColor("#1F2937") to Color.parseColor("#475569")
            category.contains("klasik", ignoreCase = true) || category.contains("classic", ignoreCase = true) -> Color.parseColor("#713F12") to Color.parseColor("#F59E0B")
            category.contains("arabesk", ignoreCase = true) -> Color.parseColor("#581C87") to Color.parseColor("#BE185D")
            category.contains("dance", ignoreCase = true) || category.contains("electro", ignoreCase = true) -> Color.parseColor("#164E63") to Color.parseColor("#06B6D4")
            else -> Color.parseColor("#0F172A") to Color.parseColor("#1D4ED8")
        }

    private fun supportedActionsForCurrentState(): Long {
        var actions = PlaybackStateCompat.ACTION_PLAY or
            PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
        // Pause and stop are advertised only while a station is loaded. Play and play-from-id are
        // always offered.
        if (nowPlaying != null) {
            actions = actions or
                PlaybackStateCompat.ACTION_PAUSE or
                PlaybackStateCompat.ACTION_STOP
        }
        // Skip is offered only when favorites exist, since skipBy walks that list and does nothing
        // on an empty one.
        if (favorites.isNotEmpty()) {
            actions = actions or
                PlaybackStateCompat.ACTION_SKIP_TO_NEXT or
                PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
        }
        return actions
    }

}
