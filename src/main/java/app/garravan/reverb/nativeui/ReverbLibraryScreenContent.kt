/*
 * Library screen container built from a controller's context, exposing the controller, environment
 * and scope to the row and motion handlers.
 */
package app.garravan.reverb.nativeui

import android.widget.FrameLayout

import app.garravan.reverb.NativeLibraryController

import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.library.ReverbLibraryRecordingRow

class ReverbLibraryScreenContent(
    val owner: NativeLibraryController,
    val environment: ReverbEnvironment,
    val scope: AppScope,
) : FrameLayout(owner.context) {
    class MenuLifetime(
        val id: String,
        val anchor: ReverbLibraryRecordingRow?,
    ) {
        /**
         * A fresh object per instance, so two lifetimes with equal id and anchor differ by
         * reference.
         */
        val identity = Any()
    }
}
