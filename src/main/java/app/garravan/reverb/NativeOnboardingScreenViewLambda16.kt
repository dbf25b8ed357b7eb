/*
 * Builds a fresh list for the page at index by letting beyondBoundsFocusLambda40 append into it;
 * index must lie within pages.
 */
package app.garravan.reverb

import android.view.View

class NativeOnboardingScreenViewLambda16(
    val screen: NativeOnboardingScreenView,
) : (Int) -> List<View> {
    override fun invoke(index: Int): List<View> =
        buildList {
            NativeOnboardingScreenView.beyondBoundsFocusLambda40(this, screen.pages[index])
        }
}
