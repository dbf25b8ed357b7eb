/*
 * What an incident in the history records. storageCode is the stored code and the grouping key of
 * the incident list.
 */
package app.garravan.reverb

enum class RecordingIncidentKind(@JvmField val storageCode: Int) {
    UNEXPECTED_SHUTDOWN(0),
    UNEXPECTED_ERROR(1),
    INPUT_ISSUE(2),
    RECORDING_ERROR(3),
}
