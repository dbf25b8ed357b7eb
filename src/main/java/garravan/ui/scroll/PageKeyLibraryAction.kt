/*
 * Dispatches a fixed page-key scroll amount to a library scroll owner as user input, with its sign
 * unchanged.
 */
package garravan.ui.scroll

import app.garravan.reverb.nativeui.NativeLibraryScrollOwner

internal class PageKeyLibraryAction(
    private val owner: NativeLibraryScrollOwner,
    private val amount: Float,
) {
    operator fun invoke() {
        owner.dispatch(
            amount,
            NativeVerticalScrollSource.USER_INPUT,
        )
    }
}
