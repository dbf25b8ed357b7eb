/*
 * The journaled stages of one durable save, in the order a save passes through them: queued, its
 * PCM pinned, the output being written, verified, being published, published, and complete once
 * catalogued.
 */
package app.garravan.reverb

enum class DurableSaveStage {
    QUEUED,
    PINNING,
    WRITING,
    VERIFIED,
    PUBLISHING,
    PUBLISHED,
    COMPLETE,
}
