/*
 * Bundles three closeable handles, so closing it closes both button handles and then the paragraph
 * handle, in that order.
 */
package app.garravan.reverb.nativeui

internal class CompositeTopBarCloseable(
    private val firstButtonHandle: AutoCloseable,
    private val secondButtonHandle: AutoCloseable,
    private val paragraphHandle: AutoCloseable,
) : AutoCloseable {
    override fun close() {
        firstButtonHandle.close()
        secondButtonHandle.close()
        paragraphHandle.close()
    }
}
