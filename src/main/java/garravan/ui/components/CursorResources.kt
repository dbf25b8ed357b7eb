/*
 * Wraps an existing Resources so that every drawable lookup for the editable cursor id returns the
 * one given cursor instance. Other ids and all other resource access go to the original. The
 * wrapper copies the original's assets, metrics and configuration when it is built, so its copy
 * can drift from the original until syncConfiguration is called.
 */
package garravan.ui.components

import android.content.res.Resources
import android.graphics.drawable.Drawable
import app.garravan.reverb.R

// Serves the given cursor drawable in place of the editable cursor resource.
class CursorResources(
    val original: Resources,
    val cursor: NativeEditableCursorDrawable,
) : Resources(original.assets, original.displayMetrics, original.configuration) {
    override fun getDrawable(id: Int): Drawable {
        return if (id == R.drawable.native_editable_cursor) cursor else original.getDrawable(id)
    }

    override fun getDrawable(id: Int, theme: Theme?): Drawable {
        return if (id == R.drawable.native_editable_cursor) cursor else original.getDrawable(id, theme)
    }

    override fun getDrawableForDensity(id: Int, density: Int): Drawable? {
        return if (id == R.drawable.native_editable_cursor) {
            cursor
        } else {
            original.getDrawableForDensity(id, density)
        }
    }

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?): Drawable? {
        return if (id == R.drawable.native_editable_cursor) {
            cursor
        } else {
            original.getDrawableForDensity(id, density, theme)
        }
    }

    fun syncConfiguration() {
        val source = configuration
        // Returns early when both already match, so repeated calls with no change in between do
        // nothing.
        if (source == original.configuration && displayMetrics == original.displayMetrics) return
        updateConfiguration(original.configuration, original.displayMetrics)
    }
}
