/*
 * Performs a page-key scroll of a fixed amount, either directly on the scroll state or through the
 * engine, as localPageScroll chooses at each call.
 */
package garravan.ui.scroll

internal class PageKeyScrollAction(
    private val owner: NativeVerticalScrollOwner,
    private val amount: Float,
) {
    operator fun invoke() {
        if (owner.localPageScroll) {
            (owner.engine.currentMutator as NativeVerticalScrollState).scrollBy(amount)
        } else {
            // The engine takes page amounts with the opposite sign.
            owner.engine.dispatch(
                -amount,
                NativeVerticalScrollSource.USER_INPUT,
            )
        }
    }
}
