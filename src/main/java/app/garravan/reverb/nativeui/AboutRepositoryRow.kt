/*
 * Draws a clickable, focusable row with an icon at the leading edge and a title stacked above a
 * secondary label. The row mirrors for right-to-left layouts and centres the text block
 * vertically. Touch, activation-key, hover and focus input go through a click controller, which
 * drives a row indication and calls performClick. That call fires the listener that runs
 * sourceClick. The controller is bound when the row attaches and released when it detaches, so
 * clicks only work while the row is in a window.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView
import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.graphics.Color
import garravan.ui.graphics.isUnspecified
import garravan.ui.graphics.toArgb

internal class AboutRepositoryRow(
	context: Context,
	internal var appearance: AboutContentAppearance,
	internal val sourceClick: () -> Unit,
) : ViewGroup(context) {
	/**
	 * One identity object is kept for the row's lifetime, so each rebind after reattaching passes
	 * the same key.
	 */
	private val key = Any()
	internal val icon = AboutGithubGlyph(context, appearance.palette.onSurface)
	/**
	 * If the style's colour is unspecified, the title falls back to the repository content colour.
	 */
	internal val title = ParagraphView(
		context = context,
		style = appearance.titleSmall,
		density = appearance.density,
		fontResolver = appearance.fontResolver,
		color = appearance.titleSmall.color.takeUnless(Color::isUnspecified)?.toArgb()
			?: ReverbAboutRepositoryColorKt.reverbAboutRepositoryContentColor(appearance.palette),
	)
	internal val label = ParagraphView(
		context = context,
		style = appearance.bodySmall,
		density = appearance.density,
		fontResolver = appearance.fontResolver,
		color = appearance.palette.onSurfaceVariant,
	)
	/**
	 * The indication is installed on this view and reads the animator duration scale lazily. It
	 * gets its size from onLayout.
	 */
	internal val indication = ReverbRowIndication.install(this, ReverbAboutRepositoryColorKt.reverbAboutRepositoryContentColor(appearance.palette)) {
		reverbAnimatorDurationScale(context)
	}
	/**
	 * The sink hands touch coordinates to the indication unchanged, because the row and its
	 * indication share one coordinate space.
	 */
	private val controller = ReverbClickController(
		host = this,
		environment = aboutRowClickGeometry(),
		indication = ReverbRowIndicationSink(indication) { x, y, output -> output.set(x, y) },
	)
	internal val clickEndpoint = ReverbClickPhaseEndpoint(controller)
	var nativeInputRoot: AboutWindowRoot? = null

	init {
		isClickable = true
		isFocusable = true
		importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
		ViewCompat.setScreenReaderFocusable(this, true)
		addView(icon)
		addView(title)
		addView(label)
		title.text = context.resources.getString(R.string.github_repo)
		label.text = "sample-studio/reverb"
		// The controller's onClick calls performClick, which fires this listener. Every input path
		// therefore ends in sourceClick.
		setOnClickListener { sourceClick() }
	}

	override fun getAccessibilityClassName(): CharSequence = "android.view.View"

	override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// The attached flag is set before bind so that the controller sees the row as attached
		// when the binding arrives.
		controller.attached = true
		controller.bind(
			NativeClickBinding(
				ownerKey = key,
				enabled = true,
				onClick = { performClick() },
			)
		)
	}

	override fun onDetachedFromWindow() {
		// The controller is released before the super call, while the view is still attached.
		controller.detached()
		super.onDetachedFromWindow()
	}

	override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
		controller.focusChanged(gainFocus)
	}

	// Activation keys are routed through the click controller; all others take the default path.
	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		return when (event.keyCode) {
			KeyEvent.KEYCODE_DPAD_CENTER,
			KeyEvent.KEYCODE_ENTER,
			KeyEvent.KEYCODE_SPACE,
			KeyEvent.KEYCODE_NUMPAD_ENTER -> controller.key(event)
			else -> super.dispatchKeyEvent(event)
		}
	}

	/**
	 * The controller's result is returned directly, so View's default touch handling never runs.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean =
		controller.touch(event)

	/**
	 * The controller is called first so it sees every hover event. Its result is ORed with the
	 * default handling.
	 */
	override fun onHoverEvent(event: MotionEvent): Boolean {
		val hover = controller.hover(event)
		return super.onHoverEvent(event) || hover
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val width = MeasureSpec.getSize(widthMeasureSpec)
		// The space left after the 18dp insets on each side. For example, at density 2 and 360px
		// wide this gives 360 − 36 − 36 = 288.
		val horizontal = width - dp(18f) - dp(18f)
		val iconSize = dp(24f)
		// The icon is 24dp square, but its width shrinks to the free space, and to 0 if there is
		// none.
		icon.measure(
			MeasureSpec.makeMeasureSpec(min(iconSize, (horizontal).coerceAtLeast(0)), MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(iconSize, MeasureSpec.EXACTLY),
		)
		// Text width is what remains after the icon and a 14dp gap. At density 2 that is 288 − 48
		// − 28 = 212.
		val textWidth = (horizontal - icon.measuredWidth - dp(14f)).coerceAtLeast(0)
		title.measure(
			MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
		)
		label.measure(
			MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
			MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
		)
		// The row is at least 48dp tall, otherwise the taller of the icon and the text block plus
		// 15dp above and below. At density 2, title 40 plus label 32 gives 72 + 60 = 132.
		val height = max(dp(48f), icon.measuredHeight.coerceAtLeast(title.measuredHeight + label.measuredHeight) + dp(15f) + dp(15f))
		setMeasuredDimension(width, height)
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
		// In right-to-left layouts the icon sits flush against the right inset.
		var x = if (rtl) width - dp(18f) - icon.measuredWidth else dp(18f)
		icon.layout(
			x,
			((height - icon.measuredHeight) / 2f).roundToInt(),
			x + icon.measuredWidth,
			((height - icon.measuredHeight) / 2f).roundToInt() + icon.measuredHeight,
		)
		// The text starts 14dp past the icon on the reading side. In right-to-left layouts each
		// line is right-aligned to that x.
		x = if (rtl) icon.left - dp(14f) else icon.right + dp(14f)
		val textX = if (rtl) x - title.measuredWidth else x
		val labelX = if (rtl) x - label.measuredWidth else x
		// The title and label are centred as one block, and the label sits directly under the
		// title.
		val textTop = ((height - title.measuredHeight - label.measuredHeight) / 2f).roundToInt()
		title.layout(textX, textTop, textX + title.measuredWidth, textTop + title.measuredHeight)
		label.layout(labelX, title.bottom, labelX + label.measuredWidth, title.bottom + label.measuredHeight)
		// The indication is given the density and current size after every layout.
		indication.onMeasured(appearance.density.density, width, height)
	}

	/**
	 * Converts dp to pixels with the appearance density and rounds to the nearest pixel.
	 */
	private fun dp(dp: Float): Int = (dp * appearance.density.density).roundToInt()

	/** Downs inside the row, with a 48dp minimum target, rooted at the about window. */
	private fun aboutRowClickGeometry() = object : NativeClickEnvironment {
		override val minimumTouchWidthPx: Float get() = appearance.density.density * 48f
		override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
		override val nativeInputRoot: View? get() = this@AboutRepositoryRow.nativeInputRoot
		override fun longPressOwnershipChanged(isLongPressOwned: Boolean) { parent?.requestDisallowInterceptTouchEvent(isLongPressOwned) }
		override fun interestedParent(parentEvent: MotionEvent): Boolean = false
		override fun admitDown(event: MotionEvent): Boolean = event.x >= 0f && event.y >= 0f && event.x < width && event.y < height
	}
}
