/*
 * Runnable that fetches a fresh value on each run and hands it to the consumer.
 */
package app.garravan.reverb

internal class RecordingTileRefresh<T>(
    private val snapshotConsumer: (T) -> Unit,
    private val refreshConnected: () -> T
) : Runnable {
    override fun run() = snapshotConsumer(refreshConnected())
}
