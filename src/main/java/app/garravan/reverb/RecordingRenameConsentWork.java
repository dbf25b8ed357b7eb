/*
 * Pairs a consent-required proof with the rename retry to run for it, plus granted and cancelled
 * flags that both start false.
 */
package app.garravan.reverb;

import kotlinx.coroutines.CompletableDeferredKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableDeferred;

public final class RecordingRenameConsentWork {
    public final RecordingRenameConsentRequired proof;
    public final RecordingRepository$rename$2$1 retry;
    public final CompletableDeferred result;
    public boolean granted;
    public boolean cancelled;

    public RecordingRenameConsentWork(RecordingRenameConsentRequired proof, RecordingRepository$rename$2$1 retry) {
        this.proof = proof;
        this.retry = retry;
        // The deferred starts empty here and is completed elsewhere, for callers to await.
        this.result = CompletableDeferredKt.CompletableDeferred((Job) null);
    }
}
