/*
 * Builds one of four small composite views, chosen by the constructor and stored in kind: a pill
 * with a glyph and a one-line label, a text row with a trailing action, an AboutErrorCard inside a
 * NativeGroupLayout, or a text row inside a NativeGroupLayout. The untyped fields hold different
 * children for each kind. onMeasure, onLayout and bind cast them back by kind, so a field may only
 * be read as the type its constructor stored. bind fills the card kind with a message.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.nativeui.reverbRangeLabels

import kotlin.math.max
import kotlin.math.roundToInt

import garravan.ui.components.NativeFeedbackSurfaceStyle
import garravan.ui.components.NativeGroupLayout
import garravan.ui.text.NativeTypographyRole

class BufferPill : ViewGroup {
    // 0: range pill, 1: feedback row, 2: feedback card, 3: grouped feedback row
    private val kind: Int
    /**
     * Holds the ReverbEnvironment for kinds 0, 1 and 3, but the feedback surface style for kind 2.
     * dp casts it to ReverbEnvironment and is never called for kind 2, while bind casts it to
     * NativeFeedbackSurfaceStyle.
     */
    var environment: Any
    /**
     * Holds the range labels for kind 0, the NativeGroupLayout for kind 2, and the feedback
     * surface style for kinds 1 and 3.
     */
    val labels: Any
    /**
     * Holds the ReverbGlyphView for kind 0, the trailing ReverbLibraryTextAction for kind 1 and
     * the outer NativeGroupLayout for kind 3. onMeasure and onLayout cast it to one of these by
     * kind.
     */
    val glyph: Any
    /**
     * Holds the one-line text for kind 0, the body text for kind 1, the AboutErrorCard for kind 2
     * and the nested kind-1 BufferPill for kind 3.
     */
    val label: View

    /**
     * A kind byte of 2 builds the card; every other byte builds the glyph-and-label pill.
     */
    constructor(context: Context, environment: ReverbEnvironment, kind: Byte) : super(context) {
        this.kind = kind.toInt()
        when (kind.toInt()) {
            2 -> {
                this.environment = environment.theme.appearance.groupSurfaces.feedback
                val layout = NativeGroupLayout(context, 18f, 1) { it.invalidate() }
                labels = layout
                glyph = listOf({ requestLayout() })
                val card = AboutErrorCard(context, environment)
                label = card
                // Only this container is left out of the accessibility tree. NO does not hide
                // descendants, so the children stay reachable.
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                // Turning off child and padding clipping lets the group layout and the card draw
                // beyond this view's bounds.
                setClipChildren(false)
                setClipToPadding(false)
                layout.content.addView(
                    card,
                    NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
                )
                addView(layout)
            }
            else -> {
                this.environment = environment
                labels = reverbRangeLabels
                val glyphView = ReverbGlyphView(
                    context,
                    ReverbIcon.OneShot,
                    environment.theme.palette.onPrimaryContainer,
                )
                glyph = glyphView
                val text =
                    environment.paragraph(context, "", NativeTypographyRole.LABEL_SMALL).also {
                        it.setTypography(
                            environment.theme.appearance.readoutTypography.rangeBufferLabel,
                            environment.theme.density,
                            environment.theme.fontResolver,
                        )
                    }
                label = text
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                addView(glyphView)
                addView(text)
                // Keeps the pill label to a single line.
                text.setTextLayout(maxLines = 1)
            }
        }
    }

    constructor(context: Context, environment: ReverbEnvironment, view: View) : super(context) {
        kind = 1
        this.environment = environment
        labels = environment.theme.appearance.groupSurfaces.feedback
        label = environment.paragraph(context, "", NativeTypographyRole.BODY_MEDIUM)
        val action = ReverbLibraryTextAction(context, environment, view, true)
        glyph = action
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // A polite live region makes accessibility services announce changes to this text without
        // interrupting current speech.
        label.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(label)
        addView(action)
    }

    constructor(context: Context, environment: ReverbEnvironment, view: NativeMainScreenView) : super(context) {
        kind = 3
        this.environment = environment
        labels = environment.theme.appearance.groupSurfaces.feedback
        val layout = NativeGroupLayout(context, 18f, 1, ReverbTextSurface::invalidate)
        glyph = layout
        // The cast to View selects the kind-1 constructor, so the group layout wraps a feedback
        // row instead of recursing into this constructor.
        label = BufferPill(context, environment, view as View)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layout.content.addView(
            label,
            NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(layout)
    }

    /**
     * Only usable on kind 2, because environment, labels and label are cast to the style, group
     * layout and card that kind stores. The style binds the group surface for the message tone and
     * returns a colour, which is applied to the card's text before the message is set.
     * requestLayout then makes the card measure again for the new text.
     */
    fun bind(message: ReverbFeedbackMessage, appearance: ReverbEnvironment) {
        val style = environment as NativeFeedbackSurfaceStyle
        val color = NativeFeedbackSurfaceStyle.bind(labels as NativeGroupLayout, appearance.theme.palette, message.tone)
        val card = label as AboutErrorCard
        card.appearance = appearance
        val text = card.text
        appearance.bindParagraphStyle(text, NativeTypographyRole.BODY_MEDIUM, color)
        text.setText(message.message)
        card.requestLayout()
    }

    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        when (kind) {
            0 -> {
                val glyph = glyph as ReverbGlyphView
                val width = MeasureSpec.getSize(widthSpec)
                val height = MeasureSpec.getSize(heightSpec)
                // Horizontal padding is dp(10) per side and vertical padding is dp(5), both
                // clamped at zero. At density 2 with a 200×60 spec, contentW = 160 and contentH =
                // 40, so the glyph is measured at exactly 32×32.
                val contentW = max(0, width - dp(10) - dp(10))
                val contentH = max(0, height - dp(5) - dp(5))
                glyph.measure(
                    MeasureSpec.makeMeasureSpec(minOf(dp(16), contentW), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(minOf(dp(16), contentH), MeasureSpec.EXACTLY),
                )
                // The gap shrinks when no room is left. Here min(10, 160 - 32) = 10, so the label
                // gets at most 118; with a 30-pixel width, every size collapses to 0.
                val gap =
                    minOf(dp(5), max(0, contentW - glyph.measuredWidth))
                label.measure(
                    MeasureSpec.makeMeasureSpec(
                        max(0, contentW - glyph.measuredWidth - gap),
                        MeasureSpec.AT_MOST,
                    ),
                    MeasureSpec.makeMeasureSpec(contentH, MeasureSpec.AT_MOST),
                )
                // The wanted size is padding plus gap plus both children, resolved against the
                // spec so that an EXACTLY spec still wins.
                setMeasuredDimension(
                    resolveSize(dp(10) + gap + glyph.measuredWidth + label.measuredWidth + dp(10), widthSpec),
                    resolveSize(dp(5) + max(glyph.measuredHeight, label.measuredHeight) + dp(5), heightSpec),
                )
            }
            1 -> {
                val action = glyph as ReverbLibraryTextAction
                val width = MeasureSpec.getSize(widthSpec)
                // Start padding is dp(16) and end padding is dp(8); at density 2, a width of 400
                // leaves 352.
                val contentW = max(0, width - dp(16f) - dp(8f))
                val padding = dp(8f)
                // An UNSPECIFIED height is passed on to the children; otherwise they may use at
                // most the height less dp(8) above and below.
                val bounded = MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED
                val childHeightSpec = MeasureSpec.makeMeasureSpec(
                    if (bounded) max(0, MeasureSpec.getSize(heightSpec) - padding * 2) else 0,
                    if (bounded) MeasureSpec.AT_MOST else MeasureSpec.UNSPECIFIED,
                )
                // The action is measured first so the label gets the exact remainder. With a
                // 100-wide action, 352 - 100 - 16 = 236.
                action.measure(MeasureSpec.makeMeasureSpec(contentW, MeasureSpec.AT_MOST), childHeightSpec)
                label.measure(
                    MeasureSpec.makeMeasureSpec(
                        max(0, contentW - action.measuredWidth - dp(8f)),
                        MeasureSpec.EXACTLY,
                    ),
                    childHeightSpec,
                )
                // Width always takes the spec size; height is the taller child plus the vertical
                // padding.
                setMeasuredDimension(
                    width,
                    resolveSize(padding * 2 + max(label.measuredHeight, action.measuredHeight), heightSpec),
                )
            }
            2 -> {
                val layout = labels as NativeGroupLayout
                // Kinds 2 and 3 pass the specs straight to their group layout and take its size.
                layout.measure(widthSpec, heightSpec)
                setMeasuredDimension(layout.measuredWidth, layout.measuredHeight)
            }
            else -> {
                val layout = glyph as NativeGroupLayout
                layout.measure(widthSpec, heightSpec)
                setMeasuredDimension(layout.measuredWidth, layout.measuredHeight)
            }
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        when (kind) {
            0 -> {
                // Repeats the measure pass. Children start at dp(10), are mirrored from the right
                // edge in RTL, and are centred in contentH. At density 2 with contentH 40, a
                // 32-high glyph gets top 10 + 4 = 14.
                val contentH = max(0, height - dp(5) - dp(5))
                var x = dp(10)
                for (child in listOf(glyph as ReverbGlyphView, label)) {
                    val left =
                        if (layoutDirection ==
                            View.LAYOUT_DIRECTION_RTL
                        ) width - x - child.measuredWidth else x
                    val top =
                        dp(5) + ((contentH - child.measuredHeight) * .5f).roundToInt()
                    child.layout(
                        left,
                        top,
                        left + child.measuredWidth,
                        top + child.measuredHeight,
                    )
                    // The step recomputes the measure gap. After the glyph at x = dp(10), width -
                    // dp(10) - x - glyph width equals onMeasure's contentW - glyph width, so the
                    // label lands where measuring assumed.
                    x += child.measuredWidth +
                            minOf(dp(5), max(0, width - dp(10) - x - child.measuredWidth))
                }
            }
            1 -> {
                val top = dp(8f)
                val available = height - top * 2
                val start = dp(16f)
                // The label starts at dp(16), and the action follows after the label's width plus
                // dp(8), matching the widths from onMeasure.
                placeCentered(top, available, label, start)
                placeCentered(top, available, glyph as ReverbLibraryTextAction, dp(8f) + label.measuredWidth + start)
            }
            // The group layout fills the whole view.
            2 -> (labels as NativeGroupLayout).layout(0, 0, width, height)
            else -> (glyph as NativeGroupLayout).layout(0, 0, width, height)
        }
    }

    // Places the child at the given start edge, vertically centred in the available height below top.
    private fun placeCentered(top: Int, available: Int, child: View, start: Int) {
        // In RTL, start is counted from the right edge.
        val left =
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - start - child.measuredWidth else start
        // With available 60 and a 40-high child below top 16, childTop = 10 + 16 = 26.
        val childTop = ((available - child.measuredHeight) / 2f).roundToInt() + top
        child.layout(left, childTop, left + child.measuredWidth, childTop + child.measuredHeight)
    }

    /**
     * Converts dp to pixels with the environment's density, rounded to the nearest pixel. It needs
     * environment to be a ReverbEnvironment, so it serves kinds 0, 1 and 3.
     */
    fun dp(value: Int) =
        (value * (environment as ReverbEnvironment).theme.density.density).roundToInt()

    fun dp(value: Float) =
        (value * (environment as ReverbEnvironment).theme.density.density).roundToInt()
}
