/*
 * Names the four outcomes a retention pass can finish with.
 */
package app.garravan.reverb;

public enum RetentionPassCompletion {
    STALE,
    COMPLETE,
    RETRY,
    WAIT_FOR_LEASE
}
