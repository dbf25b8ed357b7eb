/*
 * Lifecycle of a buffer clear; isTerminal separates finished phases from those still in progress.
 */
package app.garravan.reverb;

public enum BufferClearPhase {
    STARTING,
    RUNNING,
    CANCELLING,
    COMPLETED,
    CANCELLED,
    FAILED;
    
    public final boolean isTerminal() {
        // STARTING, RUNNING and CANCELLING are not terminal; only CANCELLING may still end as
        // CANCELLED.
        return this == COMPLETED || this == CANCELLED || this == FAILED;
    }

}
