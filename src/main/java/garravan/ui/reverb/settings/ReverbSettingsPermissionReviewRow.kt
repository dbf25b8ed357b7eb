/*
 * A settings row that lays out a leading icon, a title paragraph and an action button, all built
 * from the same ReverbEnvironment. The constructor creates the three children, and bind later
 * re-reads the strings and colours from a new environment and requests layout. onMeasure chooses
 * either a single line or a layout with the action below the title, and it stores the gaps and row
 * height in fields that onLayout reads. So onLayout depends on a measure pass having run first.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.SettingsActionCallback
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter

class ReverbSettingsPermissionReviewRow(
    context: Context,
    private var environment: ReverbEnvironment,
    settingsAction: SettingsActionCallback,
    private val glyph: ReverbIcon,
    private val titleResource: Int,
    private val actionResource: Int,
    private val actionDescriptionResource: Int,
    onSettingsAction: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * The palette is cast to NativeColorScheme, so an environment with any other palette type
     * fails here with a ClassCastException; bind makes the same cast.
     */
    private val icon = ReverbGlyphView(context, glyph, (environment.theme.palette as NativeColorScheme).tertiary)
    private val title = environment.paragraph(
        context,
        context.getString(titleResource),
        NativeTypographyRole.BODY_MEDIUM,
        (environment.theme.palette as NativeColorScheme).onSurface,
    )
    // No icon, no stable labels, no progress surface and the default busy callback (bits 8, 16,
    // 32 and 64).
    private val action = ReverbSettingsActionView(
        context,
        environment,
        settingsAction,
        null,
        emptyList<String>(),
        null,
        onSettingsAction,
        8 or 16 or 32 or 64,
    )
    /**
     * These four fields are written only by onMeasure and read by onLayout, so they describe the
     * most recent measure pass.
     */
    private var firstGap = 0
    private var secondGap = 0
    private var rowHeight = 0
    private var stackedAction = false

    init {
        // Neither the row nor its icon is an accessibility node; the title and action keep their
        // default importance.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        icon.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        action.setActionDescription(context.getString(actionDescriptionResource))
        addView(icon)
        addView(title)
        addView(action)
    }

    /**
     * Swapping the environment also changes the density that dp uses, so the following measure
     * pass uses the new theme's scale.
     */
    fun bind(targetEnvironment: ReverbEnvironment, inputAllowed: Boolean) {
        environment = targetEnvironment
        val palette = targetEnvironment.theme.palette as NativeColorScheme
        icon.bind(glyph, palette.tertiary)
        title.text = context.getString(titleResource)
        targetEnvironment.bindParagraphStyle(title, NativeTypographyRole.BODY_MEDIUM, palette.onSurface)
        action.setActionDescription(context.getString(actionDescriptionResource))
        action.bind(context.getString(actionResource), inputAllowed, targetEnvironment)
        requestLayout()
    }

    /**
     * Example at density 1 with a 360px width: contentWidth is 330, the icon is 22, firstGap is
     * 12, an 80px action leaves secondGap 12, and the title gets 330-22-12-80-12 = 204.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = MeasureSpec.getSize(widthMeasureSpec)
        val contentWidth = (availableWidth - dp(15) * 2).coerceAtLeast(0)
        val iconSize = exact(min(dp(22), contentWidth))
        icon.measure(iconSize, exact(dp(22)))
        // Each gap is capped by the space left, so on very narrow widths the gaps shrink towards 0
        // instead of pushing the children past the content width.
        firstGap = dp(12).coerceAtMost((contentWidth - icon.measuredWidth).coerceAtLeast(0))
        action.measure(
            atMost(contentWidth),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        secondGap = dp(12).coerceAtMost(
            (contentWidth - icon.measuredWidth - firstGap - action.measuredWidth).coerceAtLeast(0),
        )
        val titleWidth = (
            contentWidth - icon.measuredWidth - firstGap - action.measuredWidth - secondGap
            ).coerceAtLeast(0)
        title.measure(
            exact(titleWidth),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        // A missing paragraph counts as unbounded lines, so it meets the more-than-two-lines test,
        // and stacking then depends only on the heights.
        val paragraphLines = title.originalCache.paragraph?.lineCount ?: Int.MAX_VALUE
        // The action moves below the title when the title has no room beside it
        // or wraps past two lines and grows taller than the action.
        stackedAction = titleWidth == 0 || (
            paragraphLines > 2 &&
                title.measuredHeight > action.measuredHeight
            )
        // When stacked, the title is measured again with the action's slot and secondGap added
        // back to its width.
        if (stackedAction) {
            title.measure(
                exact((contentWidth - icon.measuredWidth - firstGap).coerceAtLeast(0)),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
        }
        rowHeight = maxOf(icon.measuredHeight, title.measuredHeight)
        if (!stackedAction) {
            rowHeight = maxOf(rowHeight, action.measuredHeight)
        }
        // Stacked example: a 60px title row plus a 4px gap plus a 36px action gives 100, and the
        // vertical padding of 6 on each side brings it to 112.
        val measuredHeight = rowHeight + if (stackedAction) dp(4) + action.measuredHeight else 0
        setMeasuredDimension(
            resolveSize(availableWidth, widthMeasureSpec),
            resolveSize(
                measuredHeight + dp(6) * 2,
                heightMeasureSpec,
            ),
        )
    }

    /**
     * x is a cursor measured from the start edge; place mirrors it in RTL, so the same sequence of
     * steps works in both directions.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var x = dp(15)

        fun place(view: View, y: Int) {
            val placedLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                width - x - view.measuredWidth
            } else {
                x
            }
            view.layout(placedLeft, y, placedLeft + view.measuredWidth, y + view.measuredHeight)
        }

        fun placeCentered(view: View) {
            place(view, dp(6) + (rowHeight - view.measuredHeight) / 2)
        }

        placeCentered(icon)
        x += icon.measuredWidth + firstGap
        placeCentered(title)
        x += title.measuredWidth + secondGap
        if (stackedAction) {
            // The action ends at the 15dp end padding. In RTL, place mirrors this so that the
            // action starts at the left padding.
            x = width - dp(15) - action.measuredWidth
            place(action, dp(6) + rowHeight + dp(4))
        } else {
            placeCentered(action)
        }
    }

    /**
     * Only the action is released; the icon and title need no closing here.
     */
    override fun close() {
        action.close()
    }

    /**
     * Rounds to the nearest pixel, so dp(15) at density 2.625 gives 39.
     */
    private fun dp(value: Int): Int =
        (value * (environment.theme.density as DensityWithConverter).density).roundToInt()
}
