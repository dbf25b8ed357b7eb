/*
 * Builds a small view that shows one paragraph in one of two forms, chosen by the constructor. The
 * first form is an error card: the text sits in a WaveformContainer body inside a
 * NativeGroupLayout panel. The second is bare feedback text, laid out here with a 16 dp start
 * inset and 8 dp vertical insets. The kind set at construction steers dp, onMeasure and onLayout,
 * and the casts of appearance and group in each branch rely on it.
 */
package garravan.ui.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pools
import garravan.ui.common.SlotHolder3
import kotlin.math.max
import kotlin.math.roundToInt
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeFloatingPanelRecipe
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeModalTextSurface
import garravan.ui.components.NativeUiAppearance
import garravan.ui.text.NativeTypography
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

class AboutErrorCard : ViewGroup {
    // 0: error card wrapped in a floating panel group; 1: plain feedback text
    private val kind: Int
    /**
     * Holds an SlotHolder3 in the card form or a ReverbEnvironment in the feedback form; every
     * reader casts it by kind, so storing the other type breaks the next dp call.
     */
    var appearance: Any
        internal set
    /**
     * In the card form this is a NativeGroupLayout added as this view's only child; in the
     * feedback form it only refers to the environment's feedback group surface and is never added
     * here.
     */
    val group: Any
    val text: ParagraphView

    constructor(context: Context, appearance: SlotHolder3) : super(context) {
        kind = 0
        this.appearance=appearance
        group=NativeGroupLayout(context,
            18.0f,
            1,
            NativeModalTextSurface::invalidate,
        )
        val recipe = appearance.mGlyphChecker as NativeFloatingPanelRecipe
        val theme = appearance.mSpanFactory as ReverbTheme
        text=aboutParagraph(
            context,
            appearance,
            (appearance.mMetadataRepo as NativeTypography).get(recipe.summaryRole),
            (theme.palette as NativeColorScheme).onErrorContainer
        ).also {
            // A polite live region lets accessibility services announce text changes without
            // interrupting current speech.
            it.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE)
        }
        val body=WaveformContainer(context,this)
        // IMPORTANT_FOR_ACCESSIBILITY_NO hides only the card and body themselves, not their
        // descendants, so the paragraph stays reachable.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        body.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        body.addView(text)

        (group as NativeGroupLayout).content.addView(body,NativeGroupLayout.LayoutParams(-1, -2))
        addView(group as View)
        // Must run after group and text exist; it applies the corner radius, surface preset,
        // palette and typography that the group constructor does not set.
        setAppearance(appearance)
    }

    constructor(context: Context, appearance: ReverbEnvironment) : super(context) {
        kind = 1
        this.appearance=appearance
        group=(appearance.theme.appearance as NativeUiAppearance).groupSurfaces.feedback
        text=appearance.paragraph(context, "", NativeTypographyRole.BODY_MEDIUM)
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE)
        addView(text)
    }

    /**
     * Converts dp to pixels with the density of whichever appearance kind holds, rounding to
     * nearest; at density 2.625, dp(16f) is 42.
     */
    fun dp(value:Float):Int{
        return when (kind) {
            0 -> ((((appearance as SlotHolder3).mSpanFactory as ReverbTheme).density as DensityWithConverter).density*value).roundToInt()
            else -> (((appearance as ReverbEnvironment).theme.density as DensityWithConverter).density*value).roundToInt()
        }
    }
    override fun onLayout(changed:Boolean, left:Int, top:Int, right:Int, bottom:Int) {
        when (kind) {
            0 -> {
                val width=right-left
                val height=bottom-top
                (group as NativeGroupLayout).layout(0, 0, width, height)
            }
            else -> {
                var textLeft=dp(16.0f)
                if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    // In RTL the 16 dp start inset moves to the right edge: width 1080, density 2
                    // and text 1032 wide give textLeft 1080-32-1032=16.
                    textLeft=width-textLeft-text.measuredWidth
                }
                val vertical=dp(8.0f)
                // Centers the text between the 8 dp top and bottom insets: height 100, inset 16
                // and text 40 give (100-32-40)/2=14, plus 16, so top is 30.
                val textTop=((height-vertical*2-text.measuredHeight)/2.0f).roundToInt()+vertical
                text.layout(textLeft, textTop, text.measuredWidth+textLeft, text.measuredHeight+textTop)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec:Int, heightMeasureSpec:Int) {
        when (kind) {
            0 -> {
                val groupLayout=group as NativeGroupLayout
                groupLayout.measure(widthMeasureSpec, heightMeasureSpec)
                setMeasuredDimension(groupLayout.measuredWidth, groupLayout.measuredHeight)
            }
            else -> {
                val width=MeasureSpec.getSize(widthMeasureSpec)
                // With no height limit the text is measured unspecified; otherwise it may use at
                // most the height left after both insets, never below 0.
                val bounded=MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                val vertical=dp(8.0f)
                val maxHeight=if (bounded) max(0, MeasureSpec.getSize(heightMeasureSpec)-vertical*2) else 0
                // Text width is fixed at width minus 16 dp start and 8 dp end; width 1080 at
                // density 2 gives 1032.
                text.measure(
                    MeasureSpec.makeMeasureSpec(max(0, width-dp(16.0f)-dp(8.0f)), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxHeight, if (bounded) MeasureSpec.AT_MOST else MeasureSpec.UNSPECIFIED)
                )
                // Asks for both insets plus the text height, which resolveSize then fits to the
                // parent's spec.
                setMeasuredDimension(width, View.resolveSize(vertical*2+text.measuredHeight, heightMeasureSpec))
            }
        }
    }
    /**
     * Works only in the card form, since group is cast to NativeGroupLayout. The new appearance is
     * stored first, so later dp calls read its density.
     */
    fun setAppearance(appearance:SlotHolder3){
        this.appearance=appearance
        val groupLayout=group as NativeGroupLayout
        val recipe=appearance.mGlyphChecker as NativeFloatingPanelRecipe
        groupLayout.cornerRadiusDp = 18.0f
        val theme=appearance.mSpanFactory as ReverbTheme
        val palette=theme.palette as NativeColorScheme
        groupLayout.setSurfacePreset(palette.surfacePreset)
        groupLayout.setPalette(palette.errorContainer, 0)
        text.setTypography(
            (appearance.mMetadataRepo as NativeTypography).get(recipe.summaryRole),
            theme.density as DensityWithConverter,
            theme.fontResolver as Pools.SimplePool<*>
        )
        // The color is animated, while the typography above takes effect at once.
        text.animateTextColor(palette.onErrorContainer)
        // New typography can change the text's measured size, so another measure pass is
        // requested.
        requestLayout()
    }
}
