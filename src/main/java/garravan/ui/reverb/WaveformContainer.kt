/*
 * Measures and lays out children for five kinds of owner; the constructor that runs sets kind.
 * Each branch of onMeasure and onLayout casts owner to the matching type and reaches its children
 * through it. For each kind the two branches must agree: layout reads measured sizes and
 * recomputes the gaps that measure used. Only the paragraph constructor adds a child itself; the
 * card's text is added by AboutErrorCard. place mirrors start-relative positions for right-to-left
 * layout in the export row.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

class WaveformContainer : ViewGroup {
	// 0: body of an AboutErrorCard; 1: library screen content; 2: vertically centred paragraph;
	// 3: range export controls row; 4: range timeline layers
	private val kind: Int
	/**
	 * Every branch casts this by kind, so its real type must match the constructor that set kind.
	 */
	val owner: View

	constructor(context:Context, timeline:ReverbRangeTimelineView) : super(context) {
		kind = 4
		owner = timeline
		// Children may draw outside their own bounds and into the padding.
		setClipChildren(false)
		setClipToPadding(false)
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
	}

	constructor(controls:ReverbRangeExportControls, context:Context) : super(context) {
		kind = 3
		owner = controls
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
		setClipChildren(false)
		setClipToPadding(false)
	}

	constructor(context:Context, paragraph:ParagraphView) : super(context) {
		kind = 2
		owner = paragraph
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
		setClipChildren(false)
		addView(paragraph)
	}

	constructor(context:Context, card:AboutErrorCard) : super(context) {
		kind = 0
		owner = card
	}

	constructor(content:ReverbLibraryScreenContent, context:Context) : super(context) {
		kind = 1
		owner = content
		setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
		setClipChildren(false)
	}

	override fun onLayout(changed:Boolean, left:Int, top:Int, right:Int, bottom:Int) {
		when (kind) {
			0 -> {
				val card = owner as AboutErrorCard
				val
				text:ParagraphView=card.text
				var leftEdge:Int
				var topEdge:Int
				// The start side gets 16 dp and the end 8 dp, matching the widths onMeasure
				// subtracts; in RTL the left edge is the end. At density 2 and width 600 the text
				// is 552 wide, placed at 32 in LTR and 16 in RTL.
				leftEdge = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
					8
				} else {
					16
				}
				leftEdge=card.dp(leftEdge.toFloat())
				topEdge=card.dp(8.0f)
				text.layout(leftEdge, topEdge, text.measuredWidth+leftEdge, text.measuredHeight+ topEdge)
			}
			1 -> {
				val content = owner as ReverbLibraryScreenContent
				// Fills the area with the list or the status view; a null choice is skipped, but
				// refreshIndicator must be non-null or the !! throws.
				val list: View? = if (content.listVisible) content.list else content.status
				val refreshIndicator = content.refreshIndicator!!
				val undo: View? = content.undo
				val width = width
				val height = height
				val density = (content.environment.theme.density as DensityWithConverter).density
				list?.layout(0, 0, width, height)
				// The refresh indicator is centered horizontally at the top edge.
				val indicatorLeft = ((width - refreshIndicator.measuredWidth) / 2.0f).roundToInt()
				refreshIndicator.layout(indicatorLeft, 0, refreshIndicator.measuredWidth + indicatorLeft,
					refreshIndicator.measuredHeight)
				if (undo != null) {
					// Undo is centered 12 dp above the bottom: height 1920, density 2 and undo 100
					// tall give top 1920-24-100=1796.
					val undoTop = height - (12.0f * density).roundToInt() - undo.measuredHeight
					val undoLeft = ((width - undo.measuredWidth) / 2.0f).roundToInt()
					undo.layout(undoLeft, undoTop, undo.measuredWidth + undoLeft, undo.measuredHeight + undoTop)
				}
			}
			2 -> {
				val paragraph = owner as ParagraphView
				if (layoutDirection != LAYOUT_DIRECTION_RTL) {
					paragraph.measuredWidth
				}
				// Centers vertically: height 100 and paragraph 60 give top 20. If the parent
				// capped the height below the paragraph's, the offset goes negative and the
				// paragraph overhangs both edges equally.
				val paragraphTop = ((height - paragraph.measuredHeight) * 0.5f).roundToInt()
				paragraph.layout(0, paragraphTop, paragraph.measuredWidth, paragraph.measuredHeight + paragraphTop)
			}
			3 -> {
				val controls = owner as ReverbRangeExportControls
				val inset = controls.dp(8)
				val gap = controls.dp(4)
				// Repeats measure's gap arithmetic on measured widths, so each piece lands where
				// measure sized it; every gap shrinks to 0 rather than going negative when room
				// runs out.
				val innerHeight = max(0, height - inset - inset)
				val innerWidth = max(0, width - inset - inset)
				val closeGap = min(gap, max(0, innerWidth - controls.close.measuredWidth))
				val afterClose = max(0, innerWidth - controls.close.measuredWidth - closeGap)
				val exportSurface: View = controls.exportSurface
				val exportGap = min(gap, max(0, afterClose - exportSurface.measuredWidth))
				val pillSpace = max(0, afterClose - exportSurface.measuredWidth - exportGap)
				place(controls.close, inset,
					((innerHeight - controls.close.measuredHeight) * 0.5f).roundToInt() + inset)
				val pillSurface: View = controls.pillSurface
				// The pill is centered in pillSpace, which begins after the close button and its
				// gap. At density 2 and width 400, with close 100, pill 100 and export 120, the
				// gaps are 8 and pillSpace is 132, so the pill goes at 140 and export at 264.
				val pillStart = controls.close.measuredWidth + inset + closeGap
				place(pillSurface, ((pillSpace - pillSurface.measuredWidth) * 0.5f).roundToInt() + pillStart,
					((innerHeight - pillSurface.measuredHeight) * 0.5f).roundToInt() + inset)
				// Export ends at the inner row's end, 384 = 400 - 16 in the example above; place
				// mirrors all three pieces for RTL.
				place(exportSurface, controls.close.measuredWidth + inset + closeGap + pillSpace + exportGap,
					((innerHeight - exportSurface.measuredHeight) * 0.5f).roundToInt() + inset)
			}
			else -> {
				val timeline = owner as ReverbRangeTimelineView
				// The waveform and playhead layers both fill the container.
				timeline.waveform.layout(0, 0, width, height)
				timeline.playhead.layout(0, 0, width, height)
				// Runs after every layout pass, once both layers have bounds, and is passed this
				// container.
				timeline.onWaveformPositioned.invoke(this)
			}
		}
	}

	override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int) {
		when (kind) {
			0 -> {
				val card = owner as AboutErrorCard
				val
				text:ParagraphView=card.text
				val width=MeasureSpec.getSize(widthMeasureSpec)
				val
				leftPadding:Int=card.dp(16.0f)
				val
				endPadding:Int=card.dp(8.0f)
				// Text gets an exact width of width minus 16 dp and 8 dp, never below 0, and an
				// unbounded height. The container takes the parent's width, ignores its height
				// spec and wants 8 dp above and below the text.
				text.measure(MeasureSpec.makeMeasureSpec(max(0, width-leftPadding-endPadding), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
				setMeasuredDimension(width, card.dp(8.0f) * 2+text.measuredHeight)
			}
			1 -> {
				val width = MeasureSpec.getSize(widthMeasureSpec)
				val height = MeasureSpec.getSize(heightMeasureSpec)
				val content = owner as ReverbLibraryScreenContent
				val list: View? = if (content.listVisible) content.list else content.status
				val refreshIndicator = content.refreshIndicator!!
				val undo: View? = content.undo
				val density = (content.environment.theme.density as DensityWithConverter).density
				// The shown list or status view gets exactly the given size; coerceAtLeast keeps
				// negative sizes out of the specs.
				list?.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.EXACTLY))
				refreshIndicator.measure(MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(height.coerceAtLeast(0), MeasureSpec.AT_MOST))
				if (undo != null) {
					// Undo is exactly the width minus 16 dp per side, and at most the height minus
					// 12 dp per side; width 1080 at density 2 gives 1016, which onLayout centers
					// at left 32.
					val undoWidth = width - (16.0f * density).roundToInt() * 2
					val undoWidthSpec = MeasureSpec.makeMeasureSpec(undoWidth.coerceAtLeast(0), MeasureSpec.EXACTLY)
					val undoHeight = height - (12.0f * density).roundToInt() * 2
					undo.measure(undoWidthSpec,
						MeasureSpec.makeMeasureSpec(undoHeight.coerceAtLeast(0), MeasureSpec.AT_MOST))
				}
				setMeasuredDimension(width, height)
			}
			2 -> {
				val paragraph = owner as ParagraphView
				val width = MeasureSpec.getSize(widthMeasureSpec)
				// The paragraph gets an exact width but the parent's height spec unchanged, and
				// resolveSize then fits its height to that spec.
				paragraph.measure(MeasureSpec.makeMeasureSpec(max(0, width), MeasureSpec.EXACTLY), heightMeasureSpec)
				setMeasuredDimension(width, View.resolveSize(max(paragraph.measuredHeight, 0), heightMeasureSpec))
			}
			3 -> {
				val width = MeasureSpec.getSize(widthMeasureSpec)
				val height = MeasureSpec.getSize(heightMeasureSpec)
				val controls = owner as ReverbRangeExportControls
				val exportSurface: View = controls.exportSurface
				val innerWidth = max(0, width - controls.dp(8) - controls.dp(8))
				val innerHeight = max(0, height - controls.dp(8) - controls.dp(8))
				// Close is exactly 50 dp each way, shrunk to the inner area when that is smaller.
				controls.close.measure(
					MeasureSpec.makeMeasureSpec(min(controls.dp(50), innerWidth), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(min(controls.dp(50), innerHeight), MeasureSpec.EXACTLY))
				val closeGap = min(controls.dp(4), max(0, innerWidth - controls.close.measuredWidth))
				val afterClose = max(0, innerWidth - controls.close.measuredWidth - closeGap)
				val exportRecipe = controls.exportRecipe
				// Export height is the recipe's surroundingHeightDp, or the button surface's
				// minimum height, capped by the inner height; its width may not exceed what
				// remains after close.
				val exportHeight = controls.dp(exportRecipe.surroundingHeightDp
					?: exportRecipe.button.surface.minimumHeightDp)
				exportSurface.measure(MeasureSpec.makeMeasureSpec(afterClose, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(min(exportHeight, innerHeight), MeasureSpec.EXACTLY))
				val exportGap = min(controls.dp(4), max(0, afterClose - exportSurface.measuredWidth))
				val pillSpace = max(0, afterClose - exportSurface.measuredWidth - exportGap)
				// The pill is measured last, into whatever width is left after export and its gap,
				// so export wins when the row is narrow.
				controls.pillSurface.measure(MeasureSpec.makeMeasureSpec(pillSpace, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST))
				setMeasuredDimension(width, height)
			}
			else -> {
				val width = MeasureSpec.getSize(widthMeasureSpec)
				val height = MeasureSpec.getSize(heightMeasureSpec)
				val timeline = owner as ReverbRangeTimelineView
				// Both layers are measured to the container's full size through
				// ReverbRangeTimelineView.exact.
				timeline.waveform.measure(ReverbRangeTimelineView.exact(width), ReverbRangeTimelineView.exact(height))
				timeline.playhead.measure(ReverbRangeTimelineView.exact(width), ReverbRangeTimelineView.exact(height))
				setMeasuredDimension(width, height)
			}
		}
	}

	// Lays a child out at a start-relative position, mirrored for RTL.
	fun place(view:View, left:Int, top:Int) {
		var x = left
		if (layoutDirection == LAYOUT_DIRECTION_RTL) {
			// Mirrors the start offset: width 400, left 16 and child 100 give x 284, leaving 16 on
			// the right.
			x = width - x - view.measuredWidth
		}
		view.layout(x, top, view.measuredWidth + x, view.measuredHeight + top)
	}
}
