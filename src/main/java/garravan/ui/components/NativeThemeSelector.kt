/*
 * A view group that places a title paragraph beside a segmented control offering every
 * NativeThemeMode, and forwards the user's pick to a callback. The constructor adds both children
 * and calls bind once. bind stores the selection, palette, title colour and density, rebuilds the
 * option list only when density or locale tags change, then pushes everything into the capsule.
 * Measuring and layout go through NativeLabeledSegmentedLayout with a 16dp side inset and 12dp
 * vertical padding. close drops the callback and closes the capsule, after which bind returns at
 * once and input is refused.
 */
package garravan.ui.components

import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import kotlin.math.roundToInt
import garravan.ui.controls.ControlPalette
import garravan.ui.text.view.ParagraphView

/**
 * Theme selector inside its detail card. Rebinding while closed is a no-op.
 */
internal class NativeThemeSelector(
    context: Context,
    palette: ControlPalette,
    selected: NativeThemeMode,
    titleColor: Int,
    internal val presentation: NativeDetailCardMarker,
    private var density: Float,
    hapticPress: () -> Unit,
    style: NativeSegmentedStyle,
    internal var onSelectionRequest: ((NativeThemeMode) -> Unit)?
) : ViewGroup(context), NativeInputGate, AutoCloseable {
    private val capsule = NativeSegmentedControl(context, palette, style, density, { true }, presentation)
    private val contentLayout = NativeLabeledSegmentedLayout(presentation.text as ParagraphView, capsule)
    private val horizontalInsetDp = 16
    private var palette = palette
    private var titleColor = titleColor
    private var selected = selected
    /**
     * Starting at NaN makes the first bind always build options, because NaN != density is true
     * for every density.
     */
    private var optionDensity = Float.NaN
    private var optionLocales = ""
    private var options = listOf<NativeChoice>()
    internal var closed = false

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(presentation.text as ParagraphView)
        addView(capsule)
        // The lambda reads the field when it is called, so once close sets it to null, selections
        // from the capsule are ignored.
        capsule.onSelectionRequest = { id -> onSelectionRequest?.invoke(NativeThemeMode.valueOf(id as String)) }
        bind(selected, palette, titleColor, density)
    }

    override val acceptsNativeInput: Boolean
        get() = !closed && isEnabled && capsule.acceptsNativeInput

    fun bind(
        selected: NativeThemeMode,
        palette: ControlPalette,
        titleColor: Int,
        density: Float
    ) {
        if (closed) return
        require(density.isFinite() && density > 0f)
        // Layout is requested only on a density change because every dp() result depends on it; at
        // density 2, 16dp becomes 32px.
        if (this@NativeThemeSelector.density != density) {
            this@NativeThemeSelector.density = density
            requestLayout()
        }
        this@NativeThemeSelector.selected = selected
        this@NativeThemeSelector.palette = palette
        this@NativeThemeSelector.titleColor = titleColor
        val locales = resources.configuration.locales.toLanguageTags()
        if (this@NativeThemeSelector.optionDensity != density || optionLocales != locales) {
            this@NativeThemeSelector.optionDensity = density
            optionLocales = locales
            // Each icon captures palette.muted at rebuild time, so a palette change alone does not
            // rebuild the options or recolour their icons.
            this@NativeThemeSelector.options = NativeThemeMode.entries.map { mode ->
                NativeChoice(
                    mode.name,
                    context.getString(mode.labelRes),
                    CachedPathIconDrawable(
                        density,
                        palette.muted,
                        false,
                        null
                    ) { SheetRootLambda0(mode, 22.toByte()).invoke() as NativePathIconMask }
                )
            }
        }
        val text = presentation.text as ParagraphView
        text.text = context.getString(R.string.native_theme_title)
        text.animateTextColor(titleColor)
        capsule.bind(
            options = this@NativeThemeSelector.options,
            selected = selected.name,
            palette = palette,
            density = density
        )
    }

    override fun close() {
        if (closed) return
        closed = true
        onSelectionRequest = null
        capsule.close()
    }

    private fun dp(value: Int): Int = (value * density).roundToInt()

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        bind(selected, palette, titleColor, resources.displayMetrics.density)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With no width limit, both children are measured unbounded and the width becomes title +
        // 16dp gap + selector + two insets; at density 2, a 100px title and 200px selector give
        // 100+32+200+64 = 396.
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            val spacing = dp(16)
            val safe = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            contentLayout.title.measure(safe, safe); contentLayout.selector.measure(safe, safe)
            contentLayout.title.measuredWidth + spacing + contentLayout.selector.measuredWidth + dp(horizontalInsetDp) * 2
        } else MeasureSpec.getSize(widthMeasureSpec)
        // The inset is capped at half the width, so the content width never goes negative: a 40px
        // width at density 2 caps the 32px inset to 20, leaving 0.
        contentLayout.measure((width - dp(horizontalInsetDp).coerceAtMost(width.coerceAtLeast(0) / 2) * 2).coerceAtLeast(0), dp(16), dp(8), null)
        // Height is the content plus 12dp top and bottom.
        setMeasuredDimension(View.resolveSize(width, widthMeasureSpec), View.resolveSize(contentLayout.measuredHeight + dp(12) * 2, heightMeasureSpec))
    }

    /**
     * Uses the same capped inset as onMeasure so layout matches the measured content width,
     * mirrored when the direction is RTL.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) =
        contentLayout.layout(width, dp(horizontalInsetDp).coerceAtMost(width.coerceAtLeast(0) / 2), dp(12), layoutDirection == LAYOUT_DIRECTION_RTL)
}
