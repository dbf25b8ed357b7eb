/*
 * Supplies a packed surface sample on demand and picks the sampling path from a kind byte.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.components.NativeModalTextSurface
import garravan.ui.components.NativeTextSurface
import garravan.ui.reverb.settings.ReverbRecordingSettingsView
import garravan.ui.text.view.ParagraphView
import java.util.function.LongSupplier

/** Samples the surface behind a view's text; [kind] selects how the view is sampled. */
internal class ReverbTextSurfaceSampler(
    val view: View,
    val kind: Byte
) : LongSupplier {
    /**
     * Kind 0 samples the view as a ParagraphView, and kind 1 uses modal sampling with false. Any
     * other value samples the title of a ReverbRecordingSettingsView. A view of the wrong type
     * throws ClassCastException.
     */
    override fun getAsLong(): Long = when (kind) {
        0.toByte() -> NativeTextSurface.sample(view as ParagraphView)
        1.toByte() -> NativeModalTextSurface.sample(view, false)
        else -> NativeTextSurface.sample((view as ReverbRecordingSettingsView).title)
    }
}
