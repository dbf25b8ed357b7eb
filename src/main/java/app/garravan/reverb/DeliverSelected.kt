/*
 * Passes the selection flag unchanged to the callback.
 */
package app.garravan.reverb

internal suspend fun deliverSelected(
    callback: (Boolean) -> Unit,
    selected: Boolean,
) {
    callback(selected)
}
