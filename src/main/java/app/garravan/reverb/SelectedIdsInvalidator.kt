/*
 * Adapts the controller's invalidate call to a no-argument function value.
 */
package app.garravan.reverb

internal class SelectedIdsInvalidator(
    private val controller: NativeLibraryController
) : () -> Unit {
    override fun invoke() {
        controller.invalidate()
    }
}
