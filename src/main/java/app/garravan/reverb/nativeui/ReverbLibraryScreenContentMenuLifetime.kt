/*
 * Each instance gets a fresh identity object, so two menus with equal id and anchor stay
 * distinguishable by reference.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.library.ReverbLibraryRecordingRow

class ReverbLibraryScreenContentMenuLifetime(
    val id: String,
    val anchor: ReverbLibraryRecordingRow?,
) {
    val identity = Any()
}
