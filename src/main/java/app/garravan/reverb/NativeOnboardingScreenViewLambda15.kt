/*
 * Walks up from child through View parents, stopping before the screen itself, and returns the
 * pages index of the nearest ancestor that is a page, or null.
 */
package app.garravan.reverb

import android.view.View

class NativeOnboardingScreenViewLambda15(
    val screen: NativeOnboardingScreenView,
) : (View) -> Int? {
    override fun invoke(child: View): Int? =
        generateSequence(child) { it.parent as? View }
            .takeWhile { it !== screen }
            .mapNotNull { view ->
                screen.pages.indexOf(view)
                    .takeIf { it in screen.pages.indices }
            }
            .firstOrNull()
}
