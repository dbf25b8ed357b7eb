/*
 * Pairs a consent-required proof with the rename retry to run for it, plus granted and cancelled
 * flags that both start false.
 */
package app.garravan.reverb;

import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableDeferred;
import kotlin.jvm.functions.Function1;

public final class RecordingRenameConsentWork {
    public final RecordingRenameConsentRequired proof;
    // The retry is a Kotlin suspend lambda, which takes its Continuation as the one argument.
    public final Function1 retry;
    public final CompletableDeferred result;
    public boolean granted;
    public boolean cancelled;

    public RecordingRenameConsentWork(RecordingRenameConsentRequired proof, Function1 retry) {
        this.proof = proof;
        this.retry = retry;
        // The deferred starts empty here and is completed elsewhere, for callers to await.
        this.result = CompletableDeferredKt.CompletableDeferred((Job) null);
    }
}
