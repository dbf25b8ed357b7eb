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

import kotlinx.coroutines.CoroutineScope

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
        container.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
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
        waveformNodes = listOf(player.waveformInput)
        fineSeekNodes = listOf(fine.getFineSeekNode())
        puckNodes = listOf(fine.getPuckClickNode())
        motion = NativeInlineWaveformMotion(frames, scope, durationScale) { frame ->
            player.setWaveformFrame(frame)
        }
        container.addView(player, FrameLayout.LayoutParams(-1, -2))
    }

    override fun bind(
        recording: RecordingEntity,
        playbackOwner: InlinePlaybackRowOwner?,
        screenActive: Boolean,
        appActive: Boolean,
        visible: Boolean,
    ) {
        val recordingId = recording.id
        // After closePresentation the lease is inert, so late binds from the list are ignored
        // instead of recreating a controller.
        if (closed) {
            return
        }
        // A lease serves one recording for its whole life; binding a different recording is a
        // programming error rather than a rebind.
        require(recordingId == this@NativeLibraryPlayerLease.recordingId)
        val input = NativeInlinePlayerInput(
            recording = recording,
            visible = visible,
            screenActive = appActive && screenActive && attached,
            playbackOwner = playbackOwner,
            isCurrentPlaybackOwner = library::isCurrentPlaybackOwner,
            callbacks = NativeInlinePlayerCallbacks(
                onPresentationMayChange = { changedNodes() },
                onRecordingActionKindEvent = { library.refresh(false) },
                onRenameRequested = { library.refresh(false) },
                onRequestSearch = library::waveformCached,
                onCollapse = { library.expandedRecording = null },
                onOpenEditor = {
                    val ownerValue = library.expandedRecordingOwner
                    val targetVisible = ownerValue?.recordingId == recording.id
                    if (targetVisible) {
                        // The row collapses before the editor opens, so it is already collapsed if
                        // navigation then fails.
                        library.expandedRecording = null
                    }
                    val navigated = targetVisible && library.navigationAllowed() &&
                        try {
                            val ownerContext = library.context
                            ownerContext.startActivity(RecordingOpenActivity.intentFor(ownerContext, recording))
                            true
                        } catch (error: RuntimeException) {
                            false
                        }
                    if (!navigated) {
                        AppFeedbackCenter.post(library.context.resources.getString(R.string.recording_unavailable), FeedbackTone.ERROR)
                        if (library.navigationAllowed()) {
                            library.refresh(false)
                        }
                    }
                },
                onBusyChange = { busy ->
                    val ownerValue = library.localOperationBusyIds
                    val changed = if (busy) ownerValue.add(recording.id) else ownerValue.remove(recording.id)
                    if (changed) {
                        library.invalidate()
                    }
                },
            ),
        )
        // An existing controller is updated in place so its playback session survives ordinary
        // rebinds; only a changed file identity restarts it.
        val current = controller
        if (current != null) {
            check(!current.closed) { "An inline player row has been disposed" }
            require(recording.id == current.recordingId) { "A player row cannot adopt another recording" }
            val previous = current.input
            // A changed file on disk needs a fresh playback session.
            val identityChanged = current.session.recording.fileIdentity != recording.fileIdentity ||
                current.session.recording.sizeBytes != recording.sizeBytes ||
                current.session.recording.durationMillis != recording.durationMillis ||
                current.session.recording.lastSeenAtMillis != recording.lastSeenAtMillis
            // The old session is closed before the new input is stored, so nothing runs against a
            // stale file while the trim receiver below is updated.
            if (identityChanged) {
                current.session.close()
            }
            current.input = input
            val trimReceiver = current.activeTrimReceiver.get()
            if (trimReceiver != null) {
                val callbacks = trimReceiver.uiCallbacks
                if (callbacks.attached) {
                    // The trim UI counts as visible only while the row is screen-active and the
                    // owner is at least RESUMED, so a paused activity hides it even if the row
                    // stays bound.
                    callbacks.visible = current.input.screenActive &&
                        current.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
                }
            }
            if (identityChanged) {
                current.session = NativeRecordingInlinePlayerController.Revision(current, recording)
                current.session.start()
            } else {
                // A new playback owner cancels any pending auto-start and resume, then pauses, so
                // playback never carries over to a row the user did not pick.
                if (previous.playbackOwner !== playbackOwner) {
                    current.session.playbackBookkeeping.apply {
                        initialAutoStartPending = false
                        revokeResume()
                    }
                    current.session.pauseInlinePlayback()
                    current.session.bindExpansion()
                }
                // Any change in screen activity revokes a saved resume; only going inactive also
                // pauses, so becoming active again never restarts audio by itself.
                if (previous.screenActive != input.screenActive) {
                    current.session.playbackBookkeeping.revokeResume()
                    if (!input.screenActive) {
                        current.session.pauseInlinePlayback()
                    }
                }
            }
            // A gesture in progress belonged to the old owner, so its visual state is reset
            // whatever the identity check decided.
            if (previous.playbackOwner !== playbackOwner) {
                current.backActive = false
                current.backProgress = 0f
            }
            current.invalidate()
        }
        val nextController: NativeRecordingInlinePlayerController? = when {
            current != null -> current
            // A detached lease creates no controller; the next bind after attaching builds one
            // with the current input.
            !attached -> null
            else -> NativeRecordingInlinePlayerController(
                context = container.context,
                container = container,
                lifecycleOwner = lifecycleOwner,
                scope = scope,
                input = input,
                presentationChanged = this::publish,
            )
        }
        controller = nextController
        // The predictive-back handler is rebuilt only on the first bind or when the owner changes;
        // other binds just rebind the existing one.
        if (!backKeyInitialized || backOwner !== playbackOwner) {
            backKeyInitialized = true
            backOwner = playbackOwner
            back?.close()
            // The callback reads controller at call time, so it follows whatever controller the
            // lease holds later and does nothing once it is cleared.
            back = NativeLibraryPredictiveBack(backDispatcher, lifecycleOwner, scope, frames) { active, progress, direction ->
                controller?.let { row ->
                    row.backActive = active
                    row.backProgress = progress
                    row.backDirection = direction
                    row.invalidate()
                }
            }
        }
        val predictiveBack = back
        if (predictiveBack != null) {
            // Back is intercepted only while the row is screen-active and has a playback owner.
            predictiveBack.bind(
                input.screenActive && playbackOwner != null,
                {
                    val activeController = controller
                    if (activeController != null) {
                        val owner = playbackOwner
                        val currentOwner = activeController.input.isCurrentPlaybackOwner
                        val trimSaving = activeController.trimSaving
                        val trimMode = activeController.session.trimMode
                        val collapse = activeController.input.callbacks.onCollapse
                        // Back acts only if this owner is still current and no trim save or
                        // mutation is running for it; otherwise the press is swallowed without
                        // effect.
                        if (owner != null && currentOwner(owner) && !trimSaving && !recordingMutations.isActive(owner.recordingId)) {
                            // Back leaves trim mode first, then collapses the row.
                            if (trimMode) {
                                activeController.session.apply {
                                    this.trimMode = false
                                    trimError = null
                                }
                            } else {
                                collapse()
                            }
                        }
                    }
                },
            )
        }
        changedNodes()
    }

    /**
     * The presentation is kept so setEnvironment can rebind the same state with a new palette or
     * density.
     */
    private fun publish(value: NativeInlinePlayerPresentation) {
        presentation = value
        player.bind(environment, value.state, value.actions, value.fineSeek)
    }

    override fun closePresentation() {
        if (closed) {
            return
        }
        // closed is set first so the bind and close calls below cannot run teardown twice.
        closed = true
        back?.close()
        back = null
        controller?.close()
        controller = null
        motion.close()
        player.release()
        presentation = null
        // Listeners are told last, after the presentation is cleared, so they see the lease with
        // no content.
        changedNodes()
    }

    /**
     * Only records the flag; a detached lease builds no controller, so the next bind after
     * attaching creates one.
     */
    override fun setPresentationAttached(attached: Boolean) {
        this.attached = attached
    }

    override fun setEnvironment(value: ReverbEnvironment) {
        environment = value
        presentation?.let { bound ->
            player.bind(value, bound.state, bound.actions, bound.fineSeek)
        }
    }
}
