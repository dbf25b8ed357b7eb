/*
 * Hands the visible recordings list unchanged to the callback.
 */
package app.garravan.reverb

internal suspend fun deliverVisible(
    callback: (List<RecordingEntity>) -> Unit,
    visible: List<RecordingEntity>,
) {
    callback(visible)
}
