/*
 * Adapts the controller's share-failure report to a no-argument function value.
 */
package app.garravan.reverb

internal class ShareFailureReporter(
    private val controller: NativeLibraryController
) : () -> Unit {
    override fun invoke() {
        controller.reportShareFailure()
    }
}
