/*
 * Robolectric tests of the media tree a car browses. Stations come from the stations server, while
 * favourites, recents and the current station come from the seeded player store. The tests check
 * node ids, titles and subtitle counts. Other tests cover a failing station fetch that later
 * succeeds, and the paused state restored from the store when the service is created or a car
 * connects.
 */
package lormevik.dev.tradyo

import android.support.v4.media.MediaBrowserCompat.MediaItem
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import java.io.File
import lormevik.dev.tradyo.host.AndroidAutoHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : CarTestBase() {
    private fun List<MediaItem>.titles() = map { it.description.title.toString() }

    @Test
    fun carBrowsesStationsFromTheApiAndTheStore() {
        seedPlayerStore(
            favorites = listOf(stationJson("102", "Akşam Haber", "Haber")),
            recents = listOf(stationJson("103", "Çınar FM", "Türk Sanat Müziği")),
            state = JSONObject().put("currentStation", stationJson("101", "Radyo Bir", "Pop")),
        )
        val car = connect()

        val root = car.children(car.root)
        // The stored current station heads the root as a playable item, and its id joins playable,
        // the node name and the station id. The four browsable nodes follow it.
        assertEquals("playable|devxradio_now_playing|101", root[0].mediaId)
        assertEquals(listOf("Radyo Bir", "Favoriler", "Son Dinlenenler", "Kategoriler", "Tüm Radyolar"), root.titles())
        // Subtitles count each node's entries: 1 favourite, 1 recent, 3 categories and 5 stations.
        assertEquals(listOf("1 istasyon", "1 istasyon", "3 kategori", "5 istasyon"), root.drop(1).map { it.description.subtitle })

        assertEquals(listOf("playable|devxradio_favorites|102"), car.children("devxradio_favorites").map { it.mediaId })
        assertEquals(listOf("Çınar FM"), car.children("devxradio_recents").titles())

        val categories = car.children("devxradio_categories")
        // A category id is the node prefix plus a slug of the category name, so Türk Sanat Müziği
        // becomes turk-sanat-muzigi, lowercase ASCII joined by hyphens.
        assertEquals(
            listOf("devxradio_category_haber", "devxradio_category_pop", "devxradio_category_turk-sanat-muzigi"),
            categories.map { it.mediaId },
        )
        assertEquals(listOf("1 istasyon", "2 istasyon", "2 istasyon"), categories.map { it.description.subtitle })
        assertEquals(listOf("Bulut Radyo", "Çınar FM"), car.children("devxradio_category_turk-sanat-muzigi").titles())

        // Recents first, then the rest by name; the snake_case station is read too.
        assertEquals(
            listOf("Çınar FM", "Akşam Haber", "Bulut Radyo", "Deniz FM", "Radyo Bir"),
            car.children("devxradio_stations").titles(),
        )
    }

    @Test
    fun failedStationFetchGivesEmptyListsAndIsTriedAgain() {
        // The temp file is deleted right away, so the server has no stations file to serve and the
        // first fetch fails.
        val stations = File.createTempFile("stations", ".json").apply { delete() }
        stationsFile = stations
        val car = connect()

        val root = car.children(car.root)
        // With no stations, each subtitle falls back to an empty-state text, and the stations node
        // counts zero.
        assertEquals(listOf("Henüz favori yok", "Henüz geçmiş yok", "Kategori yok", "0 istasyon"), root.map { it.description.subtitle })
        assertTrue(car.children("devxradio_categories").isEmpty())
        assertTrue(car.children("devxradio_category_pop").isEmpty())

        // All stations are sorted by name without regard to case.
        stations.writeText(
            """{"data":[{"id":"201","name":"Kuzey Rock","streamUrl":"$stream","category":"Rock"},""" +
                """{"id":"202","name":"ege Caz","streamUrl":"$stream","category":"Caz"}]}""",
        )
        // After the file is written, the next browse sees two stations, so the earlier failure was
        // not kept.
        assertEquals("2 istasyon", car.children(car.root).last().description.subtitle)
        assertEquals(listOf("ege Caz", "Kuzey Rock"), car.children("devxradio_stations").titles())
        // An unknown category slug gives an empty list rather than an error.
        assertTrue(car.children("devxradio_category_unknown").isEmpty())
    }

    @Test
    fun createdServiceRestoresTheStoredSnapshotPaused() {
        seedPlayerStore(
            state = JSONObject()
                .put("currentStation", stationJson("102", "Akşam Haber", "Haber"))
                .put("playbackSource", "phone")
                .put("isPlaying", true)
                .put("playbackSessionId", "phone-7"),
        )
        val car = connect()
        // Although the store says isPlaying, the restored state is PAUSED. Its title, owner and
        // session id come from the snapshot.
        AndroidAutoHost.await("restored state") { car.state?.state == PlaybackStateCompat.STATE_PAUSED }

        assertEquals("Akşam Haber", car.metadata!!.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
        assertEquals("phone", car.state!!.extras!!.getString("devxradio.playbackOwner"))
        assertEquals("phone-7", car.state!!.extras!!.getString("devxradio.playbackSessionId"))

        // A car connecting restores again; a stored null session id stays null.
        seedPlayerStore(state = storedState().put("playbackSessionId", JSONObject.NULL))
        // onGetRoot is called directly with the Android Auto client package to make the service
        // restore again.
        car.service.onGetRoot("com.google.android.projection.gearhead", 1, null)
        AndroidAutoHost.await("restored null session id") { car.state!!.extras!!.getString("devxradio.playbackSessionId") == null }
    }

    @Test
    fun withoutSnapshotTheSessionIsIdle() {
        val car = connect()
        AndroidAutoHost.await("idle state") { car.state != null }

        // With no stored station, the state is NONE and its only action is playing from a media
        // id.
        assertEquals(PlaybackStateCompat.STATE_NONE, car.state!!.state)
        assertEquals(PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID, car.state!!.actions)
    }
}
