package app.garravan.reverb.nativeui

import kotlinx.coroutines.coroutineScope

import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex

/**
 * State used to remember the scroll position of a vertically arranged native widget.
 *
 * @param initialScrollOffset Value for the scroll offset to restore.
 */
internal class NativeVerticalScrollState(
    initialScrollOffset: Int,
) {
    internal val scrollMutex = MutatorMutex()
    internal var isScrollInProgress: Boolean = false
    internal var viewportSize: Int = 0
    internal var maxValue: Int = Int.MAX_VALUE
    internal var accumulator: Float = 0f
    internal var positionObservers: Array<() -> Unit> = emptyArray()

    /**
     * The current scroll offset in pixels.
     */
    var value: Int = initialScrollOffset

    suspend fun <R> mutate(
        priority: MutatePriority,
        block: suspend () -> R,
    ): R = coroutineScope {
        // The flag is cleared in finally, so it also resets when the block throws or a
        // higher-priority mutation cancels this one.
        scrollMutex.mutate(priority) {
            isScrollInProgress = true
            try {
                block()
            } finally {
                isScrollInProgress = false
            }
        }
    }

    /**
     * Registers [observer]; closing the returned handle removes it again.
     */
    internal fun onPositionChange(observer: () -> Unit): AutoCloseable {
        // Observers are kept in a fresh array on each change, so a caller iterating the old array
        // is not affected by adds or removes.
        positionObservers += observer
        var removed = false
        return AutoCloseable {
            // Closing the handle twice is a no-op; removal matches by reference, so every copy of
            // the same lambda instance is dropped.
            if (!removed) {
                removed = true
                positionObservers =
                    positionObservers.filter { candidate -> candidate !== observer }.toTypedArray()
            }
        }
    }
}
