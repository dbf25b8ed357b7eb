package app.garravan.reverb.nativeui

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

import garravan.ui.foundation.MutatorMutex

internal val nativeTooltipMutex = MutatorMutex()

internal suspend fun dismissNativeTooltipAfterRelease(
    isPressed: StateFlow<Boolean>,
    dismiss: () -> Unit,
) {
    // Suspends until the pressed state reads false; if it is already false, dismissal happens at
    // once.
    isPressed.first { !it }
    dismiss()
}
