/*
 * Holds the persisted state of one durable save and projects it into the PendingSave that the
 * notifications render.
 */
package app.garravan.reverb

data class DurableSaveRecord(
        val id: String,
        val stage: DurableSaveStage,
        val request: DurableSaveRequest,
        val source: DurablePcmPins.Snapshot,
        val error: String,
        val output: RecordingOutputTarget?,
        val fingerprint: StableOutputFingerprint?,
        val creationName: String,
        val materializedDurationMillis: Long,
    ) {
        /** The record admission writes while the PCM is being pinned: no output, proof or error yet. */
        constructor(id: String, request: DurableSaveRequest, source: DurablePcmPins.Snapshot) :
            this(id, DurableSaveStage.PINNING, request, source, "", null, null, "", 0L)

        /**
         * Duration comes from seconds and is truncated, so 2.5 s gives 2500 ms. An empty error
         * becomes null. The media and published identities are set only for a non-staging output,
         * and a blank published identity is dropped.
         */
        fun pending(phase: SavePhase, progressOverride: Float? = null): PendingSave =
            PendingSave(
                id = id,
                displayName = request.name,
                startedAtMillis = source.range.startedAtMillis,
                durationMillis = (source.range.durationSeconds * 1_000.0).toLong(),
                phase = phase,
                progress = progressOverride,
                error = error.takeIf(String::isNotEmpty),
                publishedRecordingId = output?.takeUnless(RecordingOutputTarget::staging)?.id,
                publishedRecordingIdentity = output?.takeIf { !it.staging }?.publishedIdentity?.takeUnless(String::isBlank),
            )
    }
