/*
 * Starts saving a trimmed copy of the revision's recording. It marks the controller busy and
 * registers a receiver that sends the outcome either to the live screen or to context-only
 * handlers. It then launches the save on the row scope.
 */
package app.garravan.reverb

import android.content.Context
import androidx.lifecycle.Lifecycle
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Does nothing while a save is running or when the range is empty or inverted. The recording and
 * bounds are copied into locals so the save uses the values from the tap. isActive is evaluated
 * once, here. The receiver is stored in the slot before the launch, and an UNDISPATCHED launch
 * runs until its first suspension.
 */
class PresentationActionTrim(arity: Int, boundReceiver: Any?, owner: Class<*>?, refName: String?, signature: String?, flags: Int) : FunctionReferenceImpl(arity, boundReceiver, owner, refName, signature, flags), Function0<Unit> { override fun invoke() { val surface = receiver as NativeRecordingInlinePlayerController.Revision; val source = surface.controller; val input = source.input; if (source.trimSaving || surface.trimEndMillis <= surface.trimStartMillis) { return }; surface.pauseInlinePlayback(); source.trimSaving = true; surface.trimError = null; input.callbacks.onBusyChange(true); val context: Context = source.appContext; val target = surface.recording; val startMillis: Int = surface.trimStartMillis; val endMillis: Int = surface.trimEndMillis; val slot = source.activeTrimReceiver; val resultReceiver = InlineTrimResultReceiver(callbacks = TrimSuccessCallback(reviewBoundaryOwner = source,anchor = input,surface = surface),onFailure = TrimFailureCallback(reviewBoundaryOwner = source,anchor = input,surface = surface),isActive = source.input.screenActive && source.lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),onDetachedSuccess = TrimContextCallback(context = context),onDetachedFailure = DetachedFailureCallback(appContext = context),onTerminal = TerminalCallback(slot = slot)); slot.set(resultReceiver); source.rowScope.launch(start = CoroutineStart.UNDISPATCHED) { val result: Result<RecordingEntity> = saveTrimCopy(context = context,targetRecording = target,startMillis = startMillis,endMillis = endMillis); resultReceiver.saved(result = result) } } }
