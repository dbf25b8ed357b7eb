/*
 * The about window's appearance is the SlotHolder3 built from the theme; these read its slots under
 * the names the about views give them: the typography, the theme and the floating panel recipe.
 */
package garravan.ui.reverb

import garravan.ui.common.SlotHolder3
import garravan.ui.components.NativeFloatingPanelRecipe
import garravan.ui.text.NativeTypography

typealias AboutAppearance = SlotHolder3

val AboutAppearance.typography: NativeTypography get() = mMetadataRepo as NativeTypography
val AboutAppearance.theme: ReverbTheme get() = mSpanFactory as ReverbTheme
val AboutAppearance.recipe: NativeFloatingPanelRecipe get() = mGlyphChecker as NativeFloatingPanelRecipe
