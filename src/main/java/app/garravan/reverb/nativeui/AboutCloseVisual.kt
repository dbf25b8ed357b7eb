/*
 * Draws the close button's circular surface and forwards touch, activation-key, hover and focus
 * input to the owning button's controller. Clipping is a circle with a radius of half the shorter
 * side, done by the view outline on hardware canvases and by a Path on software canvases. The
 * glyph is centred and capped at 24dp, and a non-null semanticRole is stretched to the full
 * bounds. owner must be assigned before any input reaches this view.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import kotlin.math.min
import kotlin.math.roundToInt

/** Visual shell for the circular content close button. */
class AboutCloseVisual(
    context: Context,
    glyphColor: Int,
) : ViewGroup(context) {
    /**
     * Assigned by AboutCloseButton's init. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var owner: AboutCloseButton
    val glyph = AboutCloseGlyph(context, glyphColor)
    /**
     * When non-null, it is measured and laid out to this view's full size.
     */
    var semanticRole: View? = null
    /**
     * Rebuilt on every size change and used only when drawing to a software canvas.
     */
    val clip = Path()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        addView(glyph)
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // An 80x80 view gets radius 40, which makes a full circle. A 100x80 view gets a
                // pill shape with radius 40.
                outline.setRoundRect(0, 0, width, height, min(width, height) / 2f)
            }
        }
    }

    /**
     * Reports the plain View class name to accessibility services.
     */
    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val childLeft = ((width - glyph.measuredWidth) / 2f).roundToInt()
        val childTop = ((height - glyph.measuredHeight) / 2f).roundToInt()
        glyph.layout(
            childLeft,
            childTop,
            childLeft + glyph.measuredWidth,
            childTop + glyph.measuredHeight,
        )
        semanticRole?.layout(0, 0, width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // At density 2.0 an 80px visual measures the glyph at 48px, and onLayout then places it at
        // (16,16).
        val limit = (resources.displayMetrics.density * 24f).roundToInt()
        glyph.measure(
            MeasureSpec.makeMeasureSpec(min(width, limit), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(min(height, limit), MeasureSpec.EXACTLY),
        )
        semanticRole?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Rewinding clears the old circle before the new one is added, and invalidateOutline makes
        // the outline provider recompute for the new size.
        clip.rewind()
        clip.addRoundRect(
            RectF(0f, 0f, w.toFloat(), h.toFloat()),
            min(w, h) / 2f,
            min(w, h) / 2f,
            Path.Direction.CW,
        )
        invalidateOutline()
    }

    override fun draw(canvas: Canvas) {
        // Hardware canvases are already clipped by clipToOutline, so the path clip is needed only
        // in software rendering.
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        val count = canvas.save()
        try {
            canvas.clipPath(clip)
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(count)
        }
    }

    /**
     * No offset is needed here, because events dispatched to this view are already in its own
     * coordinates.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = owner.controller.touch(event)

    /**
     * Only these four activation keys go to the controller, whose result is returned. All other
     * keys use default dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        when (event.keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_SPACE,
            -> owner.controller.key(event)

            else -> super.dispatchKeyEvent(event)
        }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // The default hover handling always runs first, even when the controller consumes the
        // event.
        val superResult = super.onHoverEvent(event)
        return owner.controller.hover(event) || superResult
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // The controller is told after the base view has updated its focus state.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        owner.controller.focusChanged(gainFocus)
    }
}
