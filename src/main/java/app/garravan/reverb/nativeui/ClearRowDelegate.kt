/*
 * On close, drops the row's accessibility delegate so the platform defaults apply again.
 */
package app.garravan.reverb.nativeui

internal class ClearRowDelegate(
    private val row: AboutRepositoryRow
) : AutoCloseable {
    override fun close() {
        row.accessibilityDelegate = null
    }
}
