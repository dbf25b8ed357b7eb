/*
 * Suspending helpers for pull-refresh ink and vertical scrolling. scrollPageBy casts the engine's
 * current mutator to NativeVerticalScrollState, throwing if it is another type, and scrolls at
 * user-input priority. The viewport's scrollBy forwards to its owner's semanticsScrollBy.
 */
package garravan.ui.components

import garravan.ui.foundation.MutatePriority
import garravan.ui.scroll.NativeVerticalScrollOwner
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport

internal suspend fun NativePullRefreshArrowView.animateInkAlpha(
    targetValue: Float
) {
    // Animates with the style's effects spec and redraws the arrow on each frame.
    inkAlpha.animateTo(targetValue, style.effects) {
        this@animateInkAlpha.invalidate()
    }
}

internal suspend fun NativeVerticalScrollOwner.scrollPageBy(
    requested: Float
) {
    val currentMutator = engine.currentMutator as NativeVerticalScrollState
    currentMutator.scrollMutex.mutate(MutatePriority.UserInput) {
        currentMutator.scrollBy(requested)
    }
}

internal suspend fun NativeVerticalViewport.scrollBy(
    requested: Float
) {
    owner.semanticsScrollBy(requested)
}
