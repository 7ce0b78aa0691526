package lormevik.dev.tradyo

import lormevik.dev.tradyo.host.AndroidAutoHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RadioAutoServiceTest {
    private lateinit var car: AndroidAutoHost

    @Before
    fun setUp() {
        System.setProperty("devxradio.stationsUrl", "http://127.0.0.1:1/api/v1/stations")
        car = AndroidAutoHost().connect()
    }

    @After
    fun tearDown() = car.disconnect()

    @Test
    fun carGetsTheRootMenuFromTheCreatedService() {
        val root = car.children(car.root)
        assertEquals(
            listOf("Favoriler", "Son Dinlenenler", "Kategoriler", "Tüm Radyolar"),
            root.map { it.description.title.toString() },
        )
        assertEquals("0 istasyon", root.last().description.subtitle)
    }
}
