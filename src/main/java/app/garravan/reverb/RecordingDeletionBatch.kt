package app.garravan.reverb

import java.util.concurrent.CancellationException

/**
 * Runs [beforeDelete] once, then [deleteOne] for every key. If the preparation fails every key is
 * reported as not deleted; a failure for a single key reports only that key as not deleted.
 */
suspend fun runRecordingDeletionBatch(
    keys: List<String>,
    beforeDelete: suspend () -> Unit,
    deleteOne: suspend (String) -> Boolean,
): List<Boolean> {
    // An empty key list returns at once, so the preparation step never runs.
    if (keys.isEmpty()) return emptyList()
    try {
        beforeDelete()
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so a cancelled batch stops instead of being reported as keys
        // that failed to delete.
        throw exception
    } catch (_: Exception) {
        // Nothing was attempted, so each key is reported false in the same order as the input.
        return List(keys.size) { false }
    }
    return keys.map { key ->
        try { deleteOne(key) } catch (exception: CancellationException) { throw exception } catch (_: Exception) { false }
    }
}

/** Records one deleted stable key without turning a metadata failure into a different deletion claim. */
suspend fun completeRecordingDeletionMetadata(
    key: String,
    delete: () -> Boolean,
    commitSideEffects: suspend () -> Unit,
    commitImmediately: () -> Boolean,
    batch: RecordingDeletionJournalBatch?,
    onMetadataFailure: (Exception?) -> Unit,
): Boolean {
    var metadataDeleted = false
    var failure: Exception? = null
    try {
        if (delete()) {
            commitSideEffects()
            metadataDeleted = if (batch == null) {
                commitImmediately()
            } else {
                // Pending keys are written out in groups of 16.
                batch.pending.add(key)
                if (batch.pending.size >= 16) {
                    // Flushing at 16 keeps the batch small; keys below that wait for a later
                    // flush.
                    batch.flush()
                }
                true
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        failure = exception
    }
    // A false or throwing delete, or a failed immediate commit, all end here; the result stays
    // true either way.
    if (!metadataDeleted) {
        if (batch != null) {
            batch.metadataCleanupFailed = true
        }
        try {
            onMetadataFailure(failure)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // A failure from the callback is attached to the original failure, and is dropped when
            // there was none.
            failure?.addSuppressed(exception)
        }
    }
    return true
}
