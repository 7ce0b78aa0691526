package lormevik.dev.tradyo

import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.bugsnag.android.BreadcrumbType
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class RadioAutoService : MediaBrowserServiceCompat() {

    companion object {
        const val ROOT_ID             = "devxradio_root"
        const val FAVORITES_ID        = "devxradio_favorites"
        const val RECENTS_ID          = "devxradio_recents"
        const val CATEGORIES_ID       = "devxradio_categories"
        const val STATIONS_ID         = "devxradio_stations"
    }

    enum class ActiveQueue { STATIONS, FAVORITES, RECENTS, CATEGORY }
    enum class PlaybackOwner { AUTO, PHONE, NONE }

    /**
     * Single thread: tasks run in submission order. A refresh queued by onGetRoot therefore
     * finishes before any later onLoadChildren task reads the lists.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    private lateinit var player:  ExoPlayer
    private lateinit var session: MediaSessionCompat

    @Volatile internal var nowPlaying: RadioStation? = null

    @Volatile internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE

    @Volatile private var currentPlaybackSessionId: String? = null

    @Volatile internal var lastInterruptionReason: String? = null

    @Volatile internal var shouldResumeAfterTransientLoss: Boolean = false

    // Son işlenen telefon eventinin zaman damgası (stale event filtresi)
    @Volatile private var lastPhoneSyncEventAt: Long = 0L

    @Volatile private var serviceDestroyed: Boolean = false

    // Tekrar işlenmemesi için son görülen sync id'leri (en fazla 120)
    @Volatile private var processedPhoneSyncIds: LinkedHashSet<String> = LinkedHashSet()

    fun onPhoneSyncEvent(eventJson: String) {
        try {
            // Events that arrive before the player and session are set up, or after the service is
            // destroyed, are dropped without touching any state.
            if (serviceDestroyed || !::player.isInitialized || !::session.isInitialized) return
            val event = JSONObject(eventJson)
            if (event.optString("origin") != "phone") return  // Telefon dışı kaynaklı eventleri atla

            AutoBugsnag.breadcrumb("Phone sync event received", mapOf(
                "type" to event.optString("type"),
                "eventTimestamp" to event.optLong("eventTimestamp", 0L),
            ))

            // The set is copied, extended and then assigned, never changed in place. Readers of
            // the volatile field therefore always see a whole set.
            val syncId = event.optString("syncId").takeIf { it.isNotBlank() }
            if (syncId != null) {
                // The duplicate check runs before the stale check. An id is remembered even when
                // the event is later dropped as stale, lacks a station or throws, so resending the
                // same syncId has no effect.
                if (processedPhoneSyncIds.contains(syncId)) return
                val newSet = LinkedHashSet(processedPhoneSyncIds).apply {
                    add(syncId)
                    // LinkedHashSet keeps insertion order, so the first element is the oldest id.
                    // Adding a 121st id removes one entry and keeps the newest 120.
                    while (size > 120) {
                        val first = firstOrNull() ?: break
                        remove(first)
                    }
                }
                processedPhoneSyncIds = newSet
            }

            val eventTimestamp = event.optLong("eventTimestamp", 0L)
            // A missing or zero timestamp is never treated as stale. An equal timestamp counts as
            // stale: with the last value at 1000, an event stamped 1000 is dropped and one stamped
            // 1001 is accepted.
            if (eventTimestamp > 0L && eventTimestamp <= lastPhoneSyncEventAt) {
                AutoBugsnag.warn(
                    "Stale phone sync event dropped",
                    "RadioAutoService.onPhoneSyncEvent.stale",
                    playbackLogMetadata(
                        event = "phone_sync_stale",
                        owner = "sync_bridge",
                        syncId = syncId ?: "none",
                        extra = serviceSnapshot() + mapOf(
                            "incomingEventTimestamp" to eventTimestamp,
                            "lastPhoneSyncEventAt" to lastPhoneSyncEventAt,
                            "eventType" to event.optString("type")
                        )
                    ),
                    "phone-sync-stale:${event.optString("type")}"
                )
                return
            }
            // Every accepted event stores its stamp here, including zero. After a zero is stored,
            // any later positive stamp is accepted.
            lastPhoneSyncEventAt = eventTimestamp

            val phoneSessionId = event.optString("playbackSessionId").takeIf { it.isNotBlank() }

            when (event.optString("type")) {

                "PHONE_PLAYING" -> {
                    val stationJson = event.optJSONObject("station")
                    val station = stationJson?.let { parseStation(it) }
                    // Returns before the local player is touched, so a PLAYING event without a
                    // parsable station leaves playback unchanged.
                    if (station == null) {
                        AutoBugsnag.warn(
                            "Phone sync PLAYING ignored: station is missing",
                            "RadioAutoService.onPhoneSyncEvent.playingMissingStation",
                            playbackLogMetadata(
                                event = "phone_sync_playing_missing_station",
                                owner = "sync_bridge",
                                syncId = syncId ?: "none",
                                extra = serviceSnapshot()
                            ),
                            "phone-sync-playing-missing-station"
                        )
                        return
                    }
                    val isBuffering = event.optBoolean("isBuffering", false)
                    // The phone now plays, so local playback is halted and audio focus is released
                    // further down. The session then mirrors the phone's state without producing
                    // sound here.
                    player.pause()
                    player.stop()
                    refreshPersistedState()
                    nowPlaying = station
                    playbackOwner = PlaybackOwner.PHONE
                    currentPlaybackSessionId = phoneSessionId
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    session.setMetadata(buildMetadata(station))
                    applyExternalState(
                        if (isBuffering) PlaybackStateCompat.STATE_BUFFERING else PlaybackStateCompat.STATE_PLAYING
                    )
                }

                "PHONE_PAUSED" -> {
                    val stationJson = event.optJSONObject("station")
                    // Falls back to the current station when the event has none. If both are null,
                    // the metadata is left as it was.
                    val station = stationJson?.let { parseStation(it) } ?: nowPlaying
                    player.pause()
                    if (station != null) {
                        nowPlaying = station
                        session.setMetadata(buildMetadata(station))
                    }
                    playbackOwner = PlaybackOwner.PHONE
                    // Keeps the previous session id when the event does not carry one.
                    currentPlaybackSessionId = phoneSessionId ?: currentPlaybackSessionId
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    applyExternalState(PlaybackStateCompat.STATE_PAUSED)
                }

                "PHONE_STOPPED" -> {
                    // STOPPED clears the owner, the session id and the station, so the next event
                    // starts from an empty state.
                    player.pause()
                    player.stop()
                    playbackOwner = PlaybackOwner.NONE
                    currentPlaybackSessionId = null
                    nowPlaying = null
                    shouldResumeAfterTransientLoss = false
                    lastInterruptionReason = null
                    abandonAudioFocus()
                    applyExternalState(PlaybackStateCompat.STATE_STOPPED)
                }
            }
        } catch (e: Exception) {
            // Only the length of the payload is reported, not its content.
            AutoBugsnag.notify(
                e,
                "RadioAutoService.onPhoneSyncEvent",
                playbackLogMetadata(
                    event = "phone_sync_event_failed",
                    owner = "sync_bridge",
                    extra = serviceSnapshot() + mapOf("eventLength" to eventJson.length)
                )
            )
        }
    }

    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot {
        Log.i("RadioAutoService", "onGetRoot host=$clientPackageName uid=$clientUid hints=${rootHints?.keySet()?.joinToString()}")
        AutoBugsnag.breadcrumb("Android Auto root requested", mapOf(
            "host" to clientPackageName,
            "uid" to clientUid,
            "hints" to rootHints?.keySet()?.joinToString(),
        ), BreadcrumbType.NAVIGATION)
        // Yükleme arka planda yapılır, root beklemeden döner.
        ioExecutor.execute {
            // Prewarms the station lists after the root is returned, so the first browse request
            // finds them loaded.
            runAutoTask("onGetRoot:$clientPackageName") {
                refreshPersistedState()
                clearNonAutoTrackedStateInMmkv(activePlaybackOwner(), currentPlaybackSessionId)
                Log.i("RadioAutoService", "prewarm root completed stations=${allStations.size} cats=${categories.size}")
                AutoBugsnag.breadcrumb("Android Auto root warmed", mapOf(
                    "stations" to allStations.size,
                    "favorites" to favorites.size,
                    "recents" to recents.size,
                    "categories" to categories.size,
                ), BreadcrumbType.NAVIGATION)
            }
        }
        // Root node'u anında dön.
        return BrowserRoot(ROOT_ID, null)
    }

    override fun onLoadChildren(parentId: String, result: Result<List<MediaItem>>) {
        AutoBugsnag.breadcrumb("Android Auto load children", mapOf("parentId" to parentId), BreadcrumbType.NAVIGATION)
        when (parentId) {
            ROOT_ID -> {
                // detach() lets sendResult be called later from the executor thread. Each detached
                // result must receive exactly one sendResult.
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result) {
                        val root = listOf(
                            MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId(FAVORITES_ID).setTitle("Favorites")
                                .setSubtitle("${favorites.size} stations")
                                .setIconUri(Uri.parse(LOGO_URI)).build(), MediaItem.FLAG_BROWSABLE),
                            MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId(RECENTS_ID).setTitle("Recents")
                                .setSubtitle("${recents.size} stations")
                                .setIconUri(Uri.parse(LOGO_URI)).build(), MediaItem.FLAG_BROWSABLE),
                            MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId(CATEGORIES_ID).setTitle("Categories")
                                .setSubtitle("${categories.size} groups")
                                .setIconUri(Uri.parse(LOGO_URI)).build(), MediaItem.FLAG_BROWSABLE),
                            MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId(STATIONS_ID).setTitle("All Stations")
                                .setSubtitle("${allStations.size} stations")
                                .setIconUri(Uri.parse(LOGO_URI)).build(), MediaItem.FLAG_BROWSABLE),
                        )
                        Log.i("RadioAutoService", "sending root fastChildren=${root.size}")
                        result.sendResult(root)
                    }
                }
            }
            FAVORITES_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result) {
                        result.sendResult(favorites.map { it.toMediaItem() })
                    }
                }
            }
            RECENTS_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result) {
                        result.sendResult(recents.map { it.toMediaItem() })
                    }
                }
            }
            CATEGORIES_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result) {
                        result.sendResult(categories.map {
                            MediaItem(MediaDescriptionCompat.Builder()
                                .setMediaId("devxradio_category_$it").setTitle(it)
                                .setSubtitle(LOGO_URI)
                                .setIconUri(Uri.parse(LOGO_URI)).build(), MediaItem.FLAG_BROWSABLE)
                        })
                    }
                }
            }
            STATIONS_ID -> {
                result.detach()
                ioExecutor.execute {
                    runAutoTask("onLoadChildren:$parentId", result) {
                        result.sendResult(allStations.map { it.toMediaItem() })
                    }
                }
            }
            else -> {
                if (parentId.startsWith("devxradio_category_")) {
                    result.detach()
                    ioExecutor.execute {
                        runAutoTask("onLoadChildren:$parentId", result) {
                            // "devxradio_category_Pop" becomes "Pop". An unknown category yields
                            // an empty list rather than an error.
                            val cat = parentId.removePrefix("devxradio_category_")
                            result.sendResult(stationsByCategory[cat]?.map { it.toMediaItem() } ?: emptyList())
                        }
                    }
                } else {
                    // Unknown parent ids are answered at once with an empty list, so no detach is
                    // needed.
                    result.sendResult(emptyList())
                }
            }
        }
    }

    private fun emitAutoSyncForState(sessionState: Int) {
        // Sync events are emitted only while Auto owns playback. States applied while the phone or
        // nobody owns it are not sent out.
        if (playbackOwner != PlaybackOwner.AUTO) return
        when (sessionState) {
            PlaybackStateCompat.STATE_PLAYING -> {
                // Only a confirmed PLAYING state moves the station up in recents. Buffering does
                // not.
                nowPlaying?.let { promoteRecentInMmkv(it) }
                emitAutoSyncEvent("AUTO_PLAYING", nowPlaying, false)
            }
            // Buffering is reported as AUTO_PLAYING with the buffering flag set, matching how
            // PHONE_PLAYING carries isBuffering.
            PlaybackStateCompat.STATE_BUFFERING -> emitAutoSyncEvent("AUTO_PLAYING", nowPlaying, true)
            PlaybackStateCompat.STATE_PAUSED -> emitAutoSyncEvent("AUTO_PAUSED", nowPlaying, false)
            // An error is reported to the phone as a stop.
            PlaybackStateCompat.STATE_STOPPED,
            PlaybackStateCompat.STATE_ERROR -> emitAutoSyncEvent("AUTO_STOPPED", nowPlaying, false)
        }
    }

    private fun logPlayerTransition(event: String, extra: Map<String, Any?> = emptyMap()) {
        val metadata = playbackLogMetadata(
            event = "media3_$event",
            owner = if (playbackOwner == PlaybackOwner.AUTO) "android_auto" else "phone",
            extra = serviceSnapshot() + playerSnapshot() + extra
        )
        Log.i("RadioAutoService", "$event $metadata")
        AutoBugsnag.breadcrumb("Media3 $event", metadata, BreadcrumbType.STATE)
    }

    private fun playerSnapshot(): Map<String, Any?> {
        // May be called before the player exists. In that case it returns a single flag instead of
        // reading the player.
        if (!::player.isInitialized) return mapOf("playerInitialized" to false)
        val p = player
        return mapOf(
            "media3PlaybackState" to playbackStateName(p.playbackState),
            "media3PlayWhenReady" to p.playWhenReady,
            "media3IsPlaying" to p.isPlaying,
            "media3IsLoading" to p.isLoading,
            "media3SuppressionReason" to playbackSuppressionReasonName(p.playbackSuppressionReason),
            "media3MediaItemCount" to p.mediaItemCount,
            "media3CurrentMediaItemId" to p.currentMediaItem?.mediaId
        )
    }

    /**
     * Values outside the four known states are logged with their raw number.
     */
    private fun playbackStateName(state: Int): String = when (state) {
        Player.STATE_IDLE -> "idle"
        Player.STATE_BUFFERING -> "buffering"
        Player.STATE_READY -> "ready"
        Player.STATE_ENDED -> "ended"
        else -> "unknown:$state"
    }

    /**
     * Suppression reasons other than the two listed are logged with their raw number.
     */
    private fun playbackSuppressionReasonName(reason: Int): String = when (reason) {
        Player.PLAYBACK_SUPPRESSION_REASON_NONE -> "none"
        Player.PLAYBACK_SUPPRESSION_REASON_TRANSIENT_AUDIO_FOCUS_LOSS -> "transient_audio_focus_loss"
        else -> "unknown:$reason"
    }
}
