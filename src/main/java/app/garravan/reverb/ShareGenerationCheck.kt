/*
 * Returns true only while the captured generation equals the controller's current one and
 * navigation is allowed.
 */
package app.garravan.reverb

private class ShareGenerationCheck(
    private val generation: Int,
    private val controller: NativeLibraryController,
) : () -> Boolean {
    override fun invoke(): Boolean =
        generation == controller.shareGeneration[0] &&
            controller.navigationAllowed()
}
