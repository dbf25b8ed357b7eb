/*
 * Renders one tab-like segment of a home buffer row: a glyph and a one-line label over a rounded
 * fill, whose background and foreground colors animate toward targets chosen from the selection,
 * recording, filled, enabled and known-state flags. bind stores the flags, swaps the icon and
 * calls updateTargets only when a flag changed. updateTargets picks target colors, sets a contrast
 * floor for the ink against the surface painted behind the text, and then snaps or animates the
 * two color motions. The frame loop calls applyColors on each frame while a motion runs, and the
 * whole segment reports itself as one merged TAB accessibility node.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import kotlinx.coroutines.CoroutineScope

import garravan.ui.animation.AnimatedValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.tween
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.components.NativeBufferSegmentInk
import garravan.ui.components.srgbColorWithAlpha
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.noiseSurfaceRange
import garravan.ui.graphics.noiseSurfaceRangeOver
import garravan.ui.graphics.toArgb
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole

import kotlin.math.max
import kotlin.math.roundToInt

class HomeBufferSegment(
    context: Context,
    environment: ReverbEnvironment,
    nativeRoot: () -> View,
    frameScope: CoroutineScope,
) : HomeClickable(context, environment, nativeRoot, 16f, true),
    NativeMergedRowAccessibilityHost
{
    // Stays false until the first updateTargets, so the first bind always counts as changed and
    // the first colors snap instead of animating.
    var initialized = false
    var selection = false
    var recording = false
    var bufferEnabled = true
    var filled = false
    var stateKnown = true
    // When false, captureSurfaceRange ignores captureSurface and derives a surface from the
    // palette instead.
    var hasCaptureSurface = false
    var captureSurface = 0L
    var style = environment.theme.appearance.bufferSegment
    val glyph = HomeGlyph(context, environment, ReverbIcon.OneShot)
    val label = environment.paragraph(context, "", style.labelRole)
    // Set in onMeasure and read in onLayout, so layout relies on the measure pass that came before
    // it.
    var measuredHorizontalPadding = 0
    var measuredGlyphGap = 0
    val accessibilityChildren = listOf(label)
    // The state lambda reports the enabled flag and the selection as the tab state, with the label
    // as the only child. The action lambda runs the click and returns true to mark the action as
    // handled.
    override val mergedRowAccessibility = MergedRowAccessibility(
        this,
        NativeMergedRowRole.TAB,
        {
            NativeMergedRowAccessibilityState(isEnabled, null, null, accessibilityChildren, selection)
        },
        {
            action()
            true
        },
        null,
    )
    val backgroundMotion = colorMotion(Color.Transparent)
    val foregroundMotion = colorMotion(Color(environment.theme.palette.onSurfaceVariant))
    // The floor starts at 4.5 and updateTargets can only lower it. Only applyColors, once no
    // motion is running, sets it back from the settled foreground.
    val transitionInk = NativeBufferSegmentInk().apply { endpointFloor = 4.5 }
    // The loop keeps requesting frames while either color motion is running, and it repaints
    // through applyColors on each frame.
    val frames = ViewFrameLoop(
        this,
        frameScope,
        { backgroundMotion.running || foregroundMotion.running },
    ) { _, _ ->
        applyColors()
    }

    init {
        setRoundedSurfacePreset(environment.theme.palette.surfacePreset)
        addView(glyph)
        addView(label)
        addView(mergedRowAccessibility.roleView)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility
        // The label is not focused on its own, so screen readers reach its text through the merged
        // node.
        label.isScreenReaderFocusable = false
        label.setTextLayout(maxLines = 1)
    }

    override val hasAccessibilitySemanticNode: Boolean
        get() = true

    override val mergesAccessibilityDescendants: Boolean
        get() = true

    override val accessibilityBoundsInView: Rect?
        get() = null

    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(children)
    }

    // The old flags are compared before they are overwritten. A change of icon or label text alone
    // does not rerun updateTargets, but the click handler is always rebound.
    fun bind(
        label: String,
        icon: ReverbIcon,
        selection: Boolean,
        recording: Boolean,
        bufferEnabled: Boolean,
        filled: Boolean,
        stateKnown: Boolean,
        onClick: () -> Unit,
    ) {
        val changed =
            !initialized ||
                this.selection != selection ||
                this.recording != recording ||
                this.bufferEnabled != bufferEnabled ||
                this.filled != filled ||
                this.stateKnown != stateKnown
        this.selection = selection
        this.recording = recording
        this.bufferEnabled = bufferEnabled
        this.filled = filled
        this.stateKnown = stateKnown
        isSelected = selection
        if (glyph.icon != icon) {
            glyph.icon = icon
            // The new drawable takes the glyph's current tint and size, so it matches the colors
            // and bounds the old one had.
            val drawable = ReverbIconDrawable(icon, (glyph.environment as ReverbEnvironment).theme.density.density, glyph.tint)
            glyph.drawable = drawable
            drawable.setBounds(0, 0, glyph.width, glyph.height)
            drawable.setLayoutDirection(glyph.layoutDirection)
            glyph.invalidate()
        }
        this.label.setText(label)
        bindClick(true, onClick)
        if (changed) {
            updateTargets()
        }
    }

    // This always calls updateTargets, even when no flag changed, so the new palette's colors
    // apply. After the first bind they animate rather than snap.
    fun setEnvironment(environment: ReverbEnvironment) {
        currentEnvironment = environment
        val theme = environment.theme
        style = theme.appearance.bufferSegment
        setRoundedSurfacePreset(theme.palette.surfacePreset)
        density = theme.density.density
        cornerRadiusDp = 16f
        environment.bindParagraphStyle(label, style.labelRole, theme.palette.onSurface)
        glyph.setEnvironment(environment)
        updateTargets()
        invalidateOutline()
        requestLayout()
    }

    // Both color choices take the first matching branch, so the order sets the priority. For
    // example, selected, recording and filled gives primary on onPrimary, because the recording
    // branch comes before the filled one.
    fun updateTargets() {
        val palette = currentEnvironment.theme.palette
        val targetBackground = Color(
            when {
                selection && recording -> palette.primary
                filled && selection -> palette.tertiary
                selection -> srgbColorWithAlpha(0.74f, palette.primaryContainer)
                recording -> palette.popupFill
                else -> 0
            },
        )
        val targetText = Color(
            when {
                // An unknown state overrides every other flag for the text color.
                !stateKnown -> palette.onSurface
                selection && recording -> palette.onPrimary
                filled && selection -> palette.onTertiary
                selection && !bufferEnabled ->
                    srgbColorWithAlpha(0.62f, palette.onPrimaryContainer)
                selection -> palette.onPrimaryContainer
                bufferEnabled -> palette.onSurfaceVariant
                else -> srgbColorWithAlpha(0.3f, palette.onSurfaceVariant)
            },
        )
        val captureSurface = captureSurfaceRange()
        val background = targetBackground.toArgb()
        // The surface behind the text is computed for the target background, not the current one,
        // to set the floor for where the animation ends.
        val paintedBehindText = grain?.surfaceRangeOver(background, captureSurface)
            ?: noiseSurfaceRangeOver(captureSurface, background, 0)
        val foreground = targetText.toArgb()
        transitionInk.indication = palette.onSurface
        transitionInk.prepareBackground(paintedBehindText)
        // Translucent content can only ask for the contrast it already has against the target surface.
        val contentClearance = if (foreground ushr 24 != 255) {
            minOf(4.5, transitionInk.contrastBound(foreground))
        } else {
            4.5
        }
        // Taking the minimum means this step can only lower the floor. For example, a floor of 4.5
        // and a translucent foreground with a contrast of 3.1 give a floor of 3.1 for the whole
        // animation.
        transitionInk.endpointFloor = minOf(transitionInk.endpointFloor, contentClearance)
        // On the first call both motions jump to their targets, so no fade from the placeholder
        // colors appears.
        if (!initialized) {
            initialized = true
            backgroundMotion.snap(targetBackground)
            foregroundMotion.snap(targetText)
        } else {
            val durationScale = frames.durationScale
            backgroundMotion.target(targetBackground, durationScale)
            foregroundMotion.target(targetText, durationScale)
        }
        indication.updateColor(palette.onSurface)
        // The current values are painted at once, so the segment is correct even before the first
        // frame arrives.
        applyColors()
        frames.request()
    }

    fun applyColors() {
        val background = backgroundMotion.value.toArgb()
        setRoundedFillColor(background)
        // This is computed from the background as it is animating now, so the contrast check
        // follows the fill during the transition.
        val paintedBehindText = paintedTextSurface
        var foreground = foregroundMotion.value.toArgb()
        val animating = backgroundMotion.running || foregroundMotion.running
        // Contrast correction only applies when both ends of the surface range are opaque.
        if (paintedBehindText ushr 56 == 255L && (paintedBehindText ushr 24 and 0xffL) == 255L) {
            transitionInk.prepareBackground(paintedBehindText)
            // While animating, the floor set by updateTargets is kept, so in-between colors are
            // held to that lower target.
            if (!animating) {
                transitionInk.endpointFloor = if (foreground ushr 24 != 255) {
                    minOf(4.5, transitionInk.contrastBound(foreground))
                } else {
                    4.5
                }
            }
            // The test is written as a negated greater-or-equal, so a NaN contrast also takes the
            // fallback.
            if (!(transitionInk.contrastBound(foreground) >= transitionInk.endpointFloor)) {
                // Fall back to black or white at the same alpha, whichever reads better.
                foreground = foreground and 0x00ffffff.inv()
                val white = foreground or 0x00ffffff
                if (!(transitionInk.contrastBound(foreground) >= transitionInk.contrastBound(white))) {
                    foreground = white
                }
            }
        }
        // The glyph is retinted and invalidated only when the color actually changed, which keeps
        // the per-frame work small.
        if (glyph.tint != foreground) {
            glyph.tint = foreground
            (glyph.drawable as ReverbIconDrawable).setTint(foreground)
            glyph.invalidate()
        }
        label.setTextColor(foreground)
        invalidate()
    }

    // An explicit capture surface wins. Otherwise surfaceContainerHigh is used with grain alpha
    // from the preset, for example a grain of 0.05 gives round(12.75) = 13, and a missing preset
    // gives 0.
    fun captureSurfaceRange(): Long =
        if (hasCaptureSurface) {
            captureSurface
        } else {
            val palette = currentEnvironment.theme.palette
            val grainStrength = palette.surfacePreset?.foregroundGrain ?: 0f
            val grainAlpha = (grainStrength * 255f).roundToInt()
            noiseSurfaceRange(palette.surfaceContainerHigh, grainAlpha)
        }

    internal val paintedTextSurface: Long
        get() {
            val captureSurface = captureSurfaceRange()
            val background = backgroundMotion.value.toArgb()
            return grain?.surfaceRangeOver(background, captureSurface)
                ?: noiseSurfaceRangeOver(captureSurface, background, 0)
        }

    // The result is rounded to the nearest pixel, for example 7 at a density of 2.625 gives
    // 18.375, which rounds to 18.
    fun dp(value: Int): Int =
        (value * currentEnvironment.theme.density.density).roundToInt()

    // When the merged row reports no node, the view exposes no node at all.
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The loop is requested again so that a transition interrupted by a detach can finish.
        frames.request()
    }

    override fun onDetachedFromWindow() {
        // The loop is cancelled before the view leaves the window, so no frame runs against a
        // detached view.
        frames.cancel()
        super.onDetachedFromWindow()
    }

    // Only the sizes of the specs are used. At a density of 2, a width of 200 px is under 224, so
    // the narrow case applies. With a label of 120 intrinsic pixels, labelWidth is 80, the padding
    // is min((80 - 36 - 14) / 2, 24) = 15, the glyph is 36, the gap is 14, and the label gets 170
    // - 36 - 14 = 120.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val glyphSize = dp(18)
        val maximumGlyphGap = dp(7)
        val idealHorizontalPadding = dp(12)
        val twoLine = width < (112f * currentEnvironment.theme.density.density).roundToInt()
        val labelWidth =
            if (twoLine) {
                (width - label.maxIntrinsicTextWidth()).coerceAtLeast(0)
            } else {
                width
            }
        measuredHorizontalPadding =
            if (twoLine) {
                ((labelWidth - glyphSize - maximumGlyphGap) / 2)
                    .coerceAtLeast(0)
                    .coerceAtMost(idealHorizontalPadding)
            } else {
                idealHorizontalPadding
            }
        val contentWidth = (width - measuredHorizontalPadding * 2).coerceAtLeast(0)
        // 11 dp above and below the content limits how tall the glyph can be.
        val contentHeight = (height - dp(END_CONTENT_PADDING_DP) * 2).coerceAtLeast(0)
        val availableGlyphWidth = (labelWidth - measuredHorizontalPadding * 2).coerceAtLeast(0)
        val glyphWidth = minOf(glyphSize, availableGlyphWidth)
        val glyphHeight = minOf(glyphSize, contentHeight)
        glyph.measure(
            MeasureSpec.makeMeasureSpec(glyphWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(glyphHeight, MeasureSpec.EXACTLY),
        )
        measuredGlyphGap = maximumGlyphGap.coerceAtMost((availableGlyphWidth - glyph.measuredWidth).coerceAtLeast(0))
        val remainingWidth = (contentWidth - glyph.measuredWidth - measuredGlyphGap).coerceAtLeast(0)
        label.measure(
            MeasureSpec.makeMeasureSpec(remainingWidth, MeasureSpec.AT_MOST),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
        )
        // The height is the taller child plus the vertical padding, resolved against the parent's
        // spec.
        val contentHeightWithPadding = max(glyph.measuredHeight, label.measuredHeight) + dp(END_CONTENT_PADDING_DP) * 2
        setMeasuredDimension(width, resolveSize(contentHeightWithPadding, heightMeasureSpec))
        // The role view gets exactly the segment's final size, and onLayout places it over the
        // whole bounds.
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val contentWidth = (width - measuredHorizontalPadding * 2).coerceAtLeast(0)
        val contentWidthWithGap = glyph.measuredWidth + measuredGlyphGap + label.measuredWidth

        // Centers the glyph and label row horizontally and each child vertically.
        fun place(child: View, offset: Int) {
            // Dividing as a float and then rounding splits an odd leftover evenly. If the row is
            // wider than contentWidth, start falls below the padding.
            val start = ((contentWidth - contentWidthWithGap) / 2f + offset).roundToInt() + measuredHorizontalPadding
            val childTop = ((height - child.measuredHeight) / 2f).roundToInt()
            child.layout(
                start,
                childTop,
                start + child.measuredWidth,
                childTop + child.measuredHeight,
            )
        }

        // In right-to-left layouts the label comes first, so the glyph stays on the reading-start
        // side.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            place(label, 0)
            place(glyph, label.measuredWidth + measuredGlyphGap)
        } else {
            place(glyph, 0)
            place(label, glyph.measuredWidth + measuredGlyphGap)
        }
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
    }

    // Each motion is a 160 ms fast-out-slow-in tween that interpolates in the color space of its
    // initial color.
    fun colorMotion(initial: Color) =
        AnimatedValue(
            initial,
            Color.VectorConverter(initial.colorSpace),
            tween(160, easing = FastOutSlowInEasing),
        ) { }

    private companion object {
        /**
         * The padding above and below the content, used in both the child height limit and the
         * measured height.
         */
        const val END_CONTENT_PADDING_DP = 11
    }
}
