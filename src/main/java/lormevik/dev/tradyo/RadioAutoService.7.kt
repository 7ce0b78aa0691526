package lormevik.dev.tradyo

import android.app.NotificationChannel
import android.app.NotificationManager
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.MimeTypes
import androidx.media3.exoplayer.ExoPlayer
import com.tencent.mmkv.MMKV
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

class RadioAutoService : MediaBrowserServiceCompat() {

    companion object {}

    enum class PlaybackOwner {
        AUTO,
        PHONE,
        NONE,
    }

    // --- Instance Fields ---
    @Volatile
    private var currentPlaybackSessionId: String? = null

    @Volatile
    internal var currentState: Int = 0

    @Volatile
    internal var lastInterruptionReason: String? = null

    @Volatile
    internal var nowPlaying: RadioStation? = null

    private lateinit var player: ExoPlayer

    @Volatile
    private var serviceDestroyed: Boolean = false

    @Volatile
    internal var shouldResumeAfterTransientLoss: Boolean = false

    /**
     * A single thread runs every read-modify-write of the player store, so a favorite toggle and a
     * recents update never interleave and overwrite each other's JSON.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val playerHandler = Handler(Looper.getMainLooper())

    @Volatile
    internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE

    /**
     * With no owner or no station, every focus change is ignored, including a gain.
     */
    internal fun handleAudioFocusChange(focusChange: Int) {
        // Ignore if we are not supposed to be playing
        if (playbackOwner == PlaybackOwner.NONE || nowPlaying == null) return
        
        when (focusChange) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                // A permanent loss clears the resume flag, so a later gain never restarts playback
                // by itself.
                shouldResumeAfterTransientLoss = false
                lastInterruptionReason = "audio_focus_loss"
                if (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING) {
                    player.pause()
                    setState(PlaybackStateCompat.STATE_PAUSED)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "audio_focus_loss")
                    }
                }
                AutoBugsnag.warn(
                    message = "Audio focus loss handled",
                    context = "RadioAutoService.handleAudioFocusChange.loss",
                    metadata = playbackLogMetadata(
                        reason = "audio_focus_loss",
                        commandSource = "system",
                    ),
                    onceKey = "audio-focus-loss",
                )
                // Focus is given up only on a permanent loss; transient and duck losses keep it
                // and wait for a gain.
                abandonAudioFocus()
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                // The flag is set only when playback was actually running, so a gain resumes just
                // what this loss interrupted.
                shouldResumeAfterTransientLoss = (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING)
                lastInterruptionReason = "audio_focus_loss_transient"
                if (shouldResumeAfterTransientLoss) {
                    player.pause()
                    setState(PlaybackStateCompat.STATE_PAUSED)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent(
                            "AUTO_PAUSED",
                            nowPlaying,
                            false,
                            "audio_focus_loss_transient",
                        )
                    }
                }
                AutoBugsnag.warn(
                    message = "Transient audio focus loss handled",
                    context = "RadioAutoService.handleAudioFocusChange.lossTransient",
                    metadata =
                        playbackLogMetadata(
                            reason = "audio_focus_loss_transient",
                            commandSource = "system",
                            extra =
                                mapOf(
                                    "shouldResumeAfterTransientLoss" to
                                        shouldResumeAfterTransientLoss,
                                ),
                        ),
                    onceKey = "audio-focus-loss-transient",
                )
            }
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                shouldResumeAfterTransientLoss = (currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING)
                lastInterruptionReason = "audio_focus_loss_transient_can_duck"
                // Ducking keeps playing at 20% volume instead of pausing, which is why Auto is
                // told the state is still playing.
                player.volume = 0.2f
                if (playbackOwner == PlaybackOwner.AUTO) {
                    emitAutoSyncEvent(
                        "AUTO_PLAYING",
                        nowPlaying,
                        false,
                        "audio_focus_loss_transient_can_duck",
                    )
                }
                AutoBugsnag.warn(
                    message = "Audio focus duck applied",
                    context = "RadioAutoService.handleAudioFocusChange.duck",
                    metadata =
                        playbackLogMetadata(
                            reason = "audio_focus_loss_transient_can_duck",
                            commandSource = "system",
                        ),
                    onceKey = "audio-focus-duck",
                )
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Volume is restored on every gain, whether or not the loss before it was a duck.
                player.volume = 1.0f
                // Resume also needs the state to still be PAUSED; if anything moved playback on
                // during the loss, the gain does not override it.
                val shouldResume = shouldResumeAfterTransientLoss && playbackOwner != PlaybackOwner.NONE && nowPlaying != null && currentState == PlaybackStateCompat.STATE_PAUSED
                shouldResumeAfterTransientLoss = false
                lastInterruptionReason = null
                if (shouldResume) {
                        player.play()
                        // After play() the state is set to BUFFERING, not PLAYING, since the
                        // stream has not produced audio yet.
                        setState(PlaybackStateCompat.STATE_BUFFERING)
                    syncForegroundState()
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent(
                            "AUTO_PLAYING",
                            nowPlaying,
                            true,
                            "audio_focus_gain_resume",
                        )
                    }
                } else {
                    if (playbackOwner == PlaybackOwner.AUTO) {
                        emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false, "audio_focus_gain")
                    }
                    AutoBugsnag.warn(
                        message = "Audio focus gain without resume",
                        context = "RadioAutoService.handleAudioFocusChange.gainNoResume",
                        metadata =
                            playbackLogMetadata(
                                reason = "audio_focus_gain_no_resume",
                                commandSource = "system",
                            ),
                        onceKey = "audio-focus-gain-no-resume",
                    )
                }
            }
        }
    }

    private fun parseStationArray(array: JSONArray?): List<RadioStation> {
        if (array == null) return emptyList()
        val result = mutableListOf<RadioStation>()
        // A bad entry is skipped without stopping the loop; parseStation also returns null for
        // entries it cannot read.
        for (i in 0 until array.length()) {
            try {
                val itemObj = array.getJSONObject(i)
                parseStation(itemObj)?.let { result.add(it) }
            } catch (_: Exception) {}
        }
        return result
    }

    // ✅ Favori kaydet/sil: kalıcı oynatıcı deposundaki favori listesini güncelle
    internal fun toggleFavoriteInMmkv(station: RadioStation) {
        ioExecutor.execute {
        try {
            val mmkv = MMKV.mmkvWithID("player-store")
            // When nothing is stored yet, this default gives the same shape the store uses, so the
            // lookups below succeed.
            val raw = mmkv.decodeString("devxradio-player") ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }
            val favs = state.optJSONArray("favorites") ?: JSONArray()

            // Mevcut favori var mı?
            var existingIndex = -1
            for (i in 0 until favs.length()) {
                // Favorites are matched by id only, so a stored entry with other changed fields
                // still counts as the same station.
                if (favs.optJSONObject(i)?.optString("id") == station.id) {
                    existingIndex = i
                    break
                }
            }

            val newFavs = JSONArray()
            if (existingIndex >= 0) {
                // Varsa kaldır
                for (i in 0 until favs.length()) {
                    if (i != existingIndex) newFavs.put(favs.get(i))
                }
            } else {
                // Yoksa ekle (en başa)
                newFavs.put(station.toJson())
                for (i in 0 until favs.length()) newFavs.put(favs.get(i))
            }

            // This put also attaches the array when "favorites" was missing from the stored state.
            state.put("favorites", newFavs)
            mmkv.encode("devxradio-player", root.toString())
            refreshPersistedState()

            // The store is refreshed on the IO thread and again on the player thread. The sync
            // event is sent only once the player exists.
            runPlayerTask("toggleFavoriteInMmkv.apply") {
                if (::player.isInitialized) {
                    refreshPersistedState()
                    emitAutoSyncEvent("AUTO_INITIALIZED", nowPlaying, false, "favorites_changed")
                    AutoBugsnag.info(
                        message = "Favorite toggled from Android Auto",
                        context = "RadioAutoService.toggleFavoriteInMmkv.applied",
                        metadata =
                            playbackLogMetadata(
                                reason = "favorite_toggled",
                                commandSource = "android_auto",
                            ),
                        onceKey = "auto-favorite-toggled",
                    )
                } else {
                    refreshPersistedState()
                }
            }
        } catch (e: Exception) {
            // An exception before encode leaves the stored JSON unchanged.
            AutoBugsnag.notify(e, "RadioAutoService.toggleFavoriteInMmkv", serviceSnapshot() + mapOf("stationId" to station.id, "stationName" to station.name))
        }
        }
    }

    // ✅ Son çalınan: istasyonu son çalınanlar listesinin başına taşı
    private fun promoteRecentInMmkv(station: RadioStation) {
        ioExecutor.execute {
        try {
            val mmkv = MMKV.mmkvWithID("player-store")
            val raw = mmkv.decodeString("devxradio-player") ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
            val root = JSONObject(raw)
            val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }
            val recents = state.optJSONArray("recentlyPlayed") ?: JSONArray()

            // If the station is already first, the store is neither rewritten nor refreshed.
            if (recents.optJSONObject(0)?.optString("id") == station.id) return@execute

            val newRecents = JSONArray()
            newRecents.put(station.toJson())

            var count = 1 // 1 because we already added the current station
            for (i in 0 until recents.length()) {
                val item = recents.optJSONObject(i) ?: continue
                if (item.optString("id") != station.id) {
                    newRecents.put(item)
                    count++
                }
                // This caps the list at 10. With 12 old entries that do not include the station,
                // the result is the station plus the first 9 old ones.
                if (count >= 10) break // keep at most 10 entries
            }

            state.put("recentlyPlayed", newRecents)
            mmkv.encode("devxradio-player", root.toString())
            refreshPersistedState()

            runPlayerTask("promoteRecentInMmkv.apply") {
                if (::player.isInitialized) {
                    refreshPersistedState()
                    emitAutoSyncEvent("AUTO_INITIALIZED", nowPlaying, false, "recents_changed")
                    AutoBugsnag.info(
                        message = "Recent playback promoted from Android Auto",
                        context = "RadioAutoService.promoteRecentInMmkv.applied",
                        metadata =
                            playbackLogMetadata(
                                reason = "recent_promoted",
                                commandSource = "android_auto",
                            ),
                        onceKey = "auto-recent-promoted",
                    )
                } else {
                    refreshPersistedState()
                }
            }
        } catch (e: Exception) {
            AutoBugsnag.notify(e, "RadioAutoService.promoteRecentInMmkv", serviceSnapshot() + mapOf("stationId" to station.id, "stationName" to station.name))
        }
        }
    }

    private fun parseStation(obj: JSONObject): RadioStation? {
        return try {
            val id = obj.getString("id")
            val name = obj.getString("name")
            // The camelCase key is read first, then the snake_case one. If both are missing,
            // getString throws and the station is dropped.
            val streamUrl = obj.optString("streamUrl").ifBlank {
                obj.getString("stream_url")
            }
            val logoUrl = obj.optString("logoUrl").ifBlank {
                // A blank logo under both keys becomes null rather than an empty string.
                obj.optString("logo_url").ifBlank { null }
            }
            // The default applies only when the key is absent; an empty category stays empty.
            val category = obj.optString("category", "Diğer")
            
            RadioStation(
                id = id,
                name = name,
                streamUrl = streamUrl,
                logoUrl = logoUrl,
                category = category
            )
        } catch (e: Exception) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.parseStation",
                mapOf("payload" to obj.toString().take(600)),
            )
            null
        }
    }
    
    private fun inferMimeType(streamUrl: String): String? {
        // Matching is case-insensitive and ignores the query string, so "…/live.M3U8?token=a" is
        // treated as HLS. Null means no rule matched.
        val url = streamUrl.lowercase(Locale.getDefault())
        val normalized = url.substringBefore("?")
        return when {
            normalized.endsWith(".m3u8") || normalized.contains("/hls/") || normalized.contains("chunks.m3u8") -> {
                MimeTypes.APPLICATION_M3U8
            }
            normalized.endsWith(".mpd") -> {
                MimeTypes.APPLICATION_MPD
            }
            else -> null
        }
    }
    
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "devxradio_auto_channel",
                "Radio Playback",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Radyo Türkiye: Canlı FM çalma durumu"
                setShowBadge(false)
            }
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }

    private fun playbackLogMetadata(
        reason: String,
        commandSource: String,
        syncId: String = "none",
        stationId: String? = null,
        extra: Map<String, Any> = emptyMap(),
    ): Map<String, Any> {
        val owner = playbackOwner.name.lowercase(Locale.getDefault())
        return mapOf<String, Any>(
            "surface" to "android_auto",
            "owner" to owner,
            "playbackSessionId" to (currentPlaybackSessionId ?: "none"),
            "syncId" to syncId,
            "stationId" to (stationId ?: nowPlaying?.id ?: "none"),
            "reason" to reason,
            "currentState" to playbackStatusLabel(),
            "commandSource" to commandSource,
        ) + extra
    }

    private fun sendEmptyBrowserResult(result: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>) {
        // The result may already have been sent or detached; failures are ignored
        runCatching { result.sendResult(emptyList()) }
    }

    private fun runAutoTask(
        context: String,
        emptyBrowserResult: MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>>? = null,
        block: () -> Unit,
    ) {
        // A pending browser result is still answered with an empty list after destroy, so the
        // browser client is not left without a reply.
        if (serviceDestroyed) {
            emptyBrowserResult?.let { sendEmptyBrowserResult(it) }
            return
        }
        try {
            block()
        } catch (e: Throwable) {
            AutoBugsnag.notify(
                e,
                "RadioAutoService.$context",
                playbackLogMetadata(
                    reason = "auto_task_failed",
                    commandSource = "android_auto",
                    extra = serviceSnapshot() + mapOf("taskContext" to context),
                ),
            )
            emptyBrowserResult?.let { sendEmptyBrowserResult(it) }
        }
    }

    // Runs the block on the player thread, directly if already on it
    internal fun runPlayerTask(context: String, block: () -> Unit) {
        // The destroyed check runs here at post time and again in runAutoTask when the block runs,
        // since destroy can happen in between.
        if (serviceDestroyed) return
        val runnable = Runnable { runAutoTask(context, block = block) }
        // On the main thread the block runs at once, so its effects are visible before this call
        // returns.
        if (Looper.myLooper() == playerHandler.looper) {
            runnable.run()
        } else {
            playerHandler.post(runnable)
        }
    }

}
