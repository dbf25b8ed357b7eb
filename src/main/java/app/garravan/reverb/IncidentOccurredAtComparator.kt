/*
 * Orders incidents by occurredAtMillis, earliest first; equal timestamps compare as equal.
 */
package app.garravan.reverb

internal class IncidentOccurredAtComparator : Comparator<RecordingIncident> {
    override fun compare(left: RecordingIncident, right: RecordingIncident): Int =
        compareValues(left.occurredAtMillis, right.occurredAtMillis)
}
