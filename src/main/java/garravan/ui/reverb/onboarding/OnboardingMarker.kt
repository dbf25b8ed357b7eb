@file:JvmName("OnboardingMarkers")
/*
 * Builds the marker at the start of an onboarding row on the row's container surface: the row's
 * icon when it has one, else its step number as text. The glyph takes the tint the row binds.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import androidx.core.util.Pools
import garravan.ui.components.NativeDetailCardMarker
import garravan.ui.components.NativeDetailCardStyle
import garravan.ui.components.NativeTextSurface
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.text.TextStyle
import garravan.ui.unit.DensityWithConverter

fun createOnboardingMarker(
    context: Context,
    style: TextStyle,
    density: DensityWithConverter,
    pool: Pools.SimplePool<*>,
    cardStyle: NativeDetailCardStyle,
    icon: ReverbIcon?,
    stepNumber: String?,
): NativeDetailCardMarker {
    val glyph = icon?.let { ReverbGlyphView(context, it, 0) }
    val tint = { color: Int -> if (glyph != null && icon != null) glyph.bind(icon, color) }
    return NativeDetailCardMarker(context, style, density, pool, cardStyle, stepNumber, glyph, tint, NativeTextSurface::invalidate)
}
