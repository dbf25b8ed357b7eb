/*
 * Asks the library controller for a refresh, passing true.
 */
package app.garravan.reverb.nativeui

class ReverbLibraryScreenContentExternalSyntheticLambda13(
    @JvmField val content: ReverbLibraryScreenContent,
) : Function0<Unit> {

    override fun invoke() {
        content.owner.refresh(true)
    }
}
