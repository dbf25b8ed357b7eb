/*
 * Shows the brand mark with its brand art and a half-alpha grain, and reads the brand palette's
 * three colors from resources using the current theme.
 */
package garravan.ui.reverb

import android.content.Context

import app.garravan.reverb.R

import garravan.ui.components.NativeLayeredMarkPalette
import garravan.ui.components.NativeLayeredMarkView

import kotlin.math.roundToInt

internal class ReverbBrandMarkView(context: Context, text: String) :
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
