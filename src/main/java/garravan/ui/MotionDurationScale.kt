/*
 * A coroutine context element that scales how long animations in that context run: 1 is normal
 * speed, 0 jumps to the end. Found in a context under MotionDurationScale.Key.
 */
package garravan.ui

import kotlin.coroutines.CoroutineContext

interface MotionDurationScale : CoroutineContext.Element {
    val scaleFactor: Float

    override val key: CoroutineContext.Key<*> get() = Key

    companion object Key : CoroutineContext.Key<MotionDurationScale>
}
