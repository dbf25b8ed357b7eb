package app.garravan.reverb.nativeui

import android.view.View
import kotlin.math.ln
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb

/**
 * Walks up the parent chain and stops at the first parent that is not a View. Any ancestor, or the
 * view itself, with alpha exactly 0 counts as hidden.
 */
fun aboutHasTransparentAncestor(view: View?): Boolean {
    var current = view
    while (current != null) {
        if (current.alpha == 0f) {
            return true
        }
        current = current.parent as? View
    }
    return false
}

// Surface colors get a tint overlay whose alpha grows logarithmically with elevation.
fun aboutTonalColor(baseColor: Int, palette: ReverbPalette, elevationDp: Float): Int {
    // Zero elevation returns the base color unchanged. At 1dp the overlay alpha is (2 + ln 2 ×
    // 4.5) / 100 ≈ 0.051.
    return if (baseColor == palette.surface && elevationDp != 0f) {
        val overlay = Color(palette.surfaceTint).copy(
            alpha = (2f + ln(elevationDp + 1f) * 4.5f) / 100f
        )
        overlay.compositeOver(Color(palette.surface)).toArgb()
    } else {
        baseColor
    }
}

private const val ABOUT_MINIMUM_TOUCH_TARGET_DP = 48f

// Optionally pads the close button bounds so they cover at least the minimum touch target.
fun bindAboutCloseBounds(
    owner: AboutCloseButton,
    visual: AboutCloseVisual,
    geometry: NativePlainTextViewGeometry,
    enforceMinimumTarget: Boolean
): android.graphics.Rect {
    // The shortfall is split evenly between both sides. At density 2 with a 40px-wide visual: (96
    // − 40) / 2 = 28px each side. Visuals wider than the target get 0.
    val horizontalPadding = if (enforceMinimumTarget) {
        (owner.appearance.density.density * ABOUT_MINIMUM_TOUCH_TARGET_DP - visual.width).coerceAtLeast(0f) / 2f
    } else {
        0f
    }
    val verticalPadding = if (enforceMinimumTarget) {
        (owner.appearance.density.density * ABOUT_MINIMUM_TOUCH_TARGET_DP - visual.height).coerceAtLeast(0f) / 2f
    } else {
        0f
    }
    // Yields an empty Rect when capture returns null.
    return geometry.capture(
        visual,
        bounds = Rect(-horizontalPadding, -verticalPadding, visual.width + horizontalPadding, visual.height + verticalPadding)
    )?.let { nativeMergedRoleBoundsInScreen(it, visual.isLaidOut) } ?: android.graphics.Rect()
}
