/*
 * Saved flags for which main-screen panels were open; all default to closed.
 */
package app.garravan.reverb

internal data class NativeMainSavedNavigation(
    val showSettings: Boolean = false,
    val settingsBufferTargetCode: Int = -1,
    val showAboutDialog: Boolean = false,
    val showIncidents: Boolean = false,
    val showLibrary: Boolean = false
)
