/*
 * A circular close control that centres one AboutCloseVisual child, caps it at 40dp, and sends its
 * touches to a ReverbClickController after shifting their coordinates into the child's space. The
 * controller's environment accepts a down only inside the child's inscribed circle, or, for
 * fingers, inside a 48dp target box around it. Each attach marks the controller attached and binds
 * it to a callback that performs the visual's click, which runs action. Detach notifies the
 * controller before the view leaves the window. Layout passes the child's final size to the row
 * indication.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class AboutCloseButton(
    context: Context,
    var appearance: AboutContentAppearance,
    var action: () -> Unit,
) : ViewGroup(context) {
    /**
     * One identity object per button, passed to the controller in every bind, so repeated attaches
     * reuse the same key.
     */
    val key = Any()
    val visual = AboutCloseVisual(context, appearance.palette.onSurfaceVariant)
    internal val indication =
        ReverbRowIndication.install(visual, appearance.palette.onSurface, context::reverbAnimatorDurationScale)
    val controller =
        ReverbClickController(
            visual,
            object : NativeClickEnvironment {
                // A 48dp minimum target: at density 2.0 it is 96px, and the height reuses it, so
                // the target is square.
                override val minimumTouchWidthPx: Float
                    get() = appearance.density.density * 48f
                override val minimumTouchHeightPx: Float
                    get() = minimumTouchWidthPx
                // Reads the button's mutable property on every access, so a root assigned after
                // construction is still seen by the controller.
                override val nativeInputRoot: View?
                    get() = this@AboutCloseButton.nativeInputRoot

                override fun longPressOwnershipChanged(agreed: Boolean) = Unit

                override fun interestedParent(event: MotionEvent): Boolean = false

                // The coordinates are already relative to the visual. Example: an 80x80 visual has
                // radius 40, and point (70,70) gives 30²+30²=1800 > 1600, so the circle test
                // fails. At density 2.0 a finger still hits, because the slop is (96-80)/2=8 and
                // the box spans -8..88.
                override fun admitDown(event: MotionEvent): Boolean {
                    val visualWidth = visual.width.toFloat()
                    val visualHeight = visual.height.toFloat()
                    val x = event.x
                    val y = event.y
                    val radius = min(visualWidth, visualHeight) / 2f
                    val dx = x - visualWidth / 2f
                    val dy = y - visualHeight / 2f
                    if (dy * dy + dx * dx <= radius * radius) {
                        return true
                    }
                    // Fingers also hit within the minimum touch target around the circle.
                    if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
                        // The slop is zero once the visual reaches the target size on that axis,
                        // and it never goes negative.
                        val slopX = max(0f, minimumTouchWidthPx - visualWidth) / 2f
                        val slopY = max(0f, minimumTouchWidthPx - visualHeight) / 2f
                        if (x >= -slopX && x <= visualWidth + slopX &&
                            y >= -slopY && y <= visualHeight + slopY
                        ) {
                            return true
                        }
                    }
                    // Non-finger tools, such as a mouse or stylus, register a down only inside the
                    // circle itself.
                    return false
                }
            },
            ReverbRowIndicationSink(indication) { x: Float, y: Float, out: PointF -> out.set(x, y) },
        )
    val clickEndpoint = ReverbClickPhaseEndpoint(controller)
    var nativeInputRoot: AboutWindowRoot? = null

    init {
        // The wrapper stays out of the accessibility tree, so the visual, which carries the close
        // label, is the only node announced.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        visual.owner = this
        visual.glyph.contentDescription = context.resources.getString(R.string.close)
        // The action is read at click time, so reassigning action later changes what both real
        // clicks and the bound performClick run.
        visual.setOnClickListener { action() }
        addView(visual)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // attached is set before bind, so the controller is already marked attached when the
        // binding arrives.
        controller.bind(NativeClickBinding(key, true, { visual.performClick() }))
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // With 120px available at density 2.0, the visual is measured 80x80. The button itself
        // always takes the full spec sizes, whatever the spec mode.
        val limit = (appearance.density.density * 40f).roundToInt()
        visual.measure(
            MeasureSpec.makeMeasureSpec(min(width, limit), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(min(height, limit), MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centres the child. For example, a width of 120 with an 80px child gives left = 20.
        val childLeft = ((width - visual.measuredWidth) / 2f).roundToInt()
        val childTop = ((height - visual.measuredHeight) / 2f).roundToInt()
        visual.layout(
            childLeft,
            childTop,
            childLeft + visual.measuredWidth,
            childTop + visual.measuredHeight,
        )
        // Runs after the child's layout, so the indication receives the final size rather than the
        // measured size.
        indication.onMeasured(appearance.density.density, visual.width, visual.height)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A copy is offset so the caller's event keeps its coordinates. The finally block recycles
        // the copy even if the controller throws.
        val childEvent = MotionEvent.obtain(event)
        try {
            childEvent.offsetLocation(-visual.left.toFloat(), -visual.top.toFloat())
            return controller.touch(childEvent)
        } finally {
            childEvent.recycle()
        }
    }
}
