/*
 * Stops the system from applying automatic force-dark to the library content view.
 */
package app.garravan.reverb.nativeui

object ReverbLibraryScreenContentExternalSyntheticApiModelOutline0 {

    @JvmStatic
    fun disableForceDark(reverbLibraryScreenContent: ReverbLibraryScreenContent) {
        reverbLibraryScreenContent.setForceDarkAllowed(false)
    }
}
