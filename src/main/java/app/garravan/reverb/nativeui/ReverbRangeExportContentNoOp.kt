/*
 * Callable that does nothing when invoked.
 */
package app.garravan.reverb.nativeui

internal class ReverbRangeExportContentNoOp : () -> Unit {
    override fun invoke() {}
}
