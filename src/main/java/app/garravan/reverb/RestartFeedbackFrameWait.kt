package app.garravan.reverb

import garravan.ui.runtime.withFrameNanos

// Waits for two consecutive frames.
internal suspend fun restartFeedbackFrameWait() {
    // Each call suspends until the next frame, so two calls guarantee at least one full frame has
    // elapsed.
    withFrameNanos { }
    withFrameNanos { }
}
