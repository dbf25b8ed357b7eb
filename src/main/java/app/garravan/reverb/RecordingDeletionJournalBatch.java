/*
 * Gathers deletion journal entries in insertion order and, on flush, hands a snapshot of them to
 * the retire callback. When retire returns false or throws, the batch moves into failedEntries and
 * the cleanup-failure handler receives the exception, or null for a plain false. Cancellation also
 * records the batch as failed but rethrows without calling the handler.
 */
package app.garravan.reverb;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CancellationException;

import kotlin.ExceptionsKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class RecordingDeletionJournalBatch {
    public final Function1 onCleanupFailure;
    public final Function1 retire;
    public final LinkedHashSet pending = new LinkedHashSet<>();
    public final LinkedHashSet failedEntries = new LinkedHashSet<>();
    public boolean metadataCleanupFailed = false;

    public RecordingDeletionJournalBatch(Function1 cleanupFailureHandler, Function1 deletionRetirer) {
        this.onCleanupFailure = cleanupFailureHandler;
        this.retire = deletionRetirer;
    }

    public final void flush() {
        boolean retired;
        Exception exc;
        LinkedHashSet failedEntries = this.failedEntries;
        if (this.pending.isEmpty()) {
            return;
        }
        // The copy is taken before clearing, so retire works on a fixed set and any entries added
        // meanwhile wait for the next flush.
        Set batch = CollectionsKt.toSet(this.pending);
        this.pending.clear();
        try {
            retired = ((Boolean) this.retire.invoke(batch)).booleanValue();
            exc = null;
        } catch (CancellationException e) {
            // The batch is marked failed before the cancellation is rethrown, so its entries are
            // not lost.
            CollectionsKt.addAll(failedEntries, batch);
            throw e;
        } catch (Exception e2) {
            retired = false;
            exc = e2;
        }
        if (retired) {
            return;
        }
        CollectionsKt.addAll(failedEntries, batch);
        Function1 cleanupFailureHandler = this.onCleanupFailure;
        try {
            cleanupFailureHandler.invoke(exc);
        } catch (CancellationException e3) {
            throw e3;
        } catch (Exception e4) {
            // A handler failure is attached to the retire exception as suppressed; when retire
            // simply returned false, exc is null and the handler's exception is dropped.
            if (exc != null && e4 != exc) {
                ExceptionsKt.addSuppressed(exc, e4);
            }
        }
    }
}
