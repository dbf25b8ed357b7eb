/*
 * Sorts incidents earliest occurredAtMillis first; ties return 0, so stable sorts keep their
 * order.
 */
package app.garravan.reverb

internal class OccurredAtMillisComparator : Comparator<RecordingIncident> {
    override fun compare(
        first: RecordingIncident,
        second: RecordingIncident,
    ): Int = compareValues(first.occurredAtMillis, second.occurredAtMillis)
}
