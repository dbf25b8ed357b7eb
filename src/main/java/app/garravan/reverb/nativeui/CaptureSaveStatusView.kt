/*
 * The card shows a capture's save progress or its saved result, and it replaces its single branch
 * child whenever the status switches between saving and saved. A CaptureSaveStatusDelivery is a
 * posted Runnable that renders a status later, but only while the view is open, its generation
 * still matches and requestedStatus still equals that status. render binds the branch row, and the
 * frame loop then advances the slide and fade animations. publishFrame copies their values onto
 * the branch's translation and alpha. When an exit animation completes while requestedStatus is
 * null, the loop removes and closes the branch and hides the view.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.text.format.DateFormat
import android.view.ViewGroup

import app.garravan.reverb.CaptureSaveStatus
import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.R
import app.garravan.reverb.formatSavedRecordingDuration
import app.garravan.reverb.formatShortFileSize

import java.util.Date

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToLong

import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.text.view.NativeSourceAccessibilityNode

// Deferred render that is dropped once the view has closed, a newer generation has started,
// or a different status has been requested in the meantime.
class CaptureSaveStatusDelivery(
    private val view: CaptureSaveStatusView,
    private val generation: Long,
    private val status: CaptureSaveStatus,
) : Runnable {
    /**
     * The pending slot is cleared before the checks, so it is emptied even when the render is
     * skipped.
     */
    override fun run() {
        view.delivery = null
        // Each check drops a stale delivery: the view was closed, close bumped the generation, or
        // a different status was requested after this one was posted.
        if (!view.closed && view.generation == generation && view.requestedStatus == status) {
            view.render(status)
        }
    }
}

/** Native capture save status card that swaps its branch when switching between saving and saved. */
class CaptureSaveStatusView(
    context: Context,
    environment: ReverbViewEnvironment,
    private val host: NativeMaterialButtonHost,
    private val scope: CoroutineScope,
    private val onCancel: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * Kept mutable so render rebinds the branch, including a newly created one, with the current
     * value.
     */
    internal var environment = environment
    /**
     * Null means the card should leave: render then sets motion not visible, and the frame loop
     * tears the branch down once the exit phase completes.
     */
    var requestedStatus: CaptureSaveStatus? = null
    /**
     * Deliveries capture this value when created and render only if it is unchanged; close
     * increments it.
     */
    var generation = 0L
    var closed = false

    /**
     * The only child; it is null before the first render, after an exit completes and after close.
     */
    internal var branch: CaptureStatusBranch? = null

    /**
     * Replaced with a fresh instance after an exit finishes, so the next render starts from a
     * clean motion state.
     */
    internal var motion = CaptureSaveStatusMotion(false)
    internal var initialized = false
    /**
     * The posted delivery, kept so close can remove it from the view's callbacks.
     */
    var delivery: CaptureSaveStatusDelivery? = null
    /**
     * Runs while motion is running. The first frame's time is latched as the start, and elapsed
     * time is the real time divided by durationScale and rounded: start 1000, frame 1300 and scale
     * 2 give 150.
     */
    internal val frames = ViewFrameLoop(this, scope, { motion.running }) { frameTimeMillis, durationScale ->
        if (motion.running) {
            // A negative scale throws IllegalArgumentException instead of producing a negative
            // elapsed time.
            require(durationScale >= 0f)
            val start = motion.startFrame ?: frameTimeMillis.also { motion.startFrame = it }
            // A scale of 0 skips the division and passes the raw elapsed time, with true as the
            // second argument to both animations.
            val elapsed = if (durationScale == 0f) frameTimeMillis - start else ((frameTimeMillis - start).toDouble() / durationScale).roundToLong()
            motion.playTime = elapsed
            motion.slide?.frame(elapsed, durationScale == 0f)
            motion.fade?.frame(motion.playTime, durationScale == 0f)
            // If this frame ended the run, the target phase becomes current and the timing is
            // reset for the next run.
            if (!motion.running) {
                val completed = motion.target
                motion.current = completed
                motion.startFrame = null
                motion.playTime = 0L
                // Only reaching PostExit marks the exit complete; other completed phases leave the
                // branch in place.
                if (completed == CaptureSaveStatusMotion.Phase.PostExit) {
                    motion.exitCompleted = true
                }
            }
        }
        // Published on every callback, even when motion is not running.
        publishFrame()
        // Teardown waits until the exit has finished and no status has been requested since then.
        if (motion.exitCompleted && requestedStatus == null) {
            val exited = branch
            branch = null
            if (exited != null) {
                removeView(exited)
                exited.close()
            }
            motion = CaptureSaveStatusMotion(false)
            visibility = GONE
            requestLayout()
        }
    }

    /**
     * Exposes no nodes of its own, and it reads its children from the current branch on each
     * query, so with no branch or no cancel button it reports none.
     */
    val hitLayout = host.hit(
        owner = this,
        nodes = emptyList(),
        children = { branch?.cancelHitChildren.orEmpty() },
    )

    init {
        // The card itself is kept out of accessibility, and it stays hidden until the first
        // render.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        visibility = GONE
    }

    /**
     * The closed flag makes repeat calls do nothing. Bumping generation invalidates a delivery
     * that already started, removeCallbacks drops a queued one, and then frames stop and the
     * branch is detached and closed.
     */
    override fun close() {
        if (!closed) {
            closed = true
            generation += 1L
            delivery?.let(::removeCallbacks)
            delivery = null
            frames.cancel()
            val owned = branch
            branch = null
            owned?.let(::removeView)
            owned?.close()
        }
    }

    /**
     * Detaching cancels the loop, so a reattach requests it again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frames.request()
    }

    override fun onDetachedFromWindow() {
        frames.cancel()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val owned = branch ?: return
        // In RTL the branch is aligned to the right edge: width 400 and branch width 300 give x =
        // 100.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - owned.measuredWidth else 0
        owned.layout(x, 0, x + owned.measuredWidth, owned.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val owned = branch
        if (owned == null) {
            // With no branch the size is 0 unless the measure spec forces a size.
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
            return
        }
        owned.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(owned.measuredWidth, widthMeasureSpec),
            resolveSize(owned.measuredHeight, heightMeasureSpec),
        )
        // The branch's new height is passed to motion, then a frame is published and the loop is
        // requested so the new height is applied at once.
        motion.measured(owned.measuredHeight)
        publishFrame()
        frames.request()
    }

    fun render(status: CaptureSaveStatus) {
        val saving = status is CaptureSaveStatus.Saving
        var owned = branch
        // The branch is reused while its saving flag matches the status. Otherwise the old one is
        // removed and closed before a new one is added.
        if (owned == null || owned.saving != saving) {
            if (owned != null) {
                removeView(owned)
                owned.close()
            }
            owned = CaptureStatusBranch(context, environment, host, scope, saving, onCancel)
            addView(owned)
            branch = owned
        }
        val row = owned.row
        owned.bindEnvironment(environment)
        // Saving shows fixed saving text and the app name. Saved shows the recording name, its
        // duration and size joined by a bullet, and its start time in the locale's time format.
        val model = when (status) {
            is CaptureSaveStatus.Saving -> {
                val cancel = owned.cancel
                if (!status.cancellable) {
                    // Drops the cancel button and releases what it held.
                    owned.cancel = null
                    owned.cancelHitChildren = emptyList()
                    val cancelNode = owned.cancelNode
                    owned.cancelNode = null
                    val cancelLease = owned.cancelLease
                    owned.cancelLease = null
                    row.setSummarySlots(owned.progress, null)
                    captureReleaseAll(
                        listOf<() -> Unit>(
                            { cancelNode?.cancel() },
                            { cancel?.cancelInput() },
                            { cancelLease?.close() },
                        ),
                    )
                } else {
                    // The button is built only on the first cancellable render; later renders just
                    // rebind it.
                    if (cancel == null) {
                        // Creates the cancel button once and wires its hit-testing and accessibility.
                        val view = ReverbStandardIconButtonView(owned.context, owned.environment, { owned.host.inputRoot }, 40f)
                        owned.cancel = view
                        val node = NativeClickPhaseNode(
                            view.visual,
                            view.visual.nativeClickEndpoint,
                            owned.host.interestedParent,
                        )
                        owned.cancelNode = node
                        val childHits = listOf(
                            owned.host.hit(
                                owner = view.visual,
                                nodes = listOf(node),
                            ),
                        )
                        owned.cancelHitChildren = listOf(
                            owned.host.hit(
                                owner = view,
                                nodes = emptyList(),
                                children = CancelHitChildrenAction(childHits),
                            ),
                        )
                        owned.cancelLease = view.bindAccessibility(
                            windowScope = owned.host.textWindow,
                            geometry = owned.host.textGeometry,
                            nodeProvider = (owned.host.sourceProvider as ((Any) -> NativeSourceAccessibilityNode)?) ?: SourceProviderAction(owned, view),
                        )
                        row.setSummarySlots(owned.progress, view)
                    }
                    // The button was set either just above or on an earlier render; checkNotNull
                    // throws if it is missing.
                    owned.bindCancelButton(checkNotNull(owned.cancel))
                }
                LibraryRecordingRow("capture-saving", owned.context.getString(R.string.saving), owned.context.getString(R.string.app_name), null, false, false, true, null, false)
            }
            is CaptureSaveStatus.Saved -> LibraryRecordingRow("capture-saved", status.recording.displayName, "${formatSavedRecordingDuration(owned.context, status.recording.durationMillis)} • ${formatShortFileSize(status.recording.sizeBytes)}", DateFormat.getTimeFormat(owned.context).format(Date(status.recording.startedAtMillis)), false, false, true, null, false)
        }
        row.bind(model, owned.noActions)
        visibility = VISIBLE
        // Visibility follows requestedStatus, not the status passed in, so rendering while nothing
        // is requested still aims the motion at the hidden state.
        motion.setVisible(requestedStatus != null)
        requestLayout()
        frames.request()
    }

    internal fun publishFrame() {
        val owned = branch ?: return
        // With no slide running the offset is 0. With no fade running, alpha is 1 only when the
        // target is Visible and 0 otherwise.
        owned.translationY = motion.slide?.value?.y?.toFloat() ?: 0f
        owned.alpha = motion.fade?.value
            ?: if (motion.target == CaptureSaveStatusMotion.Phase.Visible) 1f else 0f
    }
}
