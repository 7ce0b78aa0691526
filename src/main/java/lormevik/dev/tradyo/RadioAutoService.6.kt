package lormevik.dev.tradyo

import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import androidx.media.MediaBrowserServiceCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

class RadioAutoService : MediaBrowserServiceCompat() {

  enum class ActiveQueue {
    STATIONS,
    FAVORITES,
    RECENTS,
    CATEGORY,
  }

  enum class PlaybackOwner {
    AUTO,
    PHONE,
    NONE,
  }

  @Volatile internal var favorites: List<RadioStation> = emptyList()
  @Volatile internal var recents: List<RadioStation> = emptyList()
  @Volatile internal var nowPlaying: RadioStation? = null
  @Volatile internal var activeQueue: ActiveQueue = ActiveQueue.STATIONS
  @Volatile internal var activeCategory: String? = null
  @Volatile private var lastPhoneSyncEventAt: Long = 0L
  @Volatile internal var playbackOwner: PlaybackOwner = PlaybackOwner.NONE
  @Volatile internal var currentState: Int = PlaybackStateCompat.STATE_NONE
  @Volatile internal var lastInterruptionReason: String? = null
  @Volatile internal var lastPlaybackError: String? = null
  @Volatile private var currentPlaybackSessionId: String? = null

  private lateinit var player: ExoPlayer
  private lateinit var session: MediaSessionCompat
  private lateinit var audioManager: AudioManager
  private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    handleAudioFocusChange(focusChange)
  }
  private var audioFocusRequest: AudioFocusRequest? = null
  @Volatile private var hasAudioFocus = false
  @Volatile internal var shouldResumeAfterTransientLoss = false

  internal fun setState(state: Int) {
    currentState = state
    val station = nowPlaying
    // The match is by id, and the result is false when nothing is playing.
    val isFavorite = station?.id?.let { id -> favorites.any { it.id == id } } == true

    val favoriteAction =
      PlaybackStateCompat.CustomAction.Builder(
        "devxradio.TOGGLE_FAVORITE",
        if (isFavorite) "Favoriden Çıkar" else "Favoriye Ekle",
        if (isFavorite) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off,
      )
        .build()

    session.setPlaybackState(
      PlaybackStateCompat.Builder()
        .setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        .setActions(supportedActionsForCurrentState())
        .setExtras(
          Bundle().apply {
            putString("devxradio.stationId", nowPlaying?.id)
            putString(
              "devxradio.mediaId",
              nowPlaying?.let { playableMediaId("devxradio_now_playing", it.id) },
            )
            putString("devxradio.playbackOwner", playbackOwnerKey(playbackOwner))
            putString("devxradio.playbackSessionId", currentPlaybackSessionId)
          }
        )
        .addCustomAction(favoriteAction)
        .build()
    )
    emitPlaybackSnapshotChanged()
  }

  /**
   * The idle state only allows play-from-media-id and has no favorite action or extras.
   */
  internal fun setIdleState() {
    currentState = PlaybackStateCompat.STATE_NONE
    session.setPlaybackState(
      PlaybackStateCompat.Builder()
        .setState(PlaybackStateCompat.STATE_NONE, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1f)
        .setActions(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID)
        .build()
    )
    emitPlaybackSnapshotChanged()
  }

  private fun applyExternalState(state: Int) {
    // The state is set first, so the foreground check and the tree refresh both see the new value.
    setState(state)
    syncForegroundState()
    notifyTreeChanged()
  }

  private fun emitPlaybackSnapshotChanged() {
    val updatedAt = System.currentTimeMillis()
    // Both the store and the sync event use the same updatedAt, so the two copies can be matched
    // by time.
    persistPlaybackSnapshot(updatedAt)
    MediaSyncModule.sendPlaybackSnapshot(buildPlaybackSnapshot(updatedAt).toString())
  }

  internal fun emitFavoritesChanged() {
    val payload = JSONObject()
    payload.put(
      "favorites",
      JSONArray().apply { favorites.forEach { put(it.toJson()) } }
    )
    payload.put("updatedAt", System.currentTimeMillis())
    MediaSyncModule.sendFavoritesSnapshot(payload.toString())
  }

  private fun buildPlaybackSnapshot(updatedAt: Long): JSONObject =
    JSONObject()
      .put("station", nowPlaying?.toJson() ?: JSONObject.NULL)
      .put(
        "favorites",
        JSONArray().apply { favorites.forEach { put(it.toJson()) } }
      )
      .put("playbackStatus", playbackStatusKey(currentState))
      .put("isPlaying", currentState == PlaybackStateCompat.STATE_PLAYING)
      .put("isBuffering", currentState == PlaybackStateCompat.STATE_BUFFERING)
      .put("playbackOwner", playbackOwnerKey(playbackOwner))
      .put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
      .put("error", lastPlaybackError ?: lastInterruptionReason ?: JSONObject.NULL)
      .put("updatedAt", updatedAt)

  /**
   * Any other state, including STATE_NONE, is reported as idle.
   */
  private fun playbackStatusKey(state: Int): String =
    when (state) {
      PlaybackStateCompat.STATE_PLAYING -> "playing"
      PlaybackStateCompat.STATE_BUFFERING -> "buffering"
      PlaybackStateCompat.STATE_PAUSED -> "paused"
      PlaybackStateCompat.STATE_ERROR -> "error"
      PlaybackStateCompat.STATE_STOPPED -> "stopped"
      else -> "idle"
    }

  private fun playbackOwnerKey(owner: PlaybackOwner): String =
    when (owner) {
      PlaybackOwner.AUTO -> "auto"
      PlaybackOwner.PHONE -> "phone"
      PlaybackOwner.NONE -> "none"
    }

  private fun persistPlaybackSnapshot(updatedAt: Long) {
    try {
      val mmkv = MMKV.mmkvWithID("player-store")
      // Falls back to an empty store shape when nothing has been persisted yet
      val raw =
        mmkv.decodeString("devxradio-player")
          ?: "{\"state\":{\"favorites\":[],\"recentlyPlayed\":[],\"currentStation\":null},\"version\":0}"
      val root = JSONObject(raw)
      val state = root.optJSONObject("state") ?: JSONObject().also { root.put("state", it) }

      state.put("currentStation", nowPlaying?.toJson() ?: JSONObject.NULL)
      state.put("isPlaying", currentState == PlaybackStateCompat.STATE_PLAYING)
      state.put("isBuffering", currentState == PlaybackStateCompat.STATE_BUFFERING)
      state.put("playbackStatus", playbackStatusKey(currentState))
      state.put("playbackSource", playbackOwnerKey(playbackOwner))
      state.put("lastSyncEventAt", updatedAt)
      state.put("playbackSessionId", currentPlaybackSessionId ?: JSONObject.NULL)
      state.put("lastError", lastPlaybackError ?: JSONObject.NULL)

      mmkv.encode("devxradio-player", root.toString())
    } catch (e: Exception) {
      AutoBugsnag.notify(
        e,
        "RadioAutoService.persistPlaybackSnapshot",
        serviceSnapshot(),
      )
    }
  }

  internal fun refreshPersistedState() {
    val persisted = loadPersistedState()
    favorites = persisted.favorites
    recents = persisted.recentlyPlayed
    // Only replace the station when no side owns playback, so a station playing here is never
    // overwritten by the stored one.
    if (playbackOwner == PlaybackOwner.NONE) {
      nowPlaying = persisted.currentStation
    }
    // The sync timestamp only moves forward; an older stored value never rewinds it.
    if (persisted.lastSyncEventAt > lastPhoneSyncEventAt) {
      lastPhoneSyncEventAt = persisted.lastSyncEventAt
    }
  }

  private fun loadPersistedState(): PersistedPlayerState {
    return try {
      val mmkv = MMKV.mmkvWithID("player-store")
      // A missing key and a parse failure both give the same empty state: owner NONE and sync time
      // 0.
      val raw = mmkv.decodeString("devxradio-player") ?: return PersistedPlayerState(emptyList(), emptyList(), null, false, false, "idle", PlaybackOwner.NONE, 0L, null)
      val root = JSONObject(raw)
      val state = root.optJSONObject("state") ?: JSONObject()

      PersistedPlayerState(
        favorites = parseStationArray(state.optJSONArray("favorites")),
        recentlyPlayed = parseStationArray(state.optJSONArray("recentlyPlayed")),
        currentStation = state.optJSONObject("currentStation")?.let(::parseStation),
        isPlaying = state.optBoolean("isPlaying", false),
        isBuffering = state.optBoolean("isBuffering", false),
        playbackStatus = state.optString("playbackStatus", "idle"),
        playbackSource = parsePlaybackOwner(state.optString("playbackSource")),
        lastSyncEventAt = state.optLong("lastSyncEventAt", 0L),
        playbackSessionId = state.optString("playbackSessionId").ifBlank { null },
      )
    } catch (e: Exception) {
      AutoBugsnag.notify(
        e,
        "RadioAutoService.loadPersistedState",
        playbackLogMetadata("load_persisted_state_failed", "sync_bridge", snapshot = serviceSnapshot()),
      )
      PersistedPlayerState(
      emptyList(),
      emptyList(),
      null,
      false,
      false,
      "idle",
      PlaybackOwner.NONE,
      0L,
      null,
    )
    }
  }

  /**
   * Empty or unknown values map to NONE.
   */
  private fun parsePlaybackOwner(raw: String?): PlaybackOwner =
    when (raw) {
      "phone" -> PlaybackOwner.PHONE
      "auto" -> PlaybackOwner.AUTO
      else -> PlaybackOwner.NONE
    }

  internal fun restorePlaybackSnapshot(reason: String): Boolean {
    val snapshot = loadPersistedState()
    favorites = snapshot.favorites
    recents = snapshot.recentlyPlayed

    val restoredStation = snapshot.currentStation ?: return false
    // A stored station with no recorded owner is not restored. Favorites and recents have already
    // been refreshed by this point, even when this returns false.
    if (snapshot.playbackSource == PlaybackOwner.NONE) {
      return false
    }

    nowPlaying = restoredStation
    playbackOwner = snapshot.playbackSource
    currentPlaybackSessionId = snapshot.playbackSessionId
    // A restored session starts with no pending resume and no interruption reason.
    shouldResumeAfterTransientLoss = false
    lastInterruptionReason = null
    session.setMetadata(buildMetadata(restoredStation))

    // RECENTS survives only while recents is non-empty. FAVORITES and CATEGORY always fall back to
    // STATIONS, and the category is cleared below.
    activeQueue =
      when {
        activeQueue == ActiveQueue.RECENTS && recents.isNotEmpty() -> ActiveQueue.RECENTS
        else -> ActiveQueue.STATIONS
      }
    activeCategory = null

    // Only report an active state when the player actually holds a queue that is playing or about to play
    val hasLoadedQueue =
      ::player.isInitialized &&
        player.mediaItemCount > 0 &&
        (player.isPlaying || player.playWhenReady || player.playbackState == Player.STATE_BUFFERING)

    // Buffering is checked before playing. Without a loaded queue, the state is reported as paused
    // even if the snapshot said playing.
    val restoredState =
      when {
        snapshot.isBuffering && hasLoadedQueue -> PlaybackStateCompat.STATE_BUFFERING
        snapshot.isPlaying && hasLoadedQueue -> PlaybackStateCompat.STATE_PLAYING
        else -> PlaybackStateCompat.STATE_PAUSED
      }

    Log.i(
      "RadioAutoService",
      "Restored ${playbackOwnerKey(snapshot.playbackSource)} playback snapshot via $reason for ${restoredStation.name}"
    )
    applyExternalState(restoredState)
    return true
  }

  /**
   * A command arriving while no side owns playback is attributed to the phone.
   */
  private fun ownerForExternalCommand(): PlaybackOwner =
    when (playbackOwner) {
      PlaybackOwner.NONE -> PlaybackOwner.PHONE
      else -> playbackOwner
    }

  internal fun isActivePlaybackState(): Boolean =
    currentState == PlaybackStateCompat.STATE_PLAYING || currentState == PlaybackStateCompat.STATE_BUFFERING

  /**
   * Runs in the foreground only while an owner is set, a station exists and the state is playing
   * or buffering.
   */
  private fun shouldRunForeground(): Boolean =
    playbackOwner != PlaybackOwner.NONE &&
      nowPlaying != null &&
      isActivePlaybackState()

  internal fun syncForegroundState() {
    if (shouldRunForeground()) {
      startForeground(9001, buildNotification())
    } else {
      // Detaching leaves foreground mode but keeps the notification visible, and it is then
      // refreshed with the paused or stopped state.
      stopForegroundCompat(removeNotification = false)
      updateNotification()
    }
  }

  private fun stopForegroundCompat(removeNotification: Boolean) {
    stopForeground(
      if (removeNotification) STOP_FOREGROUND_REMOVE else STOP_FOREGROUND_DETACH
    )
  }

  internal fun requestAudioFocus(): Boolean {
    // Returns false until the audio manager has been set, for example before the service is
    // created.
    if (!::audioManager.isInitialized) {
      return false
    }

    // Repeated calls while focus is held return early without building a new request.
    if (hasAudioFocus) {
      return true
    }

    val result =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        audioFocusRequest =
          AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
              android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
            )
            .setOnAudioFocusChangeListener(audioFocusListener)
            .setWillPauseWhenDucked(false)
            .build()
        audioManager.requestAudioFocus(audioFocusRequest!!)
      } else {
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(
          audioFocusListener,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN,
        )
      }

    // Any result other than GRANTED counts as no focus.
    hasAudioFocus = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    if (!hasAudioFocus) {
      AutoBugsnag.warn(
        "Audio focus request denied",
        "RadioAutoService.requestAudioFocus.denied",
        playbackLogMetadata("audio_focus_request_denied", "system"),
        "audio-focus-request-denied",
      )
    }
    return hasAudioFocus
  }

  private fun abandonAudioFocus() {
    if (!::audioManager.isInitialized) {
      return
    }

    // Skips the call only when focus is not held and no request object is kept. A denied request
    // is still kept, so it is released here too.
    if (!hasAudioFocus && audioFocusRequest == null) {
      return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // On O and later, the same request object must be passed back to release focus.
      audioFocusRequest?.let(audioManager::abandonAudioFocusRequest)
      audioFocusRequest = null
    } else {
      @Suppress("DEPRECATION")
      audioManager.abandonAudioFocus(audioFocusListener)
    }

    hasAudioFocus = false
  }

}
