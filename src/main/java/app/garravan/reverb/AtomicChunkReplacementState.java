/*
 * Whether a chunk holds original, replacement or uncertain content.
 */
package app.garravan.reverb;

public enum AtomicChunkReplacementState {
    ORIGINAL,
    REPLACEMENT,
    UNCERTAIN
}
