/*
 * The export action at the end of the range export controls: a save glyph (or, while the audio
 * selection is still being prepared, a loading spinner put in front of it) and the export label,
 * clickable through its own click controller. NativeCaptureContentView binds its colours, action
 * and enabled state on every render.
 */
package app.garravan.reverb.nativeui

import android.animation.ValueAnimator
import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickEnvironment
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

/**
 * Lays out the glyph, an optional loading view in the glyph's place, and the label as one group
 * centred in the button, mirrored for right-to-left layouts. Click listener, controller binding
 * and accessibility clicks all end in run, which ignores them while disabled and otherwise plays
 * feedback before the action. The controller must be marked attached and bound on attach, and told
 * of detachment before the view leaves the window.
 */
internal class ExportContent(
    context: Context,
    var environment: ReverbViewEnvironment,
    private val feedback: () -> Unit,
    val scope: CoroutineScope,
) : ViewGroup(context), NativeClickPhaseHost {
    /**
     * The same object is passed in every binding made on attach.
     */
    val identity = Any()
    /**
     * Defaults to a no-op, so an enabled click before an action is bound only plays feedback.
     */
    var action: () -> Unit = {}
    val label = environment.paragraph(context, context.getString(R.string.export), ReverbTextRole.LABEL_LARGE, environment.palette.onPrimary)
    val glyph = OnboardingIconView(context, ReverbIcon.Save, environment.palette.onPrimary)
    var loadingView: ReverbIncidentLoadingView? = null
    val indication = ReverbRowIndication(this) { ValueAnimator.getDurationScale() }.also {
        it.updateColor(environment.palette.onPrimary)
        addOnAttachStateChangeListener(it)
        foreground = it
    }
    val controller = ReverbClickController(
        this,
        object : NativeClickEnvironment {
            override val nativeInputRoot: View get() = rootView
            // Read on each access, so density changes apply; at density 2.75 this is 132px.
            override val minimumTouchWidthPx: Float get() = 48f * environment.textDensity.density
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
            // A press starts only inside the view's own bounds, with x in 0 until width and y in 0
            // until height.
            override fun admitDown(event: MotionEvent): Boolean =
                event.x >= 0f && event.y >= 0f && event.x < width && event.y < height
            override fun interestedParent(event: MotionEvent): Boolean = false
            override fun longPressOwnershipChanged(owned: Boolean) = Unit
        },
        ReverbRowIndicationSink(indication) { x, y, result -> result.set(x, y) },
    )
    override val nativeClickEndpoint: NativeClickPhaseEndpoint = ReverbClickPhaseEndpoint(controller)

    init {
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        label.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        contentDescription = context.getString(R.string.export)
        addView(glyph)
        addView(label)
        setOnClickListener { run() }
    }

    private fun run() {
        if (!isEnabled) return
        feedback()
        action()
    }

    override fun performClick(): Boolean {
        // Returns the enabled state rather than super's result, so a disabled button reports the
        // click as not handled.
        super.performClick()
        return isEnabled
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        controller.attached = true
        // The binding captures isEnabled as it is at attach time.
        controller.bind(NativeClickBinding(identity, isEnabled, { run() }))
    }

    override fun onDetachedFromWindow() {
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    /**
     * The controller sees the key first; the default handling runs only if it declines.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = controller.key(event) || super.onKeyDown(keyCode, event)

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = controller.key(event) || super.onKeyUp(keyCode, event)

    /**
     * Rounds to whole pixels; 16dp at density 2.625 gives 42px.
     */
    private fun dp(value: Float) = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val icon = MeasureSpec.makeMeasureSpec(dp(24f), MeasureSpec.EXACTLY)
        glyph.measure(icon, icon)
        loadingView?.measure(icon, icon)
        val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        label.measure(unspecified, unspecified)
        // 16dp at both ends and 8dp between the 24dp glyph and the label.
        val wanted = dp(16f) * 2 + dp(24f) + dp(8f) + label.measuredWidth
        // Never shorter than 48dp unless the parent's spec forces it.
        val height = resolveSize(max(dp(48f), label.measuredHeight), heightMeasureSpec)
        setMeasuredDimension(resolveSize(wanted, widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = dp(24f) + dp(8f) + label.measuredWidth
        // Centres the group; at density 1 with a 60px label and a 300px width, content is 92px and
        // x is 104.
        var x = (width - contentWidth) / 2
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        fun place(view: View, start: Int) {
            // In RTL the start offset is measured from the right edge, so the glyph sits on the
            // right.
            val left = if (rtl) width - start - view.measuredWidth else start
            val top = (height - view.measuredHeight) / 2
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
        place(glyph, x)
        // Same position as the glyph, so the spinner covers it.
        loadingView?.let { place(it, x) }
        x += dp(24f) + dp(8f)
        place(label, x)
        // Sizes the row indication to the view's full bounds after each layout.
        indication.onMeasured(0f, width, height)
    }
}
