/*
 * Coroutine body that subscribes a NativeLibraryController5_1 collector to one flow chosen by
 * classId: deletion-consent completions, active mutation ids, durable save-job state, save-job
 * readiness, or the controller's playback state. Each invoke builds a fresh instance through
 * create and starts it. invokeSuspend starts collecting once and returns COROUTINE_SUSPENDED. The
 * same classId goes to the collector, so the ids here and in NativeLibraryController5_1 must stay
 * aligned.
 */
package app.garravan.reverb;

import kotlin.KotlinNothingValueException;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.flow.Flow;

public final class NativeLibraryController5 extends SuspendLambda implements Function2 {
    /**
     * Set before collecting, so a later resumption of this body throws KotlinNothingValueException
     * instead of starting a second collection.
     */
    public boolean started;
    public final byte classId;
    public final NativeLibraryController controller;

    public NativeLibraryController5(NativeLibraryController nativeLibraryController, Continuation continuation, byte classId) {
        super(2, continuation);
        this.classId = classId;
        this.controller = nativeLibraryController;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new NativeLibraryController5(this.controller, continuation, this.classId);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        ((NativeLibraryController5) create(coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        return CoroutineSingletons.COROUTINE_SUSPENDED;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // A resumption that carries a failure rethrows that exception before anything else runs.
        ResultKt.throwOnFailure(result);
        if (this.started) {
            // Collecting these flows never completes normally.
            throw new KotlinNothingValueException();
        }
        NativeLibraryController nativeLibraryController = this.controller;
        NativeLibraryController5_1 collector = new NativeLibraryController5_1(nativeLibraryController, this.classId);
        this.started = true;
        switch (this.classId) {
            case 0:
                RecordingDeletionConsent.completions.collect(collector, this);
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            case 1:
                Flow activeIds = RecordingOperationRegistryKt.recordingMutations.activeIds;
                activeIds.collect(collector, this);
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            case 2:
                DurableSaveJobs.state.collect(collector, this);
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            case 3:
                DurableSaveJobs.readiness.collect(collector, this);
                return CoroutineSingletons.COROUTINE_SUSPENDED;
            default:
                Flow playbackState = nativeLibraryController.playbackState;
                // Only this branch checks the result of collect; a return without suspension means
                // the flow ended, and that ends in KotlinNothingValueException.
                if (playbackState.collect(collector, this) == CoroutineSingletons.COROUTINE_SUSPENDED) {
                    return CoroutineSingletons.COROUTINE_SUSPENDED;
                }
                throw new KotlinNothingValueException();
        }
    }
}
