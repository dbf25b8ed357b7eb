/*
 * Wraps a themed raised button, with an optional leading glyph, in a rounded surface and centers
 * that surface within its own bounds. Construction picks the recipe by whether an icon is given,
 * nests the button inside the surface and then calls bind once. Later bind calls reapply the
 * palette, glyph color, typography, text and enabled state, then request layout. Measuring keeps
 * at least the button's minimum touch target on both axes, and close forwards to the button.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup

import androidx.core.util.Pools
import kotlin.math.max
import kotlin.math.roundToInt
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeButtonRecipe
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.components.NativeTextSurface

class ReverbSettingsStorageActionView(
    context: Context,
    var environment: ReverbEnvironment,
    val icon: ReverbIcon?,
    val description: String,
    action: () -> View?,
    onUse: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * Chosen once at construction (raisedIcon when an icon is given, raisedText otherwise); bind
     * reuses this recipe rather than reading one from the new environment.
     */
    val recipe: NativeButtonRecipe = environment.theme.appearance.buttons.let { recipes ->
        if (icon == null) recipes.raisedText else recipes.raisedIcon
    }

    /**
     * checkNotNull throws IllegalStateException during construction if the recipe's surface has no
     * radius.
     */
    val surface = NativeGroupLayout(
        context,
        checkNotNull(recipe.surface.radiusDp).toFloat(),
        1,
        NativeTextSurface::invalidate,
    )

    @Suppress("UNCHECKED_CAST")
    internal val content = NativeMaterialButtonView(
        context,
        recipe,
        environment.theme.density,
        environment.theme.fontResolver as Pools.SimplePool<Typeface>,
        NativeButtonInputPolicy(action),
        onUse,
    )

    val visual: View get() = content

    /**
     * The glyph exists only when icon is non-null; it carries the description for accessibility,
     * while the wrapper itself opts out.
     */
    val glyph: ReverbGlyphView? = icon?.let {
        val buttonPalette = environment.theme.palette.buttonPalette
        val color = recipe.contentColor(buttonPalette, enabled = true)
        ReverbGlyphView(context = context, icon = it, initialColor = color).apply {
            contentDescription = description
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        }
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // With clipping off, the surface can still draw past this view's bounds, for example when
        // it is wider than an exact measure spec and onLayout gives it a negative left.
        clipChildren = false
        clipToPadding = false
        // glyph is null for the text-only variant and is passed as is.
        content.setLeadingView(glyph, true)
        surface.content.addView(
            content,
            NativeGroupLayout.LayoutParams(
                width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(surface)
        // The first bind uses enabled = true so the view is fully styled before its first measure.
        bind(environment = environment, enabled = true)
    }

    /**
     * Storing the environment matters beyond styling, because onMeasure reads its density for the
     * touch-target size.
     */
    fun bind(environment: ReverbEnvironment, enabled: Boolean) {
        this.environment = environment
        val palette = environment.theme.palette
        val buttonPalette = palette.buttonPalette
        val surfacePreset = palette.surfacePreset
        val recipe = recipe
        surface.setSurfacePreset(surfacePreset)
        surface.setPalette(recipe.surroundingSurface.resolve(buttonPalette, null), 0)
        // checkNotNull cannot fail here: glyph is non-null only when icon is non-null.
        glyph?.bind(checkNotNull(icon), recipe.contentColor(buttonPalette, enabled = enabled))
        content.bindTypography(environment.theme.density, environment.theme.fontResolver)
        content.bind(label = description, enabled = enabled, palette = buttonPalette)
        requestLayout()
    }

    override fun close() = content.close()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        // Never report less than the button's minimum touch target.
        val minimumTarget = (content.getMinimumTouchTargetDp() * environment.theme.density.density).roundToInt()
        // resolveSize caps the size to an AT_MOST spec and replaces it under an EXACTLY spec; for
        // example, a 100 px surface, a 132 px target and AT_MOST 500 give 132.
        setMeasuredDimension(
            resolveSize(max(minimumTarget, surface.measuredWidth), widthMeasureSpec),
            resolveSize(max(minimumTarget, surface.measuredHeight), heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers the surface in whatever space is left; for example, a width of 132 and a surface
        // of 100 give left = 16, while a width of 80 gives -10.
        val left = ((width - surface.measuredWidth) / 2f).roundToInt()
        val top = ((height - surface.measuredHeight) / 2f).roundToInt()
        surface.layout(left, top, left + surface.measuredWidth, top + surface.measuredHeight)
    }
}
