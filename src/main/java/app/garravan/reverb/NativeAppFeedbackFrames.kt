/*
 * Frame timing helper that suspends across two successive frame callbacks.
 */
package app.garravan.reverb

import garravan.ui.runtime.withFrameNanos

// Waits for two consecutive frames.
private suspend fun awaitFramePair() {
    withFrameNanos {}
    withFrameNanos {}
}
