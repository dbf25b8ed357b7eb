/*
 * Coroutine body that animates the screen's pager to the target page with a default spring and
 * suspends inside the scroll call; the target index is passed on as given, without clamping.
 */
package app.garravan.reverb

import kotlinx.coroutines.CoroutineScope

import garravan.ui.animation.core.spring

class NativeOnboardingScreenViewNavigateJob1(
    @JvmField
    val view: NativeOnboardingScreenView,
    @JvmField
    val target: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        view.pager.animateScrollToPage(target, spring())
    }
}
