/*
 * Lays out a quick-tile settings section as a single column. Only the views listed in ordered are
 * measured and placed, top to bottom, with 16 dp side margins, 12 dp top and bottom padding and 8
 * dp between children. Title, tile surface, apply-first text, error text and retry action are
 * attached at construction, and the tile rows sit inside the surface's content. The loading row is
 * built but not attached here. All dp conversion goes through the environment's theme density.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter
import kotlin.math.roundToInt

internal const val NATIVE_QUICK_TILE_ROW_SPACING_DP = 8

/** 快捷磁贴设置段：标题、磁贴分组面与状态行，按 [ordered] 纵向排布。 */
abstract class NativeQuickTileSectionLayout(
    context: Context,
    environment: ReverbEnvironment,
    titleText: String,
    loadingText: String,
    applyFirstText: String,
    retryAction: () -> Any?,
    retryListener: () -> Unit,
) : ViewGroup(context) {
    open var environment: ReverbEnvironment = environment

    val title = environment.paragraph(context, titleText, NativeTypographyRole.TITLE_MEDIUM)
    val surface = NativeGroupLayout(context, 20f, 1) {}
    val rows = TileRowsColumn(context)
    val loading = tileStatus(context, loadingText, environment)
    val loadingRow = NativeSingleChildInset(context, loading, environment)
    val applyFirst = tileStatus(context, applyFirstText, environment)
    val error = tileStatus(context, "", environment)
    val retry = NativeProgressActionView(
        context,
        environment,
        retryAction,
        null,
        emptyList<Any>(),
        false,
        {},
        retryListener,
    )
    var ordered: List<View> = emptyList()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        surface.content.addView(
            rows,
            NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
        addView(title)
        addView(surface)
        addView(applyFirst)
        addView(error)
        addView(retry)
    }

    fun bindLoading() {
        // environment must remain a ReverbEnvironment with a NativeColorScheme palette, otherwise
        // these casts throw ClassCastException.
        val reverb = environment as ReverbEnvironment
        reverb.bindParagraphStyle(
            loading,
            NativeTypographyRole.BODY_SMALL,
            (reverb.theme.palette as NativeColorScheme).onSurfaceVariant,
        )
        loadingRow.startDp = 16
        loadingRow.topDp = 16
        loadingRow.endDp = 16
        loadingRow.bottomDp = 16
        loadingRow.setEnvironment(environment)
    }

    /**
     * Rounds dp × density to whole pixels; for example, 16 dp at density 2.75 gives 44 px. It
     * throws if the theme density is not a DensityWithConverter.
     */
    fun dp(value: Int): Int =
        (value * ((environment as ReverbEnvironment).theme.density as DensityWithConverter).density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val side = dp(16)
        // Clamped at 0 so that a width narrower than both margins still yields a valid spec.
        val surfaceWidth = (width - side * 2).coerceAtLeast(0)
        var bodyHeight = dp(12) * 2
        for ((i, child) in ordered.withIndex()) {
            // 分组面占满可用宽度，其余子视图最多到该宽度。
            val childWidthSpec = if (child === surface) exact(surfaceWidth) else atMost(surfaceWidth)
            // Height is unconstrained, so each child reports its natural height.
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            // For example, at density 2 with children 100 px and 50 px tall, the height is 48 +
            // 100 + 16 + 50 = 214 px.
            bodyHeight += child.measuredHeight + if (i == 0) 0 else dp(NATIVE_QUICK_TILE_ROW_SPACING_DP)
        }
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(bodyHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val start = dp(16)
        var y = dp(12)
        for ((i, child) in ordered.withIndex()) {
            // Uses the same 8 dp gap that onMeasure adds, so the placed children fit within the
            // measured height.
            if (i != 0) y += dp(8)
            placeTileLogical(this, child, start, y)
            y += child.measuredHeight
        }
    }
}
