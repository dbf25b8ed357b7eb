/*
 * Keeps capture control tickets in a fixed slot array, with all methods synchronized on the
 * mailbox. claimRejection picks the oldest ticket waiting to be rejected and marks it as
 * rejecting. finish later frees that ticket's slot and marks it FINISHED, so claim must come
 * before finish.
 */
package app.garravan.reverb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.ArrayDeque;
import kotlin.collections.ArraysKt;

import garravan.ui.interaction.view.NativePressToken;

public final class CaptureControlMailbox {
    public Object active;
    public boolean failed;
    public boolean terminalAccepted;
    public final Object tickets;
    public Object pending;
    public long sequence;
    public boolean closed;

    public CaptureControlMailbox() {
        // Fixed table of ticket slots.
        tickets = new CaptureControlMailbox$Ticket[66];
        // Starts empty with no initial capacity.
        pending = new ArrayDeque(0);
    }

    /** Claims the oldest ticket that is ready for rejection, or returns null. */
    public final synchronized CaptureControlMailbox$Ticket claimRejection() {
        List<CaptureControlMailbox$Ticket> ready = new ArrayList<>();
        // Empty slots are skipped; only tickets in REJECT_READY are candidates.
        for (CaptureControlMailbox$Ticket candidate : ArraysKt.filterNotNull((CaptureControlMailbox$Ticket[]) tickets)) {
            if (candidate.phase == CaptureControlMailbox$Phase.REJECT_READY) {
                ready.add(candidate);
            }
        }
        Iterator<CaptureControlMailbox$Ticket> it = ready.iterator();
        CaptureControlMailbox$Ticket oldest;
        if (!it.hasNext()) {
            oldest = null;
        } else {
            oldest = it.next();
            if (it.hasNext()) {
                long oldestSequence = oldest.sequence;
                do {
                    CaptureControlMailbox$Ticket candidate = it.next();
                    long candidateSequence = candidate.sequence;
                    // Only a strictly smaller sequence replaces the pick, so ties keep the earlier
                    // slot. Example: sequences 5, 3 and 9 select 3.
                    if (oldestSequence > candidateSequence) {
                        oldest = candidate;
                        oldestSequence = candidateSequence;
                    }
                } while (it.hasNext());
            }
        }
        CaptureControlMailbox$Ticket ticket = oldest;
        if (ticket != null) {
            // Changing the phase under the lock means two callers can never claim the same ticket.
            ticket.phase = CaptureControlMailbox$Phase.REJECT_RUNNING;
        }
        return ticket;
    }

    /** Frees the slot of a running or rejecting ticket and marks it finished. */
    public final synchronized void finish(CaptureControlMailbox$Ticket ticket) {
        CaptureControlMailbox$Phase phase = ticket.phase;
        // A ticket that was never started, or was already finished, fails here. So calling finish
        // twice on one ticket throws.
        if (phase != CaptureControlMailbox$Phase.RUNNING && phase != CaptureControlMailbox$Phase.REJECT_RUNNING) {
            throw new IllegalStateException("Check failed.");
        }
        if (active == ticket) {
            active = null;
        }
        CaptureControlMailbox$Ticket[] slots = (CaptureControlMailbox$Ticket[]) this.tickets;
        int index = -1;
        for (int i = 0; i < slots.length; i++) {
            // Matching is by identity, not equals.
            if (slots[i] == ticket) {
                index = i;
                break;
            }
        }
        if (index < 0) {
            throw new IllegalStateException("Check failed.");
        }
        slots[index] = null;
        ticket.phase = CaptureControlMailbox$Phase.FINISHED;
    }

    /**
     * Uses the given tickets object as is, instead of building the slot table.
     */
    public CaptureControlMailbox(long sequence, NativePressToken tickets, boolean closed) {
        this.sequence = sequence;
        this.tickets = tickets;
        this.closed = closed;
    }
}
