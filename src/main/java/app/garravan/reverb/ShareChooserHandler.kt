/*
 * Opens a system chooser with the given title for the share intent it receives. A null intent is
 * reported through reportShareFailure, and so is any RuntimeException from startActivity.
 */
package app.garravan.reverb

import android.content.Intent

private class ShareChooserHandler(
    private val controller: NativeLibraryController,
    private val chooserTitle: String,
) : (Intent?) -> Unit {
    override fun invoke(result: Intent?) {
        if (result == null) {
            controller.reportShareFailure()
            return
        }
        try {
            controller.context.startActivity(
                Intent.createChooser(result, chooserTitle),
            )
        } catch (_: RuntimeException) {
            controller.reportShareFailure()
        }
    }
}
