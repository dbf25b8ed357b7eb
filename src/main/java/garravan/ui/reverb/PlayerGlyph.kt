/*
 * Draws one icon drawable that fills the view and is tinted by an animated color transition. The
 * transition is handed applyColor, which reads its current color, tints the drawable and requests
 * a redraw. Size, layout direction and visibility changes are passed on to the drawable so it
 * matches the view.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.View

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeColorScheme

/** A player glyph whose icon tint follows an animated color transition. */
class PlayerGlyph(
    context: Context,
    var environment: ReverbEnvironment,
    val glyph: ReverbIcon,
) : View(context) {
    var drawable: ReverbIconDrawable = ReverbIconDrawable(
        glyph,
        environment.theme.density.density,
        (environment.theme.palette as NativeColorScheme).onSurface,
    )

    /**
     * Holds one color, read back as index 0, starting at the palette's onSurface.
     */
    val colorMotion = ViewColorTransition(
        this,
        intArrayOf((environment.theme.palette as NativeColorScheme).onSurface),
        ::applyColor,
        null,
    )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // The SDK check is needed because force dark exists only from API 29. Turning it off stops
        // the system from recoloring the tinted glyph.
        if (Build.VERSION.SDK_INT >= 29) isForceDarkAllowed = false
    }

    private fun applyColor() {
        drawable.setTint(colorMotion.color(0))
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The drawable's bounds are set only here, so they always cover the whole view.
        drawable.setBounds(0, 0, w, h)
    }

    override fun onDraw(canvas: Canvas) {
        drawable.draw(canvas)
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        drawable.setLayoutDirection(layoutDirection)
    }

    override fun onDetachedFromWindow() {
        // The false argument asks the drawable not to restart its animations when its visibility
        // changes.
        drawable.setVisible(false, false)
        invalidate()
        super.onDetachedFromWindow()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        drawable.setVisible(isVisible, false)
        invalidate()
    }
}
