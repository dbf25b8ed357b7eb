/*
 * Pairs a button recipe with a progress colour role and optional surrounding height.
 */
package garravan.ui.components

data class NativeProgressButtonRecipe(
    val button: NativeButtonRecipe,
    val progress: NativeButtonColorRole = NativeButtonColorRole.ACCENT,
    val surroundingHeightDp: Int? = null,
)
