/*
 * One mailbox entry: its boundary, kind, work and rejection callbacks, and a sequence number.
 * claimRejection uses the sequence to pick the oldest ready ticket. phase is the only mutable
 * field, and the shown mailbox methods change it only under the mailbox lock.
 */
package app.garravan.reverb;

public final class CaptureControlMailbox$Ticket {
    public final java.lang.Object boundary;
    public final CaptureControlMailbox$Kind kind;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> work;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> rejected;
    public final long sequence;
    public CaptureControlMailbox$Phase phase;

    public CaptureControlMailbox$Ticket(final java.lang.Object boundary, final CaptureControlMailbox$Kind kind, final kotlin.jvm.functions.Function0<kotlin.Unit> work, final kotlin.jvm.functions.Function0<kotlin.Unit> rejected, final long sequence) {
        // Fails fast when no rejection callback is given.
        rejected.getClass();
        this.boundary = boundary;
        this.kind = kind;
        this.work = work;
        this.rejected = rejected;
        this.sequence = sequence;
        // Every ticket starts WAITING, so finish rejects it until its phase becomes RUNNING or
        // REJECT_RUNNING.
        phase = CaptureControlMailbox$Phase.WAITING;
    }


}
