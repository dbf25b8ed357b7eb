/*
 * Hosts the inline player for one expanded library recording: a frame layout wrapping a library
 * player view and its spring fine-seek control. Each bind builds a player input whose callbacks
 * write back into the library controller. It creates the row controller once the lease is attached
 * and hooks predictive back to the current playback owner. Controller state writes are coalesced
 * into one presentation read per frame. That presentation is pushed to the player view and the
 * waveform motion only when it differs from the last one. After closePresentation, later binds
 * return at once.
 */
package app.garravan.reverb.nativeui

import garravan.ui.input.phase.NativeViewPhasePointerNode

import android.content.Context
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.NativeInlinePlayerCallbacks
import app.garravan.reverb.NativeInlinePlayerInput
import app.garravan.reverb.NativeInlinePlayerPresentation
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeRecordingInlinePlayerController
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.AppFeedbackCenter
import app.garravan.reverb.FeedbackTone
import app.garravan.reverb.R
import app.garravan.reverb.RecordingOpenActivity
import app.garravan.reverb.recordingMutations

import app.garravan.reverb.sameRecordingActionTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.reverb.NativeInlineWaveformMotion
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbLibraryPlayerView
import garravan.ui.common.NativeSpringFineSeekState
import garravan.ui.components.NativeSpringFineSeekEnvironment
import garravan.ui.components.NativeSpringFineSeekView

class NativeLibraryPlayerLease(
    context: Context,
    val recordingId: String,
    initialEnvironment: ReverbEnvironment,
    val library: NativeLibraryController,
    val lifecycleOwner: LifecycleOwner,
    val backDispatcher: OnBackPressedDispatcher,
    val scope: CoroutineScope,
    val frames: MonotonicFrameClock,
    durationScale: () -> Float,
    view: NativeMainScreenView,
    val changedNodes: () -> Unit,
) : LibraryInlineExpansionLease {
    val container: FrameLayout
    override val view: View get() = container
    var controller: NativeRecordingInlinePlayerController? = null
    var back: NativeLibraryPredictiveBack? = null
    var backOwner: InlinePlaybackRowOwner? = null
    /**
     * Separates the first bind from later ones, because a null backOwner is also a valid owner and
     * cannot mark the uninitialized state by itself.
     */
    var backKeyInitialized = false
    var attached = false
    var closed = false
    private var environment = initialEnvironment
    val fine: NativeSpringFineSeekView
    internal val player: ReverbLibraryPlayerView
    val waveformNodes: List<NativeViewPhasePointerNode>
    val fineSeekNodes: List<NativeViewPhasePointerNode>
    val puckNodes: List<NativeViewPhasePointerNode>
    val motion: NativeInlineWaveformMotion
    var presentation: NativeInlinePlayerPresentation? = null

    init {
        container = FrameLayout(context)
        // The container itself is skipped by accessibility services, while the player view and its
        // children stay reachable.
        container.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        // With clipping off on both the children and the padding, the player's content can draw
        // outside the container bounds.
        container.clipChildren = false
        container.clipToPadding = false
        fine = NativeSpringFineSeekView(
            context,
            NativeSpringFineSeekEnvironment(
                initialEnvironment.theme.palette,
                initialEnvironment.theme.density,
                ViewConfiguration.get(context).scaledTouchSlop.toFloat(),
                frames,
                scope,
                view,
                { true },
            ),
            initialEnvironment.theme.appearance.springFineSeek,
            { playing -> context.getString(if (playing) R.string.player_pause else R.string.player_play) },
            ::NativeSpringFineSeekState,
        )
        player = ReverbLibraryPlayerView(context, initialEnvironment, fine, view, frames, scope, durationScale)
        // Each list holds one node, built once here, so every read returns the same node instances
        // for the lease's lifetime.
        waveformNodes = listOf(player.waveformInput)
        fineSeekNodes = listOf(fine.getFineSeekNode())
        puckNodes = listOf(fine.getPuckClickNode())
        // Each frame the motion produces is forwarded to the player view as its current waveform
        // frame.
        motion = NativeInlineWaveformMotion(frames, scope, durationScale) { frame ->
            player.setWaveformFrame(frame)
        }
        // A width of -1 is MATCH_PARENT and a height of -2 is WRAP_CONTENT, so the player fills
        // the row's width and sizes its own height.
        container.addView(player, FrameLayout.LayoutParams(-1, -2))
    }

    override fun bind(
        recording: RecordingEntity,
        playbackOwner: InlinePlaybackRowOwner?,
        visible: Boolean,
        screenActive: Boolean,
        trimRequested: Boolean,
    ) = bind(recording, playbackOwner, visible, screenActive, trimRequested, true)

    /** The list passes (recording, owner, expanded, screen-active, trim requested, waveform read allowed). */
    override fun bind(
        recording: RecordingEntity,
        playbackOwner: InlinePlaybackRowOwner?,
        visible: Boolean,
        screenActive: Boolean,
        trimRequested: Boolean,
        waveformReadAllowed: Boolean,
    ) {
        val recordingId = recording.id
        if (closed) {
            return
        }
        // A lease belongs to one recording for life; binding any other id throws
        // IllegalArgumentException.
        require(recordingId == this@NativeLibraryPlayerLease.recordingId)
        val input = NativeInlinePlayerInput(
            recording,
            trimRequested,
            visible && screenActive && attached,
            playbackOwner,
            { owner -> library.expandedRecordingOwner === owner },
            NativeInlinePlayerCallbacks(
                { if (library.trimRequestRecordingId == recording.id) library.trimRequestRecordingId = null },
                { library.refresh(false) },
                { library.refresh(false) },
                { cached ->
                    library.recordings = library.recordings.map { if (sameRecordingActionTarget(it, cached)) cached else it }
                },
                { library.setExpandedRecording(null, true) },
                { library.refresh(false) },
                { busy ->
                    val busyOwners = library.localTrimBusyOwners
                    // put returns null only when the id was absent, and remove returns non-null
                    // only when it was present. So marking busy twice gives changed = true, then
                    // false, and the library is invalidated once.
                    val changed = if (busy) busyOwners.put(recording.id, recording.id) == null else busyOwners.remove(recording.id) != null
                    if (changed) {
                        library.invalidate()
                    }
                },
                { library.cancelPlaybackRestore() },
            ),
            waveformReadAllowed,
        )
        // A detached lease creates no controller; the next bind after attaching builds one with
        // the current input. An existing controller keeps its Revision while the identity holds.
        if (controller == null && attached) {
            // The controller gets publishAtFrame as its change hook, so its state writes reach the
            // view through the frame-coalescing path.
            controller = NativeRecordingInlinePlayerController(
                container, container.context.applicationContext, lifecycleOwner, scope, Dispatchers.IO, ::publishAtFrame,
            )
        }
        controller?.bind(input)
        // A gesture in progress belonged to the old owner, so its visual state is reset.
        if (backKeyInitialized && backOwner !== playbackOwner) {
            controller?.let { row ->
                row.backActive = false
                row.backProgress = 0f
            }
        }
        // The back handler is rebuilt on the first bind and whenever the owner identity changes,
        // including a change to or from null. The previous handler is closed before its
        // replacement is made.
        if (!backKeyInitialized || backOwner !== playbackOwner) {
            backKeyInitialized = true
            backOwner = playbackOwner
            back?.close()
            back = NativeLibraryPredictiveBack(backDispatcher, lifecycleOwner, scope, frames) { active, progress, direction ->
                controller?.let { row ->
                    row.backActive = active
                    row.backProgress = progress
                    row.backDirection = direction
                    publish()
                }
            }
        }
        val predictiveBack = back
        if (predictiveBack != null) {
            // The handler is enabled only when input.screenActive holds (visible, screen active
            // and attached) and there is an owner. Binding on every call refreshes the press
            // lambda with this bind's owner.
            predictiveBack.bind(
                input.screenActive && playbackOwner != null,
                {
                    val activeController = controller
                    if (activeController != null) {
                        val owner = playbackOwner
                        // The owner check and collapse come from the controller's current input
                        // rather than from this bind's local, so they reflect whatever input was
                        // bound last.
                        val currentOwner = activeController.input.isCurrentPlaybackOwner
                        val collapse = activeController.input.callbacks.onCollapse
                        // Back acts only if this owner is still current and no trim save or
                        // mutation is running for it; otherwise the press is swallowed without
                        // effect. Back leaves trim mode first, then collapses the row.
                        if (owner != null && currentOwner(owner) && !activeController.trimSaving &&
                            !recordingMutations.isActive(owner.recordingId) && !activeController.leaveTrimModeForBack()
                        ) {
                            collapse()
                        }
                    }
                },
            )
        }
        // Publishing right away means a new input shows without waiting for a frame. changedNodes
        // then reports that the row may have changed.
        publish()
        changedNodes()
    }

    @Volatile private var frameQueued = false

    /**
     * The controller calls this at every write to its state (input, playback, trim drags, the
     * waveform build); the row re-reads its presentation once at the next frame.
     */
    private fun publishAtFrame() {
        // Several writes within one frame launch only one coroutine. For example, three trim-drag
        // updates before the next frame produce a single publish.
        if (frameQueued) return
        frameQueued = true
        scope.launch {
            frames.withFrameNanos { }
            // The flag is cleared before publish, so a write made during publish queues another
            // frame instead of being lost.
            frameQueued = false
            publish()
        }
    }

    private fun publish() {
        // With no controller, which happens while detached or after close, there is nothing to
        // show and the view keeps its last state.
        val value = controller?.presentation() ?: return
        // The comparison uses equality, so an unchanged presentation skips rebinding the player,
        // the waveform and the motion.
        if (value == presentation) return
        presentation = value
        player.bind(environment, value.state, value.actions, value.fineSeek)
        // The waveform's levels go to the timeline, and its reveal animates through motion.
        player.setWaveform(value.waveform)
        motion.bind(value.waveform, value.waveformLoading, value.waveformMorphStarted)
    }

    override fun closePresentation() {
        if (closed) {
            return
        }
        // Setting closed first makes any later bind return early. Closing back, the controller and
        // the motion stops further callbacks and frame work from touching the released player.
        closed = true
        back?.close()
        back = null
        controller?.close()
        controller = null
        motion.close()
        player.release()
        // Clearing the cached presentation also makes setEnvironment a no-op after close.
        presentation = null
        changedNodes()
    }

    /**
     * Only records the flag; a detached lease builds no controller, so the next bind after
     * attaching creates one.
     */
    override fun setPresentationAttached(attached: Boolean) {
        // Detaching leaves the existing controller in place. Only a bind made while attached
        // creates a new one.
        this.attached = attached
    }

    override fun setEnvironment(value: ReverbEnvironment) {
        // The stored environment is used by every later publish. If a presentation is already
        // bound, the player is rebound now with the same state, actions and fine-seek values under
        // the new environment.
        environment = value
        presentation?.let { bound ->
            player.bind(value, bound.state, bound.actions, bound.fineSeek)
        }
    }
}
