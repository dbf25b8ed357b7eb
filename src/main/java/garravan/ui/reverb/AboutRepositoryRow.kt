/*
 * Shows a clickable About row with a repository icon, a title and a fixed repository label, and
 * calls sourceClick when it is activated. The constructor builds the three children, installs a
 * row indication and wires a ViewClickController to it. Attaching to a window marks the controller
 * attached and binds it to performClick; detaching releases it before the view leaves. Touch,
 * hover, focus and the four activation keys go to the controller, and performClick reaches
 * sourceClick through the click listener. Measuring sizes the icon and text inside fixed dp
 * padding, and layout mirrors positions for right-to-left and then reports the final size to the
 * indication.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import garravan.ui.components.NativeDecorativeIconView
import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.toArgb
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.common.SlotHolder4
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.RowIndication
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.ParagraphView

class AboutRepositoryRow(
    context: Context,
    var appearance: AboutAppearance,
    details: ReverbAboutDetails,
    val sourceClick: () -> Unit,
) : ViewGroup(context) {
    /**
     * A fresh identity object unique to this row, passed to the controller in every binding made
     * on attach.
     */
    val key: Any = Any()
    val icon: NativeDecorativeIconView
    val title: ParagraphView
    val label: ParagraphView
    val indication: RowIndication
    val controller: ViewClickController
    val clickEndpoint: ViewClickPhaseEndpoint
    /**
     * The controller reads this through a lambda on demand, so a root assigned after construction
     * is still seen; it stays null until a caller sets it.
     */
    var nativeInputRoot: View? = null

    init {
        icon = NativeDecorativeIconView(
            context,
            ReverbIconDrawable(
                ReverbIcon.GitHub,
                resources.displayMetrics.density,
                appearance.theme.palette.onSurface,
            ),
            appearance.theme.palette.onSurface,
        )
        title = aboutParagraph(
            context,
            appearance,
            appearance.typography.get(appearance.recipe.titleRole),
            appearance.typography.get(appearance.recipe.titleRole).color.let { color ->
                // A title style without its own color falls back to the palette's surface content color.
                if (color != Color.Unspecified) color.toArgb() else appearance.theme.palette.onSurface
            },
        )
        label = aboutParagraph(
            context,
            appearance,
            appearance.typography.get(appearance.recipe.detailRole),
            appearance.theme.palette.onSurfaceVariant,
        )
        // The animator duration scale is supplied as a lambda, so the indication reads the cached
        // value when it needs it, not once here.
        indication = Matrix.install(
            this,
            appearance.theme.palette.onSurface,
        ) { Matrix.readCachedAnimatorDurationScale(context) }
        controller = ViewClickController(
            this,
            object : NativeClickEnvironment {
                override fun admitDown(event: MotionEvent): Boolean = true
                override val nativeInputRoot: View? get() = this@AboutRepositoryRow.nativeInputRoot
                override fun interestedParent(parentEvent: MotionEvent): Boolean = false
                override val minimumTouchWidthPx: Float get() = 48f * appearance.theme.density.density
                override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
                override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
            },
            SlotHolder4(indication) {},
        )
        clickEndpoint = ViewClickPhaseEndpoint(controller)
        // Clickable, focusable and screen-reader focusable together make the row one activatable,
        // announceable unit.
        isClickable = true
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        addView(icon)
        addView(title)
        addView(label)
        title.text = details.repositoryTitle
        label.text = "GarraVan/reverb"
        // performClick, called by the controller's binding, runs this listener, which is the only
        // path to sourceClick.
        setOnClickListener { sourceClick() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The attached flag is set before bind so the controller already counts as attached when
        // the binding arrives.
        controller.attached = true
        controller.bind(
            NativeClickBinding(key, true, { performClick() }),
        )
    }

    override fun onDetachedFromWindow() {
        // The controller is released before super so it lets go while the view still has its
        // window.
        controller.detached()
        super.onDetachedFromWindow()
    }
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width =
            View.MeasureSpec.getSize(widthMeasureSpec)
        // Padding is 18dp per side; at density 2 a 400px width gives 400 - 36*2 = 328px of content
        // width, clamped at 0 for narrow rows.
        val contentWidth = max(0, width - dp(18f) * 2)
        val iconSize = dp(24f)
        icon.measure(
            View.MeasureSpec.makeMeasureSpec(min(iconSize, contentWidth), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(iconSize, View.MeasureSpec.EXACTLY),
        )
        // Text gets what is left after the icon and a 14dp gap; in the 328px example a 48px icon
        // leaves 328 - 48 - 28 = 252px.
        val textWidth =
            max(0, contentWidth - icon.measuredWidth - dp(14f))
        val textSpec = View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.AT_MOST)
        // Height is unspecified so each paragraph takes its natural height within the AT_MOST
        // width.
        title.measure(textSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        label.measure(textSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val contentHeight =
            max(icon.measuredHeight, title.measuredHeight + label.measuredHeight)
        // Height is the taller of icon and stacked text plus 15dp top and bottom, never below
        // 48dp.
        setMeasuredDimension(
            width,
            max(
                dp(48f),
                contentHeight + dp(15f) * 2,
            ),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        var x = dp(18f)
        // In RTL the icon sits 18dp from the right edge instead: x = width - 18dp - icon width.
        if (rtl) x = width - x - icon.measuredWidth
        val iconY = ((height - icon.measuredHeight) / 2f).roundToInt()
        icon.layout(x, iconY, x + icon.measuredWidth, iconY + icon.measuredHeight)
        val spacing = dp(14f)
        // Text starts 14dp beyond the icon on its far side; in RTL textX is the right edge, so
        // each paragraph's left is textX minus its own width.
        val textX = if (rtl) icon.left - spacing else icon.right + spacing
        val textLeft = if (rtl) textX - title.measuredWidth else textX
        val labelLeft = if (rtl) textX - label.measuredWidth else textX
        // Title and label are centred as one block, with the label placed directly under the
        // title's bottom.
        val textTop = ((height - title.measuredHeight - label.measuredHeight) / 2f).roundToInt()
        title.layout(
            textLeft,
            textTop,
            textLeft + title.measuredWidth,
            textTop + title.measuredHeight,
        )
        label.layout(
            labelLeft,
            title.bottom,
            labelLeft + label.measuredWidth,
            title.bottom + label.measuredHeight,
        )
        // The indication gets the final laid-out size, so it follows every layout pass.
        indication.onMeasured(
            density = appearance.theme.density.density,
            widthPx = width,
            heightPx = height,
        )
    }

    override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val hovered = controller.hover(event)
        // super runs first on purpose so it is never skipped, and the event counts as handled if
        // either side took it.
        return super.onHoverEvent(event) || hovered
    }

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?,
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        controller.focusChanged(gainFocus)
    }

    /**
     * Only these four activation keys go to the controller; every other key gets the default
     * dispatch.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        if (
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
                event.keyCode == KeyEvent.KEYCODE_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
                event.keyCode == KeyEvent.KEYCODE_SPACE
        ) controller.key(event)
        else super.dispatchKeyEvent(event)

    /**
     * Accessibility services see a plain View class name, not this class.
     */
    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    /**
     * Rounds to the nearest pixel, e.g. 14dp at density 2.625 is 36.75, giving 37px.
     */
    fun dp(value: Float): Int =
        (value * appearance.theme.density.density).roundToInt()
}
