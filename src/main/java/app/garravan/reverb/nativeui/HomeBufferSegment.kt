/*
 * Draws a rounded, tab-like clickable segment with an icon and a text label, centred together as
 * one group. `bind` stores the selection, recording, buffer and filled flags. When any of them
 * change, `updateTargets` picks a background and a foreground colour from the palette. It snaps to
 * them the first time and animates both with a 160 ms tween after that. While either animation
 * runs, the frame loop advances both each frame and calls `applyColors`, which repaints the fill
 * and tints the glyph and label. Accessibility is exposed as one merged tab node whose click runs
 * `action`.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlinx.coroutines.CoroutineScope
import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.AnimationVector4D
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class HomeBufferSegment(
    context: Context,
    environment: ReverbViewEnvironment,
    action: () -> Unit,
    scope: CoroutineScope,
) : HomeClickable(context, environment, action, 16f), NativeMergedRowAccessibilityHost {
    private val glyph = HomeGlyph(context, environment, ReverbIcon.OneShot)
    private val label = environment.paragraph(context, "", ReverbTextRole.LABEL_LARGE, environment.palette.onSurface)
    /**
     * Only the label is reported as an accessibility child; the glyph is left out.
     */
    private val accessibilityChildren: List<View> = listOf(label)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val backgroundMotion = colorMotion(Color.Transparent)
    private val foregroundMotion = colorMotion(Color(environment.palette.onSurfaceVariant))
    /**
     * Both floors start at 4.5, and `updateTargets` lowers them when the target colour pair cannot
     * reach that contrast.
     */
    private val transitionInk = HomeBufferInk().apply {
        endpointFloor = 4.5
        targetFloor = 4.5
    }
    private var selection = false
    /**
     * Stays false until the first `updateTargets`, so the first colours snap instead of animating.
     */
    private var initialized = false
    private var recording = false
    private var bufferEnabled = true
    private var filled = false
    /**
     * The state lambda is read on each query, so it reflects the current `isEnabled` and
     * selection; the click lambda returns true to report the action as handled.
     */
    override val mergedRowAccessibility: ReverbMergedRowAccessibility = ReverbMergedRowAccessibility(
        this,
        NativeMergedRowRole.TAB,
        { NativeMergedRowAccessibilityState(isEnabled, null, null, accessibilityChildren, selection) },
        {
            this.action()
            true
        },
        null,
    )
    /**
     * The loop keeps running only while either colour is still animating; each frame advances both
     * colours and then repaints.
     */
    private val frames = ViewFrameLoop(
        view = this,
        scope = scope,
        running = { backgroundMotion.running || foregroundMotion.running },
    ) { frameNanos, durationScale ->
        backgroundMotion.frame(durationScale, frameNanos)
        foregroundMotion.frame(durationScale, frameNanos)
        applyColors()
    }

    init {
        // A ViewGroup skips `onDraw` unless this is cleared, and the rounded background is painted
        // in `onDraw`.
        setWillNotDraw(false)
        addView(glyph)
        addView(label)
        addView(mergedRowAccessibility.roleView)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility
        // Keeps the screen reader on the merged node instead of stopping on the label by itself.
        label.isScreenReaderFocusable = false
    }

    override val accessibilityBoundsInView: Rect? get() = null
    override val hasAccessibilitySemanticNode: Boolean get() = true
    override val mergesAccessibilityDescendants: Boolean get() = true
    override fun addChildrenForAccessibility(children: ArrayList<View>) { mergedRowAccessibility.addChildrenForAccessibility(children) }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

    /**
     * Frames start when attached and are cancelled before detaching, so no frame callback outlives
     * the window.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); frames.request() }
    override fun onDetachedFromWindow() { frames.cancel(); super.onDetachedFromWindow() }

    private fun colorMotion(color: Color) =
        AnimatedValue(
            color,
            Color.VectorConverter(color.colorSpace),
            tween(durationMillis = 160),
        ) { AnimationVector4D(0f, 0f, 0f, 0f) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        // Width minus 12dp padding on each side; for example, 200px at density 2 gives 200 - 48 =
        // 152.
        val content = (width - dpToPixels(12) * 2).coerceAtLeast(0)
        val contentHeight = (height - dpToPixels(11) * 2).coerceAtLeast(0)
        val iconSize = dpToPixels(18)
        // The glyph is at most 18dp square, shrunk to fit the content width and height.
        glyph.measure(
            MeasureSpec.makeMeasureSpec(iconSize.coerceAtMost(content), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(contentHeight.coerceAtMost(iconSize), MeasureSpec.EXACTLY),
        )
        // The 7dp gap is capped at the space left after the glyph, so the label width never goes
        // negative; for example, content 152, glyph 36 and gap 14 leave the label up to 102px.
        val labelWidth = (content - glyph.measuredWidth - dpToPixels(7).coerceAtMost((content - glyph.measuredWidth).coerceAtLeast(0))).coerceAtLeast(0)
        label.measure(
            MeasureSpec.makeMeasureSpec(labelWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST),
        )
        // The height is the taller child plus 11dp above and below, clamped by `resolveSize` to
        // the parent's spec.
        val desiredHeight = max(glyph.measuredHeight, label.measuredHeight) + dpToPixels(11) * 2
        setMeasuredDimension(width, resolveSize(desiredHeight, heightMeasureSpec))
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val content = (width - dpToPixels(12) * 2).coerceAtLeast(0)
        // Uses the same gap rule as `onMeasure`, so the laid-out group matches the measured
        // widths.
        val gap = dpToPixels(7).coerceAtMost((content - glyph.measuredWidth).coerceAtLeast(0))
        val groupWidth = glyph.measuredWidth + gap + label.measuredWidth
        // Centers the glyph/label group horizontally and each child vertically.
        fun place(child: View, order: Int) {
            // `order` is a pixel offset from the group's start; for example, content 152 and group
            // width 130 put the group start at 11 + 24 = 35px.
            val childLeft = ((content - groupWidth) / 2f + order).roundToInt() + dpToPixels(12)
            val childTop = ((height - child.measuredHeight) / 2f).roundToInt()
            child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
        }
        // In right-to-left layouts the label comes first and the glyph follows after the gap.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            place(label, 0)
            place(glyph, label.measuredWidth + gap)
        } else {
            place(glyph, 0)
            place(label, glyph.measuredWidth + gap)
        }
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
    }

    override fun onDraw(canvas: Canvas) {
        // 16dp, capped at half the shorter side, so a short segment becomes a pill.
        val radius = min(16f * currentEnvironment.textDensity.density, (min(width, height) / 2f))
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
    }

    fun bind(
        text: String,
        icon: ReverbIcon,
        selection: Boolean,
        recording: Boolean,
        bufferEnabled: Boolean,
        filled: Boolean,
        enabled: Boolean,
        callback: () -> Unit,
    ) {
        // Text, icon and click handling are rebound on every call, but the colours are recomputed
        // only when a flag that affects them changes.
        val appearanceChanged = !initialized ||
            this.selection != selection ||
            this.recording != recording ||
            this.bufferEnabled != bufferEnabled ||
            this.filled != filled
        this.selection = selection
        this.recording = recording
        this.bufferEnabled = bufferEnabled
        this.filled = filled
        setSelected(selection)
        glyph.setIcon(icon)
        label.text = text
        bindClick(enabled, callback)
        if (appearanceChanged) updateTargets()
    }

    fun setEnvironment(environment: ReverbViewEnvironment) {
        // An environment change always recomputes the colour targets and the layout, because the
        // palette and density may differ.
        currentEnvironment = environment
        environment.bindParagraphStyle(label, ReverbTextRole.LABEL_LARGE, environment.palette.onSurface)
        glyph.setEnvironment(environment)
        updateTargets()
        invalidateOutline()
        requestLayout()
    }

    private fun updateTargets() {
        val palette = currentEnvironment.palette
        val targetBackground = Color(
            when {
                // Branch order matters: selected and recording wins over filled, and an unselected
                // segment gets a transparent background (0).
                selection && recording -> palette.primary
                filled && selection -> palette.tertiary
                selection -> reverbColorWithAlpha(0.74f, palette.primaryContainer)
                else -> 0
            },
        )
        val targetForeground = Color(
            when {
                selection && recording -> palette.onPrimary
                filled && selection -> palette.onTertiary
                // When selected but the buffer is disabled, the foreground is dimmed to 62% alpha;
                // when unselected, it uses 52% or 30% depending on `bufferEnabled`.
                selection && !bufferEnabled -> reverbColorWithAlpha(0.62f, palette.onPrimaryContainer)
                selection -> palette.onPrimaryContainer
                bufferEnabled -> reverbColorWithAlpha(0.52f, palette.onSurfaceVariant)
                else -> reverbColorWithAlpha(0.3f, palette.onSurfaceVariant)
            },
        )
        transitionInk.field = palette.surfaceContainerLow
        transitionInk.indication = palette.onSurface
        transitionInk.prepareBackground(targetBackground.toArgb())
        // The target contrast is the lower of 4.5 and what the target foreground actually reaches
        // against the target background. `endpointFloor` can only fall here and is restored in
        // `applyColors` once the animation settles.
        val requiredContrast = minOf(4.5, transitionInk.contrastBound(targetForeground.toArgb()))
        transitionInk.targetFloor = requiredContrast
        transitionInk.endpointFloor = minOf(transitionInk.endpointFloor, requiredContrast)
        if (!initialized) {
            initialized = true
            backgroundMotion.snap(targetBackground)
            foregroundMotion.snap(targetForeground)
        } else {
            // After the first bind, both colours animate toward their new targets, scaled by the
            // frame loop's duration scale.
            val duration = frames.durationScale
            backgroundMotion.target(targetBackground, duration)
            foregroundMotion.target(targetForeground, duration)
        }
        indication.updateColor(palette.onSurface)
        applyColors()
        // Starts the frame loop so that a newly targeted animation gets frames.
        frames.request()
    }

    private fun applyColors() {
        fill.color = backgroundMotion.value.toArgb()
        val contentColor = foregroundMotion.value.toArgb()
        // While animating, fall back to black or white (keeping alpha) if the content loses contrast.
        val resolvedContent = if (backgroundMotion.running || foregroundMotion.running) {
            transitionInk.prepareBackground(fill.color)
            when {
                transitionInk.contrastBound(contentColor) >= transitionInk.endpointFloor -> contentColor
                // `and -0x1000000` keeps only the alpha, which gives black, and adding `or
                // 0xffffff` gives white; the one with higher contrast is used, and a tie picks
                // black.
                transitionInk.contrastBound(contentColor and -0x1000000) >=
                    transitionInk.contrastBound((contentColor and -0x1000000) or 0xffffff) ->
                    contentColor and -0x1000000
                else -> (contentColor and -0x1000000) or 0xffffff
            }
        } else {
            // Once both colours are idle, the floor returns to the target value for the next
            // transition.
            transitionInk.endpointFloor = transitionInk.targetFloor
            contentColor
        }
        glyph.setTint(resolvedContent)
        label.setTextColor(resolvedContent)
        invalidate()
    }

    /**
     * The result is rounded to whole pixels; for example, 7dp at density 2.625 is 18.375, which
     * rounds to 18.
     */
    private fun dpToPixels(value: Int): Int = (value * currentEnvironment.textDensity.density).roundToInt()
}
