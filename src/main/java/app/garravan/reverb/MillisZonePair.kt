/*
 * A suspend function value that pairs a millisecond value with a zone.
 */
package app.garravan.reverb

import java.time.ZoneId

internal val millisZonePair: suspend (Long, ZoneId) -> Pair<Long, ZoneId> = { millis, zone ->
    Pair(millis, zone)
}
