/*
 * Builds one shared set of button recipes from two label styles. Most recipes are data-class
 * copies of filled, text or raisedIcon that change only a few fields, so every setting they leave
 * alone follows their base. Kotlin runs these initializers from top to bottom, so a base recipe
 * must be declared above any recipe copied from it. Otherwise the copy would read a base that is
 * not yet set.
 */
package garravan.ui.components

import garravan.ui.components.NativeButtonRecipesKt.accentText
import garravan.ui.components.NativeButtonRecipesKt.disabledFill
import garravan.ui.components.NativeButtonRecipesKt.disabledText
import garravan.ui.components.NativeButtonRecipesKt.enabledIcon
import garravan.ui.components.NativeButtonRecipesKt.filledSurface
import garravan.ui.components.NativeButtonRecipesKt.roundedIconSurface
import garravan.ui.components.NativeButtonRecipesKt.textSurface
import garravan.ui.text.TextStyle

class NativeButtonRecipes(
    labelText: TextStyle,
    labelCaps: TextStyle,
) {
    val filled: NativeButtonRecipe = NativeButtonRecipe(
        surface = filledSurface,
        enabledPaint = NativeButtonPaint(NativeButtonColorRole.ACCENT, NativeButtonColorRole.ON_ACCENT),
        disabledPaint = disabledFill,
        quietPaint = null,
        elevated = true,
        labelStyle = labelText,
        minimumTouchTargetDp = 48,
        surroundingSurface = NativeButtonColorRole.TRANSPARENT,
        disabledSurroundingSurface = null,
        busyPaint = null,
    )

    val text: NativeButtonRecipe = NativeButtonRecipe(
        surface = textSurface,
        enabledPaint = accentText,
        disabledPaint = disabledText,
        quietPaint = null,
        elevated = false,
        labelStyle = labelText,
        minimumTouchTargetDp = 48,
        surroundingSurface = NativeButtonColorRole.TRANSPARENT,
        disabledSurroundingSurface = null,
        busyPaint = null,
    )

    /**
     * Only the enabled content role changes, so disabled text stays the same as in text.
     */
    val neutralText: NativeButtonRecipe = text.copy(
        enabledPaint = accentText.copy(content = NativeButtonColorRole.CONTENT),
    )

    /**
     * Keeps filled's elevation and disabled paint, so a disabled destructive button looks like any
     * disabled filled button.
     */
    val destructive: NativeButtonRecipe = filled.copy(
        enabledPaint = NativeButtonPaint(NativeButtonColorRole.ERROR_SURFACE, NativeButtonColorRole.ON_ERROR),
    )

    val destructiveText: NativeButtonRecipe = text.copy(
        enabledPaint = NativeButtonPaint(NativeButtonColorRole.TRANSPARENT, NativeButtonColorRole.ERROR_SURFACE),
    )

    val footerBack: NativeButtonRecipe = text.copy(
        surface = textSurface.copy(assignedSize = true),
        disabledPaint = disabledText.copy(content = NativeButtonColorRole.MUTED),
    )

    /**
     * This is the only recipe with a quiet paint, so an enabled non-primary continue button gets a
     * QUIET_SURFACE fill with CONTENT rather than the enabled paint. Its disabled fill is set to
     * full opacity, with MUTED content.
     */
    val footerContinue: NativeButtonRecipe = filled.copy(
        surface = filledSurface.copy(assignedSize = true),
        disabledPaint = disabledFill.copy(
            content = NativeButtonColorRole.MUTED,
            fillOpacity = 1.0f,
        ),
        quietPaint = NativeButtonPaint(
            fill = NativeButtonColorRole.QUIET_SURFACE,
            content = NativeButtonColorRole.CONTENT,
        ),
    )

    /**
     * This is the text recipe with a 12dp corner radius, set on a RAISED_SURFACE surrounding
     * surface.
     */
    val raisedText: NativeButtonRecipe = text.copy(
        surface = textSurface.copy(radiusDp = 12.0f),
        surroundingSurface = NativeButtonColorRole.RAISED_SURFACE,
    )

    val raisedIcon: NativeButtonRecipe =
        NativeButtonRecipe(
            surface = roundedIconSurface,
            enabledPaint = enabledIcon,
            disabledPaint = enabledIcon.copy(contentOpacity = 0.38f),
            quietPaint = null,
            elevated = false,
            labelStyle = labelText,
            minimumTouchTargetDp = 48,
            surroundingSurface = NativeButtonColorRole.RAISED_SURFACE,
            disabledSurroundingSurface = null,
            busyPaint = null,
        )

    /**
     * Only size and corner radius change, so the raised surrounding surface and the disabled
     * opacity carry over.
     */
    val largeRaisedIcon: NativeButtonRecipe = raisedIcon.copy(
        surface = roundedIconSurface.copy(minimumWidthDp = 54, minimumHeightDp = 54, radiusDp = 18.0f),
    )

    /**
     * This is the only recipe that sets a disabled surrounding surface, RAISED_SURFACE instead of
     * ACCENT. Its busyPaint is null, so a busy export falls back to the enabled or disabled paint.
     */
    val rangeExport: NativeProgressButtonRecipe = NativeProgressButtonRecipe(
        button = NativeButtonRecipe(
            surface = NativeMaterialButtonStyle(
                minimumHeightDp = 52,
                iconSizeDp = 15,
                horizontalPaddingDp = 20,
                radiusDp = 20.0f,
            ),
            enabledPaint = NativeButtonPaint(
                fill = NativeButtonColorRole.TRANSPARENT,
                content = NativeButtonColorRole.ON_ACCENT,
            ),
            disabledPaint = NativeButtonPaint(
                fill = NativeButtonColorRole.TRANSPARENT,
                content = NativeButtonColorRole.MUTED,
                border = NativeButtonColorRole.CONTENT,
            ),
            quietPaint = null,
            elevated = false,
            labelStyle = labelCaps,
            minimumTouchTargetDp = 48,
            surroundingSurface = NativeButtonColorRole.ACCENT,
            disabledSurroundingSurface = NativeButtonColorRole.RAISED_SURFACE,
            busyPaint = null,
        ),
    )

    /**
     * Uses the caps label style, as rangeExport does. Every other recipe here uses labelText.
     */
    val trimActions: NativeTrimActionRecipes =
        NativeTrimActionRecipes(labelCaps)
}
