/*
 * Tracks a pull-to-refresh indicator as an Animatable progress measured in thresholds, where 0 is
 * hidden and 1 is at the threshold. Drag state in NativePullRefreshDrag feeds it, each step
 * notifies the observers, and all work is launched on attachedScope, so nothing runs until that
 * scope is set.
 */
package app.garravan.reverb.nativeui

import kotlin.math.roundToInt
import kotlinx.coroutines.cancel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.unit.DensityWithConverter

class NativeLibraryPullRefreshOwner(
    val parentScope: CoroutineScope,
    density: DensityWithConverter,
    val ancestor: NativeVerticalNestedHost,
    var onRefresh: () -> Unit,
) : AutoCloseable {
    var attachedScope: CoroutineScope? = null
    var closed = false
    /**
     * 80 density units in pixels; at density 2.5 this is 200.
     */
    val thresholdPx = (80f * density.density).roundToInt()
    val drag = NativePullRefreshDrag(thresholdPx)
    val distance = Animatable(initialValue = 0f)
    var observers: Array<() -> Unit> = emptyArray()
    var isRefreshing = false

    init {
        // Construction throws if the parent context has no MonotonicFrameClock.
        requireNotNull(parentScope.coroutineContext[MonotonicFrameClock])
    }

    /**
     * Nested scroll connection that feeds the pull gesture. The ancestor is asked first before a
     * scroll or fling and last after one. A user scroll up while pulled takes back pull before the
     * content scrolls, and a user scroll down that the content left over pulls further; a fling
     * first releases the pull.
     */
    val nested = object : NativeVerticalNestedHost {
        override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float {
            val parent = ancestor.preScroll(available, source)
            val left = available - parent
            return parent + if (source == NativeVerticalScrollSource.USER_INPUT && left < 0f) pull(left) else 0f
        }

        override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource): Float {
            val own = if (source == NativeVerticalScrollSource.USER_INPUT && available > 0f) pull(available) else 0f
            return own + ancestor.postScroll(consumed + own, available - own, source)
        }

        override suspend fun preFling(available: Float): Float {
            val parent = ancestor.preFling(available)
            return parent + release(available - parent)
        }

        override suspend fun postFling(consumed: Float, available: Float): Float =
            ancestor.postFling(consumed, available)
    }

    // Nothing is pulled while refreshing; otherwise the indicator follows each pulled delta.
    private fun pull(delta: Float): Float {
        if (isRefreshing) return 0f
        return drag.consume(delta, false).also { attachDrag() }
    }

    fun attach() {
        attachedScope?.launch {
            distance.snapTo(if (isRefreshing) 1f else 0f)
            changed()
        }
    }

    fun bind() {
        attachedScope?.launch {
            if (!isRefreshing) animateHidden() else animateThreshold()
        }
    }

    // Follows the drag offset unless an animation is already running
    fun attachDrag() {
        attachedScope?.launch {
            // A running animation is never interrupted by drag updates.
            if (distance.isRunning) return@launch
            // An offset of 100 with a threshold of 200 gives progress 0.5.
            distance.snapTo(drag.verticalOffset / thresholdPx)
            changed()
        }
    }

    fun changed() {
        // Once closed, no observer runs.
        if (!closed) {
            for (onChange in observers) {
                onChange()
            }
        }
    }

    suspend fun animateHidden() {
        try {
            distance.animateTo(0f) { changed() }
        } finally {
            // Drag state is reset even if the animation is cancelled.
            drag.distancePulled = 0f
            drag.verticalOffset = 0f
        }
    }

    suspend fun animateThreshold() {
        val thresholdPx = drag.thresholdPx
        try {
            distance.animateTo(1f) { changed() }
        } finally {
            if (attachedScope != null) {
                drag.distancePulled = thresholdPx.toFloat()
                drag.verticalOffset = thresholdPx.toFloat()
            }
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            observers = emptyArray()
            // The field is cleared before the scope is cancelled.
            attachedScope.also { attachedScope = null }?.cancel()
        }
    }

    internal suspend fun release(velocity: Float): Float {
        if (attachedScope == null || isRefreshing) return 0f
        // Refresh once the pull, at half strength, passes the threshold
        if (drag.distancePulled * 0.5f > drag.thresholdPx) {
            onRefresh()
        }
        var consumed = velocity
        // Velocity is consumed only after a pull and when it is not negative.
        if (drag.distancePulled == 0f || consumed < 0f) consumed = 0f
        return consumed.also {
            // The indicator hides before the value is returned.
            animateHidden()
            drag.distancePulled = 0f
            drag.verticalOffset = 0f
        }
    }
}
