/*
 * Tells the callback whether any item is currently expanded.
 */
package app.garravan.reverb

internal suspend fun deliverExpanded(
    callback: (Boolean) -> Unit,
    expandedId: String?,
) {
    callback(expandedId != null)
}
