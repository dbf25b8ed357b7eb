/*
 * Wraps an existing Resources with the same assets, display metrics and configuration. Each
 * getDrawable variant returns the given cursor drawable for the reverb_native_cursor id and
 * forwards any other id to the original. syncConfiguration copies later configuration or metric
 * changes from the original.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeEditableCursorDrawable
import android.content.res.Resources
import android.graphics.drawable.Drawable

import app.garravan.reverb.R

/** Resources that serve the native cursor drawable and delegate every other drawable to [original]. */
internal class CursorResources(
    private val original: Resources,
    private val cursor: NativeEditableCursorDrawable,
) : Resources(original.assets, original.displayMetrics, original.configuration) {
    /**
     * The same cursor instance is returned on every request, never a new drawable.
     */
    override fun getDrawable(id: Int): Drawable =
        if (id == R.drawable.reverb_native_cursor) cursor else original.getDrawable(id)

    override fun getDrawable(id: Int, theme: Theme?): Drawable =
        if (id == R.drawable.reverb_native_cursor) cursor else original.getDrawable(id, theme)

    override fun getDrawableForDensity(id: Int, density: Int) =
        if (id == R.drawable.reverb_native_cursor) cursor else original.getDrawableForDensity(id, density)

    override fun getDrawableForDensity(id: Int, density: Int, theme: Theme?) =
        if (id == R.drawable.reverb_native_cursor) cursor else original.getDrawableForDensity(id, density, theme)

    fun syncConfiguration() {
        // The update runs only when the configuration or the display metrics are no longer equal
        // to the original's, so unchanged resources are left alone.
        if (configuration != original.configuration || displayMetrics != original.displayMetrics) {
            updateConfiguration(original.configuration, original.displayMetrics)
        }
    }
}
