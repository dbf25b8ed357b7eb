/*
 * Reveals or hides content below a settings toggle. The content is created on first reveal (or at
 * once when initially expanded). visible animates the height with a size spring and the content's
 * opacity with a fade spring; each frame runs through DispatchReference id 21, which advances the
 * springs, publishes the fade and requests layout when the animated size changed. Without shared
 * elements the content is clipped to the animated bounds.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Rect
import android.view.ViewGroup
import app.garravan.reverb.DispatchReference
import app.garravan.reverb.nativeui.ExpansionSpring
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.IntSizeToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.graphics.Matrix
import garravan.ui.runtime.withFrameNanos
import garravan.ui.unit.IntSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NativeExpansionView(
    context: Context,
    initiallyExpanded: Boolean,
    private val scope: CoroutineScope,
    private val allowSharedElements: Boolean,
    private val createContent: () -> NativeExpansionContent,
) : ViewGroup(context), AutoCloseable {
    val motion = Motion(initiallyExpanded)
    var content: NativeExpansionContent? = null
        private set
    var closed = false
        private set
    private var frames: Job? = null

    init {
        if (initiallyExpanded) ensureContent()
    }

    private fun ensureContent() {
        if (content != null || closed) return
        val created = createContent()
        content = created
        addView(created.view)
    }

    /** Starts the reveal (true) or the hide (false); repeating the current target does nothing. */
    fun visible(show: Boolean) {
        if (closed) return
        val next = if (show) Motion.Phase.VISIBLE else Motion.Phase.POST_EXIT
        if (motion.target == next) return
        if (show) ensureContent()
        motion.target = next
        motion.stateUpdate = true
        motion.fade?.target(if (show) 1f else 0f, motion.playTime, true)
        requestLayout()
    }

    /** Applies the animated fade and clip to the content. */
    fun publish() {
        val view = content?.view ?: return
        view.alpha = (motion.fade?.value as Float?) ?: if (motion.target == Motion.Phase.VISIBLE) 1f else 0f
        clipBounds = if (allowSharedElements) null else Rect(0, 0, width, height)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val view = content?.view
        if (view == null) {
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), 0)
            return
        }
        view.measure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getMode(widthMeasureSpec)),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        motion.measure(IntSize(view.measuredWidth, view.measuredHeight).packedValue)
        val size = IntSize(motion.measuredSize)
        setMeasuredDimension(resolveSize(size.width, widthMeasureSpec), size.height)
        if (motion.running) startFrames()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val view = content?.view ?: return
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        publish()
    }

    private fun startFrames() {
        if (frames?.isActive == true || closed) return
        val step = DispatchReference(this, 21)
        frames = scope.launch {
            while (!closed && motion.running) {
                withFrameNanos { time -> step(time, Matrix.readCachedAnimatorDurationScale(context)) }
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        frames?.cancel()
        frames = null
        content?.close()
    }

    /**
     * Size and fade springs of the expansion. The size keeps the content's width and moves the
     * height between 0 and the full measured height; measuredSize is the animated size packed as
     * an IntSize.
     */
    class Motion(initiallyExpanded: Boolean) {
        enum class Phase { PRE_ENTER, VISIBLE, POST_EXIT }

        var full: Long? = null
        var playTime = 0L
        var current = if (initiallyExpanded) Phase.VISIBLE else Phase.PRE_ENTER
        var target = current
        var stateUpdate = false
        var start: Long? = null
        var size: ExpansionSpring? = null
        var fade: ExpansionSpring? = if (initiallyExpanded) newFade(1f) else null

        val measuredSize: Long
            get() = (size?.value as IntSize?)?.packedValue ?: full ?: 0L

        val running: Boolean
            get() = size?.animation != null || fade?.animation != null

        /** The first measure creates both springs, the fade aimed at the target; later ones snap or retarget toward the size. */
        fun measure(full: Long) {
            this.full = full
            val collapsed = (full shr 32) shl 32
            val size = size ?: ExpansionSpring(
                IntSize(if (current == Phase.VISIBLE) full else collapsed), IntSizeToVector,
                SpringSpec(stiffness = 400f, visibilityThreshold = IntSize(1, 1)),
            ) { AnimationVector2D(0f, 0f) }.also { this.size = it }
            if (fade == null) fade = newFade(if (current == Phase.VISIBLE) 1f else 0f).also { it.target(if (target == Phase.VISIBLE) 1f else 0f, playTime, false) }
            if (current == target && target == Phase.VISIBLE && !running && !stateUpdate) {
                size.value = IntSize(full)
                size.target = size.value
                size.animation = null
            } else {
                size.target(IntSize(if (target == Phase.VISIBLE) full else collapsed), playTime, stateUpdate)
                stateUpdate = false
            }
        }

        private fun newFade(initial: Float) =
            ExpansionSpring(initial, FloatToVector, SpringSpec<Float>(stiffness = 400f)) { AnimationVector1D(0f) }
    }
}
