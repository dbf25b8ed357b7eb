/*
 * Outcome of reading recovery data; only MISSING sets the snapshot's fallback flag.
 */
package app.garravan.reverb;

public enum RetentionRecoveryReadState {
    MISSING,
    VALID,
    INVALID
}
