/*
 * Suspends until the flow reports true, returning at once if it already does, then calls onDismiss
 * exactly once.
 */
package garravan.ui.components

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import garravan.ui.foundation.MutatorMutex

val nativeTooltipMutex = MutatorMutex()

suspend fun dismissNativeTooltipAfterRelease(
    isRestingAtEnd: StateFlow<Boolean>,
    onDismiss: () -> Unit,
) {
    isRestingAtEnd.first { it }
    onDismiss()
}
