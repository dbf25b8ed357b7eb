/*
 * Ticket lifecycle: claimRejection sets REJECT_RUNNING, and finish sets FINISHED.
 */
package app.garravan.reverb;

public enum CaptureControlMailbox$Phase {
    WAITING,
    CLAIMED,
    RUNNING,
    REJECT_READY,
    REJECT_RUNNING,
    FINISHED;

}
