/*
 * Shows the capture's save status as one recording row, kept in a single child branch that slides
 * and fades. render picks the branch, building a new one only when the kind switches between
 * saving and saved. It then adds or releases the cancel button, binds a LibraryRecordingRow model,
 * and asks for layout and frames. onMeasure passes the child's height to the motion. While the
 * view is open and the motion is running, the frame loop calls publishFrame to copy slide and fade
 * values onto the child. close stops frames and releases the branch exactly once.
 */
package garravan.ui.reverb.home

import garravan.ui.common.SlotHolder4
import android.content.Context
import android.view.ViewGroup

import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeMaterialButtonHost

import kotlinx.coroutines.CoroutineScope

import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbStandardIconButtonView
import garravan.ui.reverb.library.LibraryRecordingRow

internal class ReverbCaptureSaveStatusView(
    context: Context,
    var environment: ReverbEnvironment,
    private val host: NativeMaterialButtonHost,
    private val scope: CoroutineScope,
    private val onCancel: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * The only child: null before the first render and after close, and replaced whenever the
     * saving kind changes.
     */
    private var branch: CaptureStatusBranch? = null
    private var closed = false
    private var initialized = false
    /**
     * initialized is still false here because it is declared above, so the motion always starts
     * uninitialized.
     */
    private var motion = CaptureSaveStatusMotion(initialized)
    /**
     * Frames run only while the view is open and the motion reports running, and each frame
     * republishes the child's offset and alpha.
     */
    private val frames = ViewFrameLoop(
        view = this,
        scope = scope,
        running = { !closed && motion.running },
        frame = ::publishFrame,
    )
    /**
     * render reads only whether this is null, to choose the motion's visible target; render never
     * sets it.
     */
    internal var requestedStatus: ReverbCaptureSaveStatus? = null
    /**
     * Has no nodes of its own, and reads the branch's hit children lazily so that branch swaps are
     * followed; it is empty when there is no branch.
     */
    val hitLayout: NativeViewPointerHitLayout = host.hit(
        this,
        emptyList(),
        { branch?.parentHitChildren.orEmpty() },
    )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        // Stays hidden until the first render sets it visible.
        visibility = GONE
    }

    override fun close() {
        // A repeated close does nothing.
        if (closed) return
        closed = true
        // Frames stop before the branch goes, so no frame can touch a closing child.
        frames.cancel()
        val oldBranch = branch
        branch = null
        if (oldBranch != null) removeView(oldBranch)
        oldBranch?.close()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        frames.request()
    }

    override fun onDetachedFromWindow() {
        frames.cancel()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val child = branch ?: return
        // In RTL the child is right-aligned: width 400 and child 300 give a left edge of 100.
        val start = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - child.measuredWidth else 0
        child.layout(start, 0, start + child.measuredWidth, child.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val child = branch
        if (child == null) {
            // With no branch the view asks for zero size, within the specs.
            setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
            return
        }
        child.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(resolveSize(child.measuredWidth, widthMeasureSpec), resolveSize(child.measuredHeight, heightMeasureSpec))
        // After the motion gets the new height, the frame is published at once and a frame is
        // requested, so a height change shows without waiting for the loop.
        motion.measured(child.measuredHeight)
        publishFrame()
        frames.request()
    }

    private fun publishFrame() {
        val child = branch ?: return
        val slide = motion.slide
        // The slide offset's y component sits in the low 32 bits of the packed value.
        child.translationY = (if (slide != null) (slide.value.packedValue and 0xffffffffL).toInt() else 0).toFloat()
        val fade = motion.fade
        // Uses the fade value while one exists; otherwise alpha is fully on only when the target
        // phase is Visible.
        child.alpha = if (fade != null) {
            fade.value.toFloat()
        } else if (motion.target == CaptureSaveStatusMotion.Phase.Visible) {
            1f
        } else {
            0f
        }
    }

    fun render(status: ReverbCaptureSaveStatus) {
        val saving = status is ReverbCaptureSaveStatus.Saving
        var current = branch
        // Two Saved statuses in a row reuse the same branch; only a change of kind closes it and
        // builds a new one.
        if (current == null || current.saving != saving) {
            if (current != null) {
                removeView(current)
                current.close()
            }
            current = CaptureStatusBranch(context, environment, host, scope, saving, onCancel)
            addView(current)
            branch = current
        }
        val row = current.row
        current.bindEnvironment(environment)
        val model = when (status) {
            is ReverbCaptureSaveStatus.Saving -> {
                val cancellable = status.cancellable
                val progress = current.progress
                val cancel = current.cancel
                if (cancellable) {
                    // The cancel button is built lazily, once per branch. Its accessibility uses
                    // the host's source provider when one is set, and otherwise the branch's own.
                    if (cancel == null) {
                        val button = ReverbStandardIconButtonView(current.context, current.environment) { current.onCancel() }
                        current.cancel = button
                        val node = NativeClickPhaseNode(button.visual, button.visual.nativeClickEndpoint, current.host.interestedParent)
                        current.cancelNode = node
                        val visualHits = listOf(
                            current.host.hit(button.visual, listOf(node), inheritedClick = { button.chromeGesture() }),
                        )
                        current.cancelHitChildren = listOf(
                            current.host.hit(button, emptyList(), { visualHits }),
                        )
                        current.cancelLease = button.bindAccessibility(
                            current.host.textWindow,
                            current.host.textGeometry as SlotHolder4,
                            current.host.sourceProvider ?: { node -> current.cancelAccessibility(button, node) },
                        )
                        row.setSummarySlots(progress, button)
                    }
                    // The button is rebound on every render, whether it is new or reused.
                    current.bindCancelButton(checkNotNull(current.cancel))
                } else {
                    // Fields and slots are cleared before anything is released, so the branch
                    // never keeps references to parts that are being closed.
                    current.cancel = null
                    current.cancelHitChildren = emptyList()
                    val cancelNode = current.cancelNode
                    current.cancelNode = null
                    val cancelLease = current.cancelLease
                    current.cancelLease = null
                    row.setSummarySlots(progress, null)
                    // Release every part of the old cancel button, rethrowing the first failure.
                    val releases = arrayOf<() -> Unit>(
                        { cancelNode?.close() },
                        { cancel?.close() },
                        { cancelLease?.close() },
                    )
                    // Later failures are added as suppressed to the first one, and a throwable is
                    // never added to itself.
                    var failure: Throwable? = null
                    for (release in releases) {
                        try {
                            release()
                        } catch (e: Throwable) {
                            if (failure == null) {
                                failure = e
                            } else if (e !== failure) {
                                failure.addSuppressed(e)
                            }
                        }
                    }
                    // This throws only after all three releases have run, and it ends render
                    // before the row is bound or the view is shown.
                    if (failure != null) throw failure
                }
                LibraryRecordingRow(
                    "capture-saving",
                    current.context.getString(R.string.saving),
                    current.context.getString(R.string.reverb_brand_name),
                    null,
                    false,
                    false,
                    true,
                    null,
                    false,
                    null,
                    false,
                )
            }
            is ReverbCaptureSaveStatus.Saved -> LibraryRecordingRow(
                "capture-saved",
                status.name,
                "${status.duration} • ${status.size}",
                status.timestamp,
                false,
                false,
                true,
                null,
                false,
                null,
                false,
            )
        }
        // Both kinds bind with the branch's noActions, after the branch's environment has been
        // refreshed.
        row.bind(model, current.noActions)
        visibility = VISIBLE
        // The target comes from requestedStatus, not from the status passed in.
        motion.setVisible(requestedStatus != null)
        requestLayout()
        frames.request()
    }
}
