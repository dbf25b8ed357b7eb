/*
 * Builds a settings top bar. An outer view draws a noise background, applies window insets and
 * takes every touch. It wraps an inner row holding a navigation button, a centred title and a done
 * button. The inner onMeasure stores wrapper widths and paddings in fields that its onLayout then
 * reads, so each layout depends on the measure before it. A hint tints both buttons through two
 * ColorDrawables: paintHint sets the tint, animateHint fades it from full strength to zero, and
 * close or detachment clears it.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.tween
import garravan.ui.graphics.NoiseDrawable

internal class ReverbSettingsTopBarView(
    context: Context,
    environment: ReverbViewEnvironment,
    private val animationScope: CoroutineScope,
    onAction: () -> android.view.View,
) : ViewGroup(context),
    AutoCloseable {
    /**
     * The second argument is passed through unchanged to NoiseDrawable.
     */
    private val noise = NoiseDrawable(environment.palette.surface, 0x5A17)
    private val content = TopBarContent(context, environment, onAction)
    private val hintProgress = Animatable(0f)
    private val navigationHint = ColorDrawable()
    private val doneHint = ColorDrawable()
    /**
     * Compared by identity in animateHint's finally block, so only the run whose token is still
     * current clears the tint; close resets it to null.
     */
    private var hint: Any? = null
    private var hintJob: Job? = null
    private var hintStrength = 0f
    private var hintColor = environment.palette.onSurface
    private var insets = NativeSettingsTopBarInsets(0, 0, 0)
    val done get() = content.done
    val navigation get() = content.navigation
    val title get() = content.title
    val contentClipView: View get() = content
    /**
     * Pointer node tied to this view whose dispatch and cancel do nothing, so events routed to it
     * are dropped.
     */
    val touchShieldNode = object : NativeViewPhasePointerNode {
        override val view = this@ReverbSettingsTopBarView

        override fun dispatch(
            event: NativeDragPointerEvent,
            pass: NativePointerPass
        ) {
        }

        override fun cancel() = Unit
    }
    init {
        background = noise
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        addView(content)
        // The two hint drawables become the buttons' backgrounds, so a later paintHint recolours
        // both buttons without touching their layout.
        navigation.visual.background = navigationHint
        done.visual.background = doneHint
    }
    /**
     * Returning true consumes every touch the children leave unhandled, so it does not reach views
     * behind the bar.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean = true
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED width makes require throw IllegalArgumentException.
        require(MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) { "Released TopAppBarMeasurePolicy requires bounded width" }
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = (width - insets.left - insets.right).coerceAtLeast(0)
        // The child gets the height left after the top inset as an upper bound; with a height of
        // 200 and a top inset of 50 it gets AT_MOST 150. An unbounded parent height stays
        // unbounded.
        val childHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else MeasureSpec.makeMeasureSpec((MeasureSpec.getSize(heightMeasureSpec) - insets.top).coerceAtLeast(0), MeasureSpec.AT_MOST)
        content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), childHeight)
        // The measured height is the top inset plus the content height, resolved against the
        // parent's spec.
        setMeasuredDimension(width, resolveSize(insets.top + content.measuredHeight, heightMeasureSpec))
    }
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentLeft = insets.left
        val contentTop = insets.top
        // The content is offset by the left and top insets; the right inset only narrows it
        // through the width taken off in onMeasure.
        content.layout(contentLeft, contentTop, contentLeft + content.measuredWidth, contentTop + content.measuredHeight)
    }
    fun setRemainingWindowInsets(value: NativeSettingsTopBarInsets) {
        require(value.left >= 0 && value.top >= 0 && value.right >= 0)
        // An unchanged value returns early, so no layout pass is requested.
        if (value == insets) return
        insets = value
        requestLayout()
    }
    fun paintHint(value: Float) {
        hintStrength = value
        val color = hintColor
        // The value is clamped to 0..1 before scaling, so 1 or more gives an alpha of 0.18, 0.5
        // gives 0.09, and a negative value gives 0.
        val withAlpha = reverbColorWithAlpha(value.coerceIn(0f, 1f) * 0.18f, color)
        navigationHint.color = withAlpha
        doneHint.color = withAlpha
    }
    private suspend fun animateHint(expected: Any?) {
        // Show the hint at full strength, then fade it out (or just hold it when animations are off).
        try {
            hintProgress.snapTo(1f)
            paintHint(1f)
            // With the animator duration scale at 0 the full hint is held for 600 ms; otherwise
            // progress animates from 1 to 0 over 600 ms and repaints on every frame.
            if (context.reverbAnimatorDurationScale() == 0f) delay(600L) else hintProgress.animateTo(0f, tween(600)) { paintHint(value) }
        } finally {
            // The tint is cleared only if no newer hint has replaced the expected one, so a newer
            // hint keeps its colour.
            if (hint === expected) paintHint(0f)
        }
    }
    override fun close() {
        // Setting hint to null first stops a cancelled animateHint from repainting in its finally
        // block; the explicit paintHint(0f) below clears the tint instead.
        hint = null
        hintJob?.cancel()
        hintJob = null
        paintHint(0f)
        navigation.cancelInput()
        done.cancelInput()
    }
    override fun onDetachedFromWindow() {
        // Detaching cancels the job and clears the tint but, unlike close, leaves the hint token
        // and the button input untouched.
        hintJob?.cancel()
        hintJob = null
        paintHint(0f)
        super.onDetachedFromWindow()
    }
    private class TopBarContent(
        context: Context,
        var environment: ReverbViewEnvironment,
        onAction: () -> android.view.View,
    ) : ViewGroup(context) {
        val navigation = ReverbStandardIconButtonView(context, environment, onAction, 40f)
        val title = environment.paragraph(context, context.getString(R.string.settings_title), ReverbTextRole.TITLE_LARGE, environment.palette.onSurface)
        val done = ReverbStandardIconButtonView(context, environment, onAction, 40f)
        /**
         * The row height used for vertical centring, which can differ from the height finally
         * assigned.
         */
        private var logicalHeight = 0
        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            clipChildren = false
            clipToPadding = false
            addView(navigation)
            addView(title)
            addView(done)
        }
        override fun draw(canvas: Canvas) {
            // Everything the row draws, its children included, is clipped to its bounds;
            // restoreToCount in finally keeps the canvas balanced even if drawing throws.
            val count = canvas.save()
            try {
                canvas.clipRect(0, 0, width, height)
                super.draw(canvas)
            } finally {
                canvas.restoreToCount(count)
            }
        }
        private var navigationPadding = 0
        private var actionPadding = 0
        private var navigationWrapperWidth = 0
        private var titleWrapperWidth = 0
        private var actionWrapperWidth = 0
        private var titlePadding = 0
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val maximum = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE else MeasureSpec.getSize(heightMeasureSpec)
            val childHeight = if (maximum == Int.MAX_VALUE) MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED) else MeasureSpec.makeMeasureSpec(maximum, MeasureSpec.AT_MOST)
            navigationPadding = (4f * environment.textDensity.density).roundToInt()
            actionPadding = (4f * environment.textDensity.density).roundToInt()
            navigation.measure(MeasureSpec.makeMeasureSpec((width - navigationPadding).coerceAtLeast(0), MeasureSpec.AT_MOST), childHeight)
            done.measure(MeasureSpec.makeMeasureSpec((width - actionPadding).coerceAtLeast(0), MeasureSpec.AT_MOST), childHeight)
            navigationWrapperWidth = minOf(width, navigation.measuredWidth + navigationPadding)
            actionWrapperWidth = minOf(width, done.measuredWidth + actionPadding)
            // The title gets what the two button wrappers leave. At density 2 with 48 px buttons,
            // each padding is 8 px and each wrapper 56 px, so a width of 400 leaves 288 and the
            // title is measured AT_MOST 272.
            val titleWidth = (width - navigationWrapperWidth - actionWrapperWidth).coerceAtLeast(0)
            titlePadding = (4f * environment.textDensity.density).roundToInt()
            title.measure(MeasureSpec.makeMeasureSpec((titleWidth - titlePadding * 2).coerceAtLeast(0), MeasureSpec.AT_MOST), childHeight)
            titleWrapperWidth = minOf(titleWidth, title.measuredWidth + titlePadding * 2)
            // The row is at least 64 dp tall and grows to fit a taller title.
            logicalHeight = maxOf((64f * environment.textDensity.density).roundToInt(), title.measuredHeight)
            setMeasuredDimension(width, resolveSize(logicalHeight, heightMeasureSpec))
        }
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            val total = width
            val height = logicalHeight
            val startEdge = if (rtl) total - navigationWrapperWidth else 0
            // Left bound for the title: the navigation wrapper width, but never less than 12 dp.
            val link = maxOf((12f * environment.textDensity.density).roundToInt(), navigationWrapperWidth)
            // Centre the title, but keep it clear of the navigation and action buttons.
            var titleLeft = ((total - titleWrapperWidth) * 0.5f).roundToInt()
            // The title is centred, pushed right past link, or else pulled left off the action
            // wrapper. With a width of 400, a title wrapper of 260 and an action wrapper of 100,
            // the centre is 70, which ends at 330, past 300, so it moves to 40.
            if (titleLeft < link) titleLeft += link - titleLeft
            else if (titleLeft + titleWrapperWidth > total - actionWrapperWidth) titleLeft += total - actionWrapperWidth - (titleLeft + titleWrapperWidth)
            // The position is computed left to right and then mirrored for RTL.
            if (rtl) titleLeft = total - titleLeft - titleWrapperWidth
            // In RTL this expression reduces to 0, putting the action wrapper at the left edge.
            val endEdge = if (rtl) total - (total - actionWrapperWidth) - actionWrapperWidth else total - actionWrapperWidth
            val navY = (height - navigation.measuredHeight) / 2
            val titleY = (height - title.measuredHeight) / 2
            val actionY = (height - done.measuredHeight) / 2
            // Offset that centres the logical row inside the actual height; it is negative when
            // the assigned height is smaller than logicalHeight.
            val paddedTop = (this.height - height) / 2
            // In LTR the button sits one padding in from the left; in RTL this works out to the
            // width minus the button's width minus the padding, a mirror of the LTR position.
            val navX = startEdge + if (rtl) navigationWrapperWidth - navigation.measuredWidth - navigationPadding else navigationPadding
            navigation.layout(navX, navY + paddedTop, navX + navigation.measuredWidth, navY + paddedTop + navigation.measuredHeight)
            val titleX = titleLeft + if (rtl) titleWrapperWidth - title.measuredWidth - titlePadding else titlePadding
            title.layout(titleX, titleY + paddedTop, titleX + title.measuredWidth, titleY + paddedTop + title.measuredHeight)
            val doneX = endEdge + if (rtl) actionWrapperWidth - done.measuredWidth else 0
            done.layout(doneX, actionY + paddedTop, doneX + done.measuredWidth, actionY + paddedTop + done.measuredHeight)
        }
    }
}
