/*
 * One menu row: a view group that places an optional leading check glyph and a paragraph of text
 * inside a rounded rectangle, and routes touch, hover, key, focus and accessibility input through
 * a click controller. Every activation path ends in performClick, which runs the action callback
 * only while the row is open, enabled and its NativeMenuColumn parent admits input; the same gate
 * strips the accessibility click. The click binding is made at construction and renewed on each
 * attach unless close has run, which clears the callback and unbinds.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.StaticLayout
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.util.Pools
import androidx.core.view.ViewCompat
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.graphics.Matrix
import garravan.ui.common.SlotHolder4
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.RowIndication
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbMenuIcons
import garravan.ui.text.TextStyle
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

class NativeMenuRowView(
    context: Context,
    textStyle: TextStyle,
    val density: DensityWithConverter,
    renderPool: Pools.SimplePool<StaticLayout.Builder>,
    colors: NativeMenuColors,
    val icons: ReverbMenuIcons,
    val interestedParent: (View) -> Boolean,
) : ViewGroup(context), AutoCloseable {
    val text = ParagraphView(
        context, textStyle, density, renderPool, colors.muted,
    ).also(NativeModalTextSurface::bindTree)

    val check = ReverbGlyphView(
        context, ReverbMenuIcons.check, colors.primary,
    ).also { glyph -> glyph.setUseTextSurfaceContrast(true) }

    /**
     * Padding used only when leading is false; leading rows use a 12dp side inset and no vertical
     * padding instead.
     */
    val horizontal = dp(16f)
    val vertical = dp(8f)
    val radius = density.density * 12f
    val clip = Path()
    val indication = Matrix.install(this, colors.ink) { Matrix.readCachedAnimatorDurationScale(context) }
    /**
     * A down is admitted only while the owning menu admits input; the row is its own touch target
     * and yields to a parent that is interested in the gesture.
     */
    val input = ViewClickController(
        this,
        object : NativeClickEnvironment {
            override fun admitDown(event: MotionEvent): Boolean = ownerAdmitsInput
            override val nativeInputRoot: View get() = rootView
            override fun interestedParent(parentEvent: MotionEvent): Boolean =
                this@NativeMenuRowView.interestedParent(this@NativeMenuRowView)
            override val minimumTouchWidthPx: Float get() = 0f
            override val minimumTouchHeightPx: Float get() = 0f
            override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
        },
        SlotHolder4(indication) { },
    )

    var leading = false
    var action: (() -> Unit)? = null
    /**
     * Set only by close; afterwards performClick returns false and attaching no longer rebinds
     * input.
     */
    var closed = false
    var pointerRoot: View? = null

    init {
        clipChildren = false
        clipToPadding = false
        clipToOutline = true
        isClickable = true
        isFocusable = true
        // Blocking descendant focus keeps focus on the row itself, so activation keys arrive at
        // this view's onKeyDown and onKeyUp.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        ViewCompat.setScreenReaderFocusable(text, false)
        // The outline gives the rounded clip under hardware drawing; software drawing uses the
        // clip path built in onSizeChanged.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        if (Build.VERSION.SDK_INT >= 29) {
            outlineSpotShadowColor = Color.TRANSPARENT
        }
        addView(text)
        addView(check)
        input.bind(NativeClickBinding(
            ownerKey = this,
            enabled = true,
            onClick = ::performClick,
        ))
    }

    fun dp(value: Float) = (density.density * value).roundToInt()

    /**
     * At density 1 with leading, a 150px text gives 150 + 12*2 + 24 + 12 = 210; without leading,
     * 150 + 16*2 = 182. Results are clamped to 112..280dp, so 300px of leading text yields 280.
     */
    fun maxIntrinsicWidth() =
        (max(text.maxIntrinsicTextWidth(), 0) + (if (leading) dp(12f) else horizontal) * 2 +
                if (leading) dp(24f) + dp(12f) else 0).coerceIn(dp(112f), dp(280f))

    private val ownerAdmitsInput: Boolean
        get() = (parent as? NativeMenuColumn)?.rowInputAllowed?.invoke() != false

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        if (!ownerAdmitsInput) {
            info.isEnabled = false
            info.isClickable = false
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
        }
        info.className = View::class.java.name
        info.isSelected = false
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        if (action == AccessibilityNodeInfo.ACTION_CLICK && !ownerAdmitsInput) false
        else super.performAccessibilityAction(action, arguments)

    /**
     * At density 1 and width 200 with leading: available = 176, glyph 24, gap 12, so the text gets
     * at most 140. At width 30, available = 6, the glyph shrinks to 6 and the gap to 0.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val available = (width - (if (leading) dp(12f) else horizontal) * 2).coerceAtLeast(0)
        val leadingSize = if (leading) min(dp(24f), available) else 0
        val gap = if (leading) min(dp(12f), available - leadingSize) else 0
        if (leading) check.measure(exact(leadingSize), exact(dp(24f)))
        text.measure(
            atMost(available - leadingSize - gap),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // Leading rows take max(48, text, 24) with no padding; other rows take max(48, text + 16).
        val height = max(
            dp(48f), max(
                text.measuredHeight,
                if (leading) check.measuredHeight else 0,
            ) + if (leading) 0 else vertical * 2,
        )
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val inset = if (leading) dp(12f) else horizontal
        var textLeft = inset
        if (leading) textLeft += check.measuredWidth + dp(12f)
        // In RTL the text's left edge is mirrored, so it sits the same distance from the right
        // edge.
        if (rtl) textLeft = width - textLeft - text.measuredWidth
        val textTop = ((height - text.measuredHeight) / 2f).roundToInt()
        text.layout(
            textLeft, textTop, textLeft + text.measuredWidth, textTop + text.measuredHeight,
        )
        if (leading) {
            // The glyph starts at the inset on the left, then is mirrored to the right edge for
            // RTL, ending opposite the text.
            var glyphLeft = if (leading) inset else width - inset - check.measuredWidth
            if (rtl) glyphLeft = width - glyphLeft - check.measuredWidth
            val glyphTop = ((height - check.measuredHeight) / 2f).roundToInt()
            check.layout(
                glyphLeft, glyphTop, glyphLeft + check.measuredWidth,
                glyphTop + check.measuredHeight,
            )
        }
        // The pressed indication is resized to the laid-out bounds on every layout pass.
        indication.onMeasured(density.density, width, height)
    }

    /**
     * The path is rebuilt only when the size changes; it is used solely by the software branch of
     * draw.
     */
    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        clip.rewind()
        clip.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, Path.Direction.CW)
        invalidateOutline()
    }

    /**
     * Hardware canvases rely on clipToOutline; software canvases clip to the path, restored in
     * finally even if drawing throws.
     */
    override fun draw(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        val checkpoint = canvas.save()
        try {
            canvas.clipPath(clip)
            super.draw(canvas)
        } finally {
            canvas.restoreToCount(checkpoint)
        }
    }

    override fun onTouchEvent(event: MotionEvent) = input.touch(event)
    override fun onHoverEvent(event: MotionEvent): Boolean {
        val consumed = input.hover(event)
        // Default hover handling still runs, and the event counts as consumed if either the
        // controller or super took it.
        return super.onHoverEvent(event) || consumed
    }
    // Activation keys go to the click controller; other keys take the default path.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event)
        else super.onKeyDown(keyCode, event)
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (Matrix.isNativeClickActivationKey(keyCode)) input.key(event)
        else super.onKeyUp(keyCode, event)
    /**
     * super.performClick runs before the callback, so listeners and accessibility click events
     * fire first; with no callback the click is ignored and false is returned.
     */
    override fun performClick(): Boolean {
        if (!closed && isEnabled && ownerAdmitsInput) {
            val callback = action
            if (callback != null) {
                super.performClick()
                callback()
                return true
            }
        }
        return false
    }

    override fun onFocusChanged(
        gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The attached flag is set even for a closed row; only rebinding is skipped.
        input.attached = true
        if (closed) return
        input.bind(NativeClickBinding(
            ownerKey = this,
            enabled = isEnabled,
            onClick = ::performClick,
        ))
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        input.cancel()
    }

    override fun onDetachedFromWindow() {
        // The controller is told about detachment before the view finishes detaching.
        input.detached()
        super.onDetachedFromWindow()
    }

    override fun close() {
        // Clearing the callback and binding and cancelling pending input ensures no later event
        // can invoke the action.
        closed = true
        action = null
        input.bind(null)
        input.cancel()
    }
}
