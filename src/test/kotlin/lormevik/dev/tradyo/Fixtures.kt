package lormevik.dev.tradyo

import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment

/** A station as the app stores it. */
fun stationJson(id: String, name: String, category: String, streamUrl: String = "http://127.0.0.1:1/s.wav"): JSONObject =
    JSONObject().put("id", id).put("name", name).put("streamUrl", streamUrl).put("logoUrl", "").put("category", category)

/** Writes the JS app's player store (MMKV store player-store, key devxradio-player) before the service reads it. */
fun seedPlayerStore(
    favorites: List<JSONObject> = emptyList(),
    recents: List<JSONObject> = emptyList(),
    state: JSONObject = JSONObject(),
) {
    MMKV.initialize(RuntimeEnvironment.getApplication())
    state.put("favorites", JSONArray(favorites)).put("recentlyPlayed", JSONArray(recents))
    MMKV.mmkvWithID("player-store").encode("devxradio-player", JSONObject().put("state", state).put("version", 0).toString())
}

fun storedState(): JSONObject =
    JSONObject(MMKV.mmkvWithID("player-store").decodeString("devxradio-player")!!).getJSONObject("state")
