/*
 * Orders stations by name without regard to case. Both names are lowercased with the device's
 * default locale before comparing.
 */
package lormevik.dev.tradyo

import java.util.Locale

class StationNameComparator : Comparator<RadioAutoService.RadioStation> {
    override fun compare(
        first: RadioAutoService.RadioStation,
        second: RadioAutoService.RadioStation
    ): Int {
        // Names that differ only in case compare as equal; for example, "Jazz FM" and "jazz fm"
        // give 0.
        return compareValues(
            first.name.lowercase(Locale.getDefault()),
            second.name.lowercase(Locale.getDefault())
        )
    }
}
