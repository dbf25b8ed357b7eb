package app.garravan.reverb.nativeui

import androidx.activity.OnBackPressedDispatcher
import garravan.ui.runtime.MonotonicFrameClock

/** Values captured by the library list's content lambda. */
internal class ReverbLibraryScreenListCapture(
    val content: ReverbLibraryScreenContent,
    val backDispatcher: OnBackPressedDispatcher,
    val frames: MonotonicFrameClock,
    val durationScale: () -> Float
)
