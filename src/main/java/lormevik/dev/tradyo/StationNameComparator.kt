package lormevik.dev.tradyo

import java.util.Locale

class StationNameComparator : Comparator<RadioAutoService.RadioStation> {
    override fun compare(
        o: RadioAutoService.RadioStation,
        o1: RadioAutoService.RadioStation
    ): Int {
        // Orders stations by name, ignoring case by the device's default locale rules.
        return compareValues(
            o.name.lowercase(Locale.getDefault()),
            o1.name.lowercase(Locale.getDefault())
        )
    }
}
