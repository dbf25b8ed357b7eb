/*
 * Defers prior-session recovery for a context into a no-argument callback.
 */
package app.garravan.reverb

import android.content.Context

internal fun priorSessionRecovery(context: Context): () -> Unit = {
    RecordingIncidentStore.recoverPriorSessionIfNeeded(context)
}
