/*
 * Holds a playback request and the token proven for it; a generation counter lets a proof started
 * before any clear or invalidation be rejected when it completes.
 */
package app.garravan.reverb

class RecordingPlaybackRoute {
    /**
     * Volatile, so the generation can be read without the lock before starting a proof.
     */
    @Volatile var proofGeneration = 0L
    var request: RecordingPlaybackRequest? = null
    var verifiedToken: String? = null
    @Synchronized fun clear() { request = null; invalidateProof() }
    @Synchronized fun invalidateProof() { verifiedToken = null; proofGeneration++ }
    // Accepts the token only if no invalidation happened since the proof was started.
    @Synchronized fun verified(generation: Long, verifiedToken: String?) {
        if (generation == proofGeneration && verifiedToken != null && request?.token == verifiedToken) this.verifiedToken = verifiedToken
    }
}
