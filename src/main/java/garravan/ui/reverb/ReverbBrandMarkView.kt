/*
 * Shows the brand mark with its brand art and a half-alpha grain, and reads the brand palette's
 * three colors from resources using the current theme.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Path

import app.garravan.reverb.R

import garravan.ui.components.NativeLayeredMarkPalette
import garravan.ui.components.NativeLayeredMarkStroke
import garravan.ui.components.NativeLayeredMarkView
import garravan.ui.foundation.MutatorMutex

import kotlin.math.roundToInt

internal class ReverbBrandMarkView(context: Context, text: String?) :
    NativeLayeredMarkView(context, text, reverbBrandArt) {
    /**
     * 127.5f.roundToInt() gives 128, and the view is invalidated only when that differs from the
     * current grain alpha.
     */
    init {
        // Grain drawn at half of full alpha.
        val grainAlpha = 127.5f.roundToInt()
        plateGrainFactory = createReverbBrandGrain
        if (grainAlpha != plateGrainAlpha) {
            plateGrainAlpha = grainAlpha
            invalidate()
        }
    }
}

/**
 * The colors are passed in this order: background, accent, main.
 */
internal fun Context.readReverbBrandPalette(): NativeLayeredMarkPalette = NativeLayeredMarkPalette(
    resources.getColor(R.color.reverb_brand_background, theme),
    resources.getColor(R.color.reverb_brand_accent, theme),
    resources.getColor(R.color.reverb_brand_main, theme),
)

/**
 * Builds the brand mark once, at class load. It creates two open paths and three layered stroke
 * entries, wraps them in a single MutatorMutex and stores it in reverbBrandArt.
 */
val reverbBrandArt: MutatorMutex = run {
    // Two mark paths, drawn with three layered strokes.
    val path = Path()
    path.moveTo(127.686f, 358.0f)
    path.lineTo(156.357f, 154.0f)
    path.lineTo(222.357f, 154.0f)
    path.cubicTo(272.357f, 154.0f, 301.859f, 186.0f, 295.676f, 230.0f)
    path.cubicTo(289.492f, 274.0f, 250.995f, 306.0f, 200.995f, 306.0f)
    // The bowl ends at (134.995, 306), which lies on the stem segment from (127.686, 358) to
    // (156.357, 154). At a quarter of the way up, x = 127.686 + 0.255 × 28.671 ≈ 134.995, so
    // the bowl meets the stem without closing the path.
    path.lineTo(134.995f, 306.0f)
    val legPath = Path()
    legPath.moveTo(196.995f, 306.0f)
    legPath.lineTo(281.686f, 358.0f)
    MutatorMutex(
        listOf(path, legPath),
        listOf(
            NativeLayeredMarkStroke(56.0f, 0.16f, true),
            NativeLayeredMarkStroke(28.0f, 0.34f, true),
            NativeLayeredMarkStroke(0.0f, 1.0f, false),
        ),
    )
}
