/*
 * True when the vertical handler of the page's viewport or, failing that, the screen's horizontal
 * handler is interested in change; any missing link counts as not interested.
 */
package app.garravan.reverb

class NativeOnboardingScreenViewLambda35(
    val screen: NativeOnboardingScreenView,
    val pageIndex: Int,
) : (NativeDragPointerChange) -> Boolean {
    override fun invoke(change: NativeDragPointerChange): Boolean =
        screen.pages.getOrNull(pageIndex)?.sourceVerticalViewport?.let { screen.vertical.get(it) }?.interested(change) == true || screen.horizontal?.interested(change) == true
}
