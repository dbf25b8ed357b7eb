/*
 * Gives one class several behaviours picked by classId: a priority mutex (an AtomicReference to
 * the current Mutator plus a Mutex) for the mutate lambdas, touch sizing and down-event checks
 * for several native views, a nested vertical scroll step, a saved list position resolver and a
 * Flow wrapper. The untyped fields currentMutator and mutex hold whatever that behaviour needs.
 * Each member casts them to the types its classId implies. A member called on an instance from a
 * non-matching constructor fails its cast.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package garravan.ui.foundation

import android.graphics.Path
import android.view.MotionEvent
import android.view.View
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.Continuation
import garravan.ui.common.UiInputGesture
import garravan.ui.components.waveformSmoothStep
import garravan.ui.components.NativeClickableRow
import garravan.ui.components.`NativePopupMenu$1`
import garravan.ui.components.NativeSheetDragHandle
import garravan.ui.components.NativeSpringFineSeekView
import garravan.ui.components.NativeStandardIconButtonView
import garravan.ui.components.NativeTopBarActionLeaf
import garravan.ui.graphics.Matrix
import garravan.ui.input.pointer.util.VelocityTracker1D
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.reverb.ReverbIncidentGroupHeading
import garravan.ui.reverb.ReverbToolbarContentActionView
import garravan.ui.reverb.library.ReverbLibraryRecordingRow
import garravan.ui.reverb.onboarding.NativeOnboardingPager
import garravan.ui.scroll.NativeListSavedPosition
import garravan.ui.scroll.NativeVerticalScrollSource
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewportOwner
import garravan.ui.unit.DensityWithConverter

class MutatorMutex(
    var currentMutator: Any?,
    var mutex: Any?,
    // Selects which behaviour each member takes for this instance.
    val classId: Byte,
) : Flow<Any?>, NativeClickEnvironment {
    /**
     * Pairs a caller's priority with the Job that is cancelled when a mutator of equal or higher
     * priority replaces it in tryMutateOrCancel.
     */
    class Mutator(val priority: MutatePriority, val job: Job)

    /**
     * Stores a new Path built from each given path and a fresh list of colors, so later edits to
     * the caller's lists do not reach this instance.
     */
    constructor(
        positions: List<Path>,
        colors: List<Any?>,
    ) : this(positions.mapTo(ArrayList(positions.size), ::Path), colors.toList(), 5.toByte())

    constructor(currentMutator: NativeListSavedPosition) : this(currentMutator, null, 17.toByte())

    /**
     * Leaves both fields null for the caller to fill; the Boolean only tells this overload apart
     * from the next one.
     */
    constructor(classId: Byte, ignored: Boolean) : this(null, null, classId)

    /**
     * Every classId but 12 gets the AtomicReference and Mutex that tryMutateOrCancel and the
     * mutate lambdas cast these fields to.
     */
    constructor(classId: Byte) : this(null, null, classId) {
        when (classId.toInt()) {
            12 -> {
                currentMutator = VelocityTracker1D()
                mutex = VelocityTracker1D()
            }
            else -> {
                currentMutator = AtomicReference<Mutator?>(null)
                mutex = Mutex()
            }
        }
    }

    constructor(currentMutator: NativeOnboardingPager) : this(currentMutator, null, 16.toByte())

    /** A priority mutex, as classId 0. */
    constructor() : this(0.toByte())

    internal constructor(
        currentMutator: NativeVerticalScrollState,
        mutex: NativeVerticalViewportOwner,
    ) : this(currentMutator, mutex, 18.toByte())

    private fun longPressOwnershipChangedNativeClickableRowInput1(disallowIntercept: Boolean) = Unit
    private fun longPressOwnershipChangedNativeSheetDragHandleController1(disallowIntercept: Boolean) = Unit
    private fun longPressOwnershipChangedNativeSpringFineSeekViewPuckViewController1(disallowIntercept: Boolean) = Unit
    private fun longPressOwnershipChangedNativeStandardIconButtonViewController1(disallowIntercept: Boolean) = Unit
    private fun longPressOwnershipChangedNativeToolbarContentActionController1(disallowIntercept: Boolean) = Unit
    private fun longPressOwnershipChangedNativeTopBarActionLeafController1(disallowIntercept: Boolean) = Unit

    /**
     * For ids 3, 6, 8 and 10 the stored function is called on every read, so the root is looked up
     * each time rather than fixed at construction.
     */
    override val nativeInputRoot: View
        get() = when (classId.toInt()) {
            3, 6, 8, 10 -> (currentMutator as () -> View).invoke()
            7 -> (currentMutator as NativeSpringFineSeekView).environment.inputRoot
            9 -> currentMutator as View
            14 -> currentMutator as View
            else -> (currentMutator as ReverbLibraryRecordingRow).nativeInputRoot
        }

    /**
     * Mostly 48 times a density, so density 2.5 gives 120 px; ids 6 and 8 use the view's own
     * target, and 9 multiplies minimumTargetDp by density.
     */
    override val minimumTouchWidthPx: Float
        get() = when (classId.toInt()) {
            3 -> (mutex as NativeClickableRow).density * 48f
            6 -> (mutex as NativeSheetDragHandle).minimumTouchTargetPx
            7 -> (currentMutator as NativeSpringFineSeekView).environment.density.density * 48f
            8 -> (mutex as NativeStandardIconButtonView).minimumTouchTargetPx
            9 -> (mutex as ReverbToolbarContentActionView).let { view -> view.minimumTargetDp * view.density }
            10 -> 48f * (mutex as NativeTopBarActionLeaf).density
            14 -> (mutex as ReverbIncidentGroupHeading).appearance.density.density * 48f
            else -> 48f * (((currentMutator as ReverbLibraryRecordingRow).environment.theme.density) as DensityWithConverter).density
        }

    /**
     * Only ids 6 and 8 have their own height; every other id reuses the width, making the target
     * square.
     */
    override val minimumTouchHeightPx: Float
        get() = when (classId.toInt()) {
            6 -> (mutex as NativeSheetDragHandle).minimumTouchTargetPx
            8 -> (mutex as NativeStandardIconButtonView).minimumTouchTargetPx
            else -> minimumTouchWidthPx
        }

    /**
     * Cancels any gesture held in mutex, then drops both references; a second call finds null and
     * does nothing.
     */
    fun clear() {
        (mutex as UiInputGesture?)?.cancel()
        mutex = null
        currentMutator = null
    }

    /**
     * Ids 3 and 6 to 10 always answer false and 14 always true; otherwise the row's
     * parentInterestedInDown callback decides per event.
     */
    override fun interestedParent(event: MotionEvent): Boolean = when (classId.toInt()) {
        3, 6, 7, 8, 9, 10 -> false
        14 -> true
        else -> (currentMutator as ReverbLibraryRecordingRow).parentInterestedInDown.invoke(event)
    }

    /**
     * The viewport's nested parent takes part of available first, the scroll state takes what it
     * can of the rest, and the parent is offered the remainder. Scroll state deltas have the
     * opposite sign, hence the negations. With available 30, preScroll 10 and scrollBy(-20)
     * returning -15, consumed is 15, postScroll sees 15 consumed and 5 left, and the result is 25
     * plus what postScroll takes.
     */
    fun dispatch(available: Float, source: NativeVerticalScrollSource): Float {
        val scrollState = currentMutator as NativeVerticalScrollState
        val value = scrollState.value
        val viewport = (mutex as NativeVerticalViewportOwner).viewport
        val preConsumed = viewport.nested.preScroll(available, source)
        val remaining = available - preConsumed
        val consumed = -scrollState.scrollBy(-remaining)
        return preConsumed + consumed + viewport.nested.postScroll(consumed, remaining - consumed, source)
    }

    /**
     * Collects the StateFlow in currentMutator, passing each value through the suspend
     * function in mutex and handing its result to the collector.
     */
    override suspend fun collect(collector: FlowCollector<Any?>) {
        val transform = mutex as suspend (Any?) -> Any?
        (currentMutator as StateFlow<Any?>).collect { collector.emit(transform(it)) }
    }

    /**
     * Most ids widen the hit area for tool type 1 up to minimumTouchWidthPx; other tool types get
     * only the drawn shape.
     */
    override fun admitDown(event: MotionEvent): Boolean = when (classId.toInt()) {
        3 -> (mutex as NativeClickableRow).let { row ->
            Matrix.roundedGroupGeometry(
                row.width.toFloat(),
                row.height.toFloat(),
                row.density,
                0f,
                1f,
            ).acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == 1,
                minimumTouchWidthPx,
            )
        }
        // Slop on each side is half the handle's shortfall against its target: a 40 px wide handle
        // with a 96 px target accepts x from -28 to 68. A handle already larger than the target
        // gets none, through maxOf with zero.
        6 -> (mutex as NativeSheetDragHandle).let { handle ->
            val horizontalSlop = if (event.getToolType(0) == 1) maxOf(0f, handle.minimumTouchTargetPx - handle.width) * 0.5f else 0f
            val verticalSlop = if (event.getToolType(0) == 1) maxOf(0f, handle.minimumTouchTargetPx - handle.height) * 0.5f else 0f
            event.x >= -horizontalSlop && event.x <= handle.width + horizontalSlop && event.y >= -verticalSlop && event.y <= handle.height + verticalSlop
        }
        // The puck accepts only points inside its own bounds, whatever the tool type.
        7 -> event.x >= 0f && event.y >= 0f && event.x <= (mutex as NativeSpringFineSeekView.PuckView).width && event.y <= (mutex as NativeSpringFineSeekView.PuckView).height
        // Accepts points in the circle inscribed in the visual, or for tool type 1 anywhere in the
        // box grown to the target. With a 40 by 40 visual and a 96 px target, (35, 35) lies
        // outside the circle (450 > 400) but inside -28 to 68, so only tool type 1 admits it.
        8 -> (mutex as NativeStandardIconButtonView).let { view ->
            val width = view.visual.width.toFloat()
            val height = view.visual.height.toFloat()
            val centeredX = event.x - width * 0.5f
            val centeredY = event.y - height * 0.5f
            val radius = minOf(width, height) * 0.5f
            centeredX * centeredX + centeredY * centeredY <= radius * radius || event.getToolType(0) == 1 && event.x >= -maxOf(0f, view.minimumTouchTargetPx - width) * 0.5f && event.x <= width + maxOf(0f, view.minimumTouchTargetPx - width) * 0.5f && event.y >= -maxOf(0f, view.minimumTouchTargetPx - height) * 0.5f && event.y <= height + maxOf(0f, view.minimumTouchTargetPx - height) * 0.5f
        }
        // The fourth argument is half the shorter side over density: an 80 by 40 px view at
        // density 2 passes 10.
        9 -> (mutex as ReverbToolbarContentActionView).let { view ->
            Matrix.roundedGroupGeometry(
                view.width.toFloat(),
                view.height.toFloat(),
                view.density,
                minOf(view.width, view.height) / (view.density * 2f),
                1f,
            ).acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == 1,
                minimumTouchWidthPx,
            )
        }
        // The fourth argument is 0 when the leaf shares a surface and 15 otherwise.
        10 -> (mutex as NativeTopBarActionLeaf).let { leaf ->
            Matrix.roundedGroupGeometry(
                leaf.width.toFloat(),
                leaf.height.toFloat(),
                leaf.density,
                if (leaf.sharedSurface) 0f else 15f,
                1f,
            ).acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == 1,
                minimumTouchWidthPx,
            )
        }
        14 -> (mutex as ReverbIncidentGroupHeading).surface.acceptsVisualPointer(
            event.x,
            event.y,
            event.getToolType(0) == 1,
            minimumTouchWidthPx,
        )
        else -> (mutex as View).let { view ->
            Matrix.roundedGroupGeometry(
                view.width.toFloat(),
                view.height.toFloat(),
                ((currentMutator as ReverbLibraryRecordingRow).environment.theme.density as DensityWithConverter).density,
                0f,
                1f,
            ).acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == 1,
                minimumTouchWidthPx,
            )
        }
    }

    /**
     * true asks the parent to stop intercepting touches while the long press owns them, false lets
     * it intercept again; ids 3 and 6 to 10 ignore the change.
     */
    override fun longPressOwnershipChanged(requesting: Boolean) {
        when (classId.toInt()) {
            3, 6, 7, 8, 9, 10 -> Unit
            14 -> (mutex as ReverbIncidentGroupHeading).parent?.requestDisallowInterceptTouchEvent(requesting)
            else -> {
                val parent = (mutex as View).parent
                parent?.requestDisallowInterceptTouchEvent(requesting)
            }
        }
    }

    /**
     * When mutex holds a pending key, key maps it to an index. A null key returns null and keeps
     * the pending state. An index outside 0 until count clears both fields. A valid index becomes
     * the saved position with 0 and the key stays. The result is then clamped: with count 4 a
     * saved index 9 gives index 3 with 0, and a count of 0 or less always gives null.
     */
    fun pendingForPlacement(count: Int, key: `NativePopupMenu$1`?): NativeListSavedPosition? {
        val pendingKey = mutex as String?
        if (pendingKey != null) {
            if (key == null) return null
            val index = (key.invoke(pendingKey) as Number).toInt()
            if (index < 0 || index >= count) {
                currentMutator = null
                mutex = null
                return null
            }
            currentMutator = NativeListSavedPosition(index, 0)
        }
        return if (count <= 0) {
            null
        } else {
            val pending = currentMutator as NativeListSavedPosition?
            if (pending == null) null else if (pending.firstVisibleItemIndex >= count) {
                NativeListSavedPosition(count - 1, 0)
            } else {
                pending
            }
        }
    }

    /**
     * Makes [mutator] the current one, cancelling the previous mutator's job,
     * or fails when the running mutator has a higher priority.
     */
    fun tryMutateOrCancel(mutator: Mutator) {
        val mutexRef = currentMutator as AtomicReference<Mutator?>
        // A null current mutator lets any priority in, and an equal priority takes over. The inner
        // loop retries the swap while the reference still holds the value read; if another mutator
        // was installed meanwhile, the outer loop re-reads it and checks priority against it.
        while (true) {
            val currentMutatorNow = mutexRef.get()
            if (currentMutatorNow != null && mutator.priority.compareTo(currentMutatorNow.priority) < 0) {
                throw CancellationException("Current mutation had a higher priority")
            }
            do {
                if (mutexRef.compareAndSet(currentMutatorNow, mutator)) {
                    // The old job is cancelled only after the swap succeeds, so this call never
                    // cancels the mutator that is still current.
                    currentMutatorNow?.job?.cancel(MutationInterruptedException("Mutation interrupted"))
                    return
                }
            } while (mutexRef.get() == currentMutatorNow)
        }
    }

    /**
     * Runs [block] at once, without suspending, when no mutator holds the lock, and reports
     * whether it ran.
     */
    fun tryMutate(block: () -> Unit): Boolean {
        val lock = mutex as Mutex
        if (!lock.tryLock()) return false
        try {
            block()
        } finally {
            lock.unlock()
        }
        return true
    }

    /**
     * Runs [block] as the only mutator: a running mutator of equal or lower priority is cancelled
     * first, and a higher one makes this call fail with a CancellationException.
     */
    suspend fun <R> mutate(priority: MutatePriority = MutatePriority.Default, block: suspend () -> R): R =
        coroutineScope(
            MutatorMutexMutate2(priority, this, block as (Continuation<Any?>) -> Any?, null) as suspend kotlinx.coroutines.CoroutineScope.() -> R,
        )

    /** Like [mutate], with [receiver] as the receiver of [block]. */
    suspend fun <T, R> mutateWith(receiver: T, priority: MutatePriority = MutatePriority.Default, block: suspend T.() -> R): R =
        coroutineScope(
            MutatorMutexMutateWith2(priority, this, block as (Any?, Continuation<Any?>) -> Any?, receiver, null)
                as suspend kotlinx.coroutines.CoroutineScope.() -> R,
        )

    companion object {
        /** Weight of a point at [start] once the reveal reached [progress], easing in over [fadeWidth]. */
        @JvmStatic
        fun revealWeight(progress: Float, start: Float, fadeWidth: Float): Float {
            // At 0.999 or more every point counts as fully shown, so the end of the reveal leaves
            // nothing partly faded.
            if (progress >= 0.999f) {
                return 1f
            }
            // Points at or behind progress get 1, those more than fadeWidth ahead get 0, and those
            // between ease in: progress 0.4, start 0.5 and fadeWidth 0.2 give
            // waveformSmoothStep(0.5). A fadeWidth of 0 returns 0 for any point ahead before the
            // division is reached.
            val offset = progress - start
            if (offset >= 0f) {
                return 1f
            }
            if (offset <= -fadeWidth) {
                return 0f
            }
            return waveformSmoothStep(((offset + fadeWidth) / fadeWidth).coerceIn(0f, 1f))
        }
    }
}
