/*
 * Routes system back events to one of six owners, chosen by classId. Each override switches on
 * classId, and an id without a branch ignores that event: for example, ids 1, 4 and others react
 * only to a completed back press. The AutoCloseable constructor starts the callback disabled; the
 * other starts it enabled. For predictive back (3), started opens a gesture channel through
 * launchGesture, progressed feeds events into it, pressed closes it, and cancelled either animates
 * a cancellation or calls cancelGesture.
 */
package garravan.ui.components

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import app.garravan.reverb.BootResumeActivity
import app.garravan.reverb.NativeOnboardingScreenView
import app.garravan.reverb.`NativeSettingsOwner$done$1`
import app.garravan.reverb.nativeui.NativeLibraryPredictiveBack
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import app.garravan.reverb.recordingMutations
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Back handling shared by the action sheet (0), the boot resume activity (1), the onboarding screen (2),
 * the library predictive back (3), the settings screen (4) and the library screen (any other id).
 */
internal class NativeActionSheetBackCallback : OnBackPressedCallback {
    /**
     * Fixed at construction and picks the branch in every override.
     */
    private val classId: Byte
    private val owner: Any?

    constructor(closeable: AutoCloseable, classId: Byte) : super(false) {
        // The callback starts disabled and keeps the AutoCloseable as owner.
        this.classId = classId
        owner = closeable
    }

    /**
     * The callback starts enabled.
     */
    constructor(owner: Any?, classId: Byte) : super(true) {
        this.classId = classId
        this.owner = owner
    }

    override fun handleOnBackCancelled() {
        when (classId){
        (0).toByte() -> { val sheet = owner as NativeActionSheet
        // Undoes the gesture by launching the sheet's hideThen coroutine, variant 1, in its
        // runtime scope.
        sheet.runtime.scope.launch(block = `NativeActionSheet$hideThen$1`(sheet, null, 1) as suspend CoroutineScope.() -> Unit) }

        (2).toByte() -> { val screen = owner as NativeOnboardingScreenView
        screen.cancelBack() }

        (3).toByte() -> { val animation = owner as NativeLibraryPredictiveBack
        // A cancellation that is already running is left alone.
        if ((!animation.cancelling)) {
        // An animated cancellation needs an active gesture, progress above 0 and an enabled
        // callback. Otherwise cancelGesture runs.
        if (animation.animateCancellation && animation.gestureActive && (((animation.progress.internalState.value) as Number).toFloat() > 0.0F) && isEnabled) {
        val job = animation.activeJob
        val channel = animation.activeChannel
        // The fields are cleared before the old job and channel are cancelled, so they never point
        // at the gesture being torn down.
        animation.activeJob = null
        animation.activeChannel = null
        animation.activeJobStarted = false
        animation.predictive = false
        animation.cancelling = true
        if (job != null) {
        job.cancel(null)
        }

        if (channel != null) {
        channel.cancel(CancellationException("onBack cancelled"))
        }

        // The job is stored in activeJob before start(), so the field refers to it from the moment
        // it can run.
        animation.activeJob = animation.scope.launch(start = CoroutineStart.LAZY, block = `NativeSettingsOwner$done$1`(animation, null, 18) as suspend CoroutineScope.() -> Unit)
        animation.activeJob?.start()
        } else {
        animation.cancelGesture()
        }
        } }
        }
    }

    override fun handleOnBackPressed() {
        when (classId){
        (0).toByte() -> { val sheet = owner as NativeActionSheet
        // Order of choices: an animated close button wins. Otherwise dismissal must be allowed,
        // and if it is not, only the admission is refreshed.
        if (sheet.animateCloseButton) { sheet.requestAnimatedDismiss() } else { if (!sheet.dismissalAllowed())
        { sheet.refreshDismissalAdmission() }
        else { val onOwnerDismiss = sheet.onOwnerDismiss
        sheet.runtime.scope.launch(block = `NativeActionSheet$hideThen$1`(sheet, null, 2) as suspend CoroutineScope.() -> Unit)
            .invokeOnCompletion(NativeActionSheetLambda17(sheet, onOwnerDismiss ?: {}, 2) as (Throwable?) -> Unit) } } }

        (1).toByte() -> { val activity = owner as BootResumeActivity
        // cancelSession runs only if both launch and it are non-null. closeAttempt always runs.
        activity.launch?.cancelSession?.invoke()
        activity.closeAttempt() }

        (2).toByte() -> { val screen = owner as NativeOnboardingScreenView
        val backMotion = screen.backMotion
        // A press with no active motion, or with a continuation pending, first begins a back
        // motion.
        if (!backMotion.active || backMotion.continuation != null) { screen.beginBack() }
        if (backMotion.committed()) { screen.applyMotion()
        screen.finishBackCommit() }
        else {
        // Any earlier frame job is cancelled before its replacement is stored, so only one runs at
        // a time.
        screen.backFrameJob?.cancel()
        screen.backFrameJob = screen.scope.launch(block = `NativeSettingsOwner$done$1`(screen, null, 8) as suspend CoroutineScope.() -> Unit) }
        }

        (3).toByte() -> { val animation = owner as NativeLibraryPredictiveBack
        val enabled = isEnabled
        val takeCurrentBackProgress = animation.takeCurrentBackProgress
        // Caller progress is used only when enabled and no predictive gesture is feeding a
        // channel. It is clamped, so 1.4 becomes 1.0.
        val current = if ((enabled && (animation.activeChannel == null || !animation.predictive) && takeCurrentBackProgress != null)) {
        (((takeCurrentBackProgress.invoke()) as Number).toFloat()).coerceIn(0.0F, 1.0F)
        } else {
        null
        }

        // Without that progress, a running cancellation continues from the animated value;
        // otherwise it starts from 0.
        val currentKey = current ?: if (animation.cancelling) (((animation.progress.internalState.value) as Number)).toFloat() else 0.0F
        // A channel from a non-predictive gesture is retired rather than reused.
        if (animation.activeChannel != null && !animation.predictive) { animation.retireGesture() }
        animation.predictive = false
        var channel = animation.activeChannel
        if (channel == null) { animation.retireGesture()
        channel = animation.launchGesture(currentKey, null) }
        // Closing the channel, whether existing or just launched at currentKey, marks the end of
        // the gesture for whatever reads it.
        channel.close(null) }

        (4).toByte() -> { val content = owner as NativeSettingsScreenContent
        // Navigates back with the draft's current activation.
        content.owner.navigateBack(content.owner.draft.state.activation) }

        else -> { val content = owner as ReverbLibraryScreenContent
        val rename = content.renameHeader
        // Priority: dismiss an open rename, else clear the info recording, else collapse the
        // expanded recording.
        if (rename != null) { rename.presentation.owner?.requestDismiss() }
        else { if (content.presentation?.infoRecording != null) { content.owner.infoRecording = null }
        else { val controller = content.owner
        val expandedRecordingOwner = controller.expandedRecordingOwner
        if (expandedRecordingOwner != null) { val recordingId = expandedRecordingOwner.recordingId
        val busy = controller.isLocallyBusy(recordingId) || recordingMutations.isActive(recordingId)
        // Collapses only while input is active, nothing is selected, the same recording is still
        // expanded and neither local nor shared mutations are busy for it.
        if (controller.input.active && (controller.selectedIds.isEmpty()) && (controller.expandedRecordingOwner === expandedRecordingOwner) && !busy
            && !recordingMutations.isActive(recordingId)) { controller.setExpandedRecording(null, true) } } } } }
        }
    }

    override fun handleOnBackProgressed(
        backEvent: BackEventCompat,
    ) {
        when (classId){
        (0).toByte() -> { val sheet = owner as NativeActionSheet
        val progress = backEvent.progress
        // Progress is forwarded to the sheet through launched coroutine variant 2.
        sheet.runtime.scope.launch(block = `NativeActionSheet$3$1`(sheet, progress, null, 2) as suspend CoroutineScope.() -> Unit) }

        (2).toByte() -> { val screen = owner as NativeOnboardingScreenView
        val backMotion = screen.backMotion
        // A progress event without an active motion starts one first.
        if (!backMotion.active) { screen.beginBack() }
        screen.backEdge = backEvent.swipeEdge
        backMotion.progressed(backEvent.progress)
        screen.applyMotion() }

        (3).toByte() -> { val animation = owner as NativeLibraryPredictiveBack
        // trySend never suspends. With no active channel, the event is dropped.
        animation.activeChannel?.trySend(backEvent) }
        }
    }

    override fun handleOnBackStarted(
        backEvent: BackEventCompat,
    ) {
        when (classId){
        (0).toByte() -> { val sheet = owner as NativeActionSheet
        val progress = backEvent.progress
        sheet.runtime.scope.launch(block = `NativeActionSheet$3$1`(sheet, progress, null, 2) as suspend CoroutineScope.() -> Unit) }

        (2).toByte() -> { val screen = owner as NativeOnboardingScreenView
        screen.beginBack()
        screen.backEdge = backEvent.swipeEdge
        screen.applyMotion() }

        (3).toByte() -> { val animation = owner as NativeLibraryPredictiveBack
        // True only when an animated cancellation is in progress and this gesture picks it up.
        val resumesCancellation = if (animation.animateCancellation && animation.cancelling) true else false
        val takeCurrentBackProgress = animation.takeCurrentBackProgress
        val current = if ((isEnabled && takeCurrentBackProgress != null)) { (((takeCurrentBackProgress.invoke()) as Number).toFloat()).coerceIn(0.0F, 1.0F) } else { null }
        val currentKey = current ?: if (resumesCancellation) (((animation.progress.internalState.value) as Number)).toFloat() else 0.0F
        // A gesture that continues a running cancellation or a known progress keeps its own target and edge.
        val resumes = resumesCancellation || current != null
        // Only a resuming gesture gets a target. Progress 0.3 gives targetKey 0.3; otherwise the
        // target is null.
        val targetKey = if (resumes) { backEvent.progress.coerceIn(0.0F, 1.0F) } else null
        // The previous gesture is always retired, even when disabled, which then leaves no gesture
        // running.
        animation.retireGesture()
        if (isEnabled) {
        animation.predictive = true
        // The swipe edge is updated only for a resuming gesture; otherwise the stored edge is
        // kept.
        if (resumes) { animation.edge = backEvent.swipeEdge }
        animation.launchGesture(currentKey, targetKey)
        } }
        }
    }

}
