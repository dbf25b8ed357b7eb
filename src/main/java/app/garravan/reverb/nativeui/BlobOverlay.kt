/*
 * Shows the home blob state as a centred icon above an optional primary line and a secondary line.
 * bind picks one colour, icon and accessibility description, checking filled first, then active,
 * then ready. It then applies them to the icon and both text views. onMeasure and onLayout stack
 * the visible children in the same order with the same 10dp and 2dp gaps, clamped to the remaining
 * height. The two passes must stay in step. The description strings are reloaded when the
 * configuration changes, and bindTypography reapplies the text styles and requests a layout.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import kotlin.math.max
import kotlin.math.roundToInt

internal class BlobOverlay(
	context: Context,
	internal var environment: ReverbViewEnvironment,
) : ViewGroup(context) {
	private val icon = HomeBlobIcon(context, environment)
	private val primary = environment.paragraph(context, "", ReverbTextRole.TITLE_LARGE, environment.palette.onSurface)
	private val secondary = environment.paragraph(context, "", ReverbTextRole.LABEL_MEDIUM, environment.palette.onSurface)
	internal var state: ReverbHomeBlobState? = null
	/**
	 * The descriptions are cached so bind does no resource lookups. They are refreshed in
	 * onConfigurationChanged.
	 */
	internal var filledDescription = context.getString(R.string.buffer_filled)
	internal var activeDescription = context.getString(R.string.tap_to_pause_buffer)
	internal var readyDescription = context.getString(R.string.tap_to_start_buffer)

	init {
		// Children may draw outside this view's bounds.
		clipChildren = false
		clipToPadding = false
		// The overlay itself is not exposed to accessibility. The icon carries the content
		// description set in bind.
		importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
		addView(icon)
		addView(primary)
		addView(secondary)
		// Both paragraphs take their text's width and onLayout centres them.
		bindTypography()
	}

	fun bind(value: ReverbHomeBlobState, alpha: Float) {
		val secondaryText = value.secondaryText
		val primaryText = value.primaryText
		val active = value.active
		state = value
		// Alpha is clamped to 0..1 before it is applied.
		setAlpha(alpha.coerceIn(0f, 1f))
		// Filled is checked before active, so a state that is both filled and active shows Check
		// in onPrimaryContainer.
		val color = when {
			value.filled -> environment.palette.onPrimaryContainer
			active -> environment.palette.onPrimary
			else -> environment.palette.onSurfaceVariant
		}
		val icon = when {
			value.filled -> ReverbIcon.Check
			active -> ReverbIcon.Pause
			else -> ReverbIcon.Capture
		}
		val description = when {
			value.filled -> filledDescription
			active -> activeDescription
			else -> readyDescription
		}
		val blobIcon = this.icon
		// The drawable is only swapped and tinted when the icon or tint actually changes.
		val changed = blobIcon.boundIcon != icon || blobIcon.boundTint != color
		if (changed) {
			blobIcon.boundIcon = icon
			blobIcon.boundTint = color
			// Only the three icons chosen above map to drawables. checkNotNull would throw for any
			// other value, but icon here is always one of those three.
			val drawable = checkNotNull(
				when (icon) {
					ReverbIcon.Check -> blobIcon.checkIcon
					ReverbIcon.Pause -> blobIcon.pauseIcon
					ReverbIcon.Capture -> blobIcon.captureIcon
					else -> null
				}
			)
			blobIcon.drawable = drawable
			drawable.setTint(color)
			// The bounds use the icon view's current size at the moment of binding.
			drawable.setBounds(0, 0, blobIcon.width, blobIcon.height)
		}
		if (blobIcon.contentDescription != description) {
			blobIcon.contentDescription = description
		}
		if (changed) {
			blobIcon.invalidate()
		}
		// A null primary text makes the view GONE, so measure and layout skip it and its gap.
		primary.visibility = if (primaryText == null) GONE else VISIBLE
		primary.text = primaryText ?: ""
		primary.setTextColor(color)
		// The secondary line shows only when it has text and the state is active or filled. In the
		// ready state it stays hidden even when text is present.
		secondary.visibility = if (secondaryText == null || (!active && !value.filled)) GONE else VISIBLE
		secondary.text = secondaryText ?: ""
		// The secondary line uses the same colour as the primary at 76% alpha.
		secondary.setTextColor(reverbColorWithAlpha(0.76f, color))
	}

	fun bindTypography() {
		val density = environment.textDensity
		val resolver = environment.sharedFontResolver
		primary.setTypography(blobPrimaryTextStyle, density, resolver)
		secondary.setTypography(blobSecondaryTextStyle, density, resolver)
		// New typography can change text metrics, so a layout is requested.
		requestLayout()
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		filledDescription = context.getString(R.string.buffer_filled)
		activeDescription = context.getString(R.string.tap_to_pause_buffer)
		readyDescription = context.getString(R.string.tap_to_start_buffer)
	}

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		val width = View.MeasureSpec.getSize(widthMeasureSpec)
		val height = View.MeasureSpec.getSize(heightMeasureSpec)
		// The icon is 38dp in each direction, capped by the spec. At density 2 that is 76px, so a
		// 60px-tall spec gives an icon 60px tall.
		val iconSpec = 38.dp().coerceAtMost(width)
		val iconHeight = 38.dp().coerceAtMost(height)
		icon.measure(
			View.MeasureSpec.makeMeasureSpec(iconSpec, View.MeasureSpec.EXACTLY),
			View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY),
		)
		var y = icon.measuredHeight
		var measuredWidth = icon.measuredWidth
		listOf(primary, secondary).forEachIndexed { index, child ->
			if (child.visibility != GONE) {
				// The gap is 10dp before the primary line and 2dp before the secondary, clamped so
				// y never passes the spec height. Index 0 is the primary line.
				y += (if (index == 0) 10.dp() else 2.dp()).coerceAtMost((height - y).coerceAtLeast(0))
				// Each line may use the full width and whatever height is left.
				child.measure(
					View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
					View.MeasureSpec.makeMeasureSpec((height - y).coerceAtLeast(0), View.MeasureSpec.AT_MOST),
				)
				y += child.measuredHeight
				measuredWidth = max(measuredWidth, child.measuredWidth)
			}
		}
		// resolveSize lets an EXACTLY spec override the content size and an AT_MOST spec cap it.
		setMeasuredDimension(resolveSize(measuredWidth, widthMeasureSpec), resolveSize(y, heightMeasureSpec))
	}

	override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
		// The icon is centred horizontally at the top.
		icon.layout(((width - icon.measuredWidth) / 2f).roundToInt(), 0, ((width - icon.measuredWidth) / 2f).roundToInt() + icon.measuredWidth, icon.measuredHeight)
		var y = icon.measuredHeight
		listOf(primary, secondary).forEach { child ->
			if (child.visibility != GONE) {
				// The primary line is matched by identity here, while onMeasure uses its index.
				// Both choose the same 10dp or 2dp gap.
				y += (if (child === primary) 10.dp() else 2.dp()).coerceAtMost((height - y).coerceAtLeast(0))
				// Each text line is centred horizontally on its own measured width.
				val x = ((width - child.measuredWidth) / 2f).roundToInt()
				child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
				y += child.measuredHeight
			}
		}
	}

	/**
	 * Converts dp to pixels with the text density, not a view density.
	 */
	private fun Int.dp(): Int = (this * environment.textDensity.density).roundToInt()
}
