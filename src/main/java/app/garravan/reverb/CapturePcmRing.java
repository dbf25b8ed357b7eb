/*
 * A ring that stages captured PCM between one reader and one writer, guarded by the object's
 * monitor. The reader calls reserve to claim ring space as a Lease, fills it, then calls complete,
 * which copies the bytes in and queues a Packet in the events circle. The writer holds its packet
 * in writing, copies it out with transferToWriter and releases it with completePacket. Byte
 * positions are absolute longs mapped into bytes by modulo, and each lease carries an increasing
 * sequence. Fences pause admission or wait for earlier leases to drain, and any terminal state
 * stops new reservations.
 */
package app.garravan.reverb;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import kotlin.collections.ArraysKt;

public final class CapturePcmRing {
    /**
     * reserveFence throws once this many fences are open at the same time.
     */
    private static final int MAX_FENCES = 66;
    /**
     * complete sets INPUT_FAILURE and throws on the zero-byte read that brings the run up to this
     * count.
     */
    private static final int INPUT_FAILURE_EMPTY_READS = 250;

    public final CapturePcmBudget budget;
    public final byte[] bytes;
    /**
     * Circular queue of published packets: eventHead is the oldest slot, eventCount the length,
     * and free slots hold null.
     */
    public final CapturePcmRing$Packet[] events;

    /**
     * Absolute position just past the last reserved byte; its ring index is tail modulo
     * bytes.length.
     */
    public long tail;
    public CapturePcmRing$Lease reading;
    public CapturePcmRing$Packet writing;
    /**
     * True once the writer's packet has been copied out, so its bytes no longer hold ring space
     * but still count in status.
     */
    public boolean writerTransferred;
    public int eventHead;
    public int eventCount;
    public int fenceCount;
    /**
     * Open fences that paused admission; while this is nonzero, reserve returns null.
     */
    public int pausedFences;

    public CapturePcmRing$Terminal terminal;
    public IOException exhaustion;
    public long sequence;
    public int highWaterBytes;
    public int highWaterPackets;
    /**
     * Run of zero-byte completions; any nonempty read resets it.
     */
    public int consecutiveEmptyReads;
    public boolean forcedStopReleasePending;

    public CapturePcmRing(CapturePcmBudget budget) {
        this.budget = budget;
        bytes = new byte[budget.ringBytes];
        events = new CapturePcmRing$Packet[budget.packetCount];
    }

    /**
     * Measures from the oldest lease still holding ring bytes up to tail: the untransferred writer
     * packet, else the head event, else the open read. If the writer's lease starts at 1000 and
     * tail is 5000, 4000 bytes are in use. Returns 0 when nothing holds space. It is not
     * synchronized itself, and every caller shown here calls it while holding the monitor.
     */
    public final int ringBytesInUse() {
        CapturePcmRing$Lease start;
        if (!writerTransferred && writing != null) {
            start = writing.lease;
        } else if (events[eventHead] != null) {
            start = events[eventHead].lease;
        } else {
            start = reading;
        }
        if (start == null) {
            return 0;
        }
        return (int) (tail - start.start);
    }

    /**
     * Grants the reader a lease at tail, cut down to the free space: with an 8192-byte ring
     * holding 6144 bytes, a 4096-byte request gets 2048. Returns null quietly when a terminal
     * state is set or admission is paused. Returns null after recording EXHAUSTED when no packet
     * slot or byte is free.
     */
    public final synchronized CapturePcmRing$Lease reserve(CaptureReadIdentity identity, int requestedBytes) {
        if (terminal != null || pausedFences != 0) {
            return null;
        }
        if (reading != null) {
            throw new IllegalStateException("Check failed.");
        }
        // The request must be 1 to maxReadBytes and a whole number of frames, and the identity's
        // frame size must match the budget.
        if (identity.getFrameBytes() != budget.frameBytes || requestedBytes < 1 || requestedBytes > budget.maxReadBytes
                || requestedBytes % budget.frameBytes != 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int occupied = ringBytesInUse();
        // Counts queued packets plus the writer's packet while it still holds ring bytes; a
        // transferred packet frees its slot here.
        int packetSpan = eventCount + (writing != null && !writerTransferred ? 1 : 0);
        int availableBytes = Math.min(requestedBytes, bytes.length - occupied);
        if (packetSpan == events.length || availableBytes == 0) {
            exhaustion = new IOException("Capture PCM backlog exhausted: " + occupied + "/" + bytes.length
                    + " ring bytes, " + packetSpan + "/" + events.length + " packet slots, " + requestedBytes
                    + " bytes requested");
            terminal = CapturePcmRing$Terminal.EXHAUSTED;
            return null;
        }
        // With nothing buffered, restarting at 0 keeps positions small and puts the next read at
        // ring index 0.
        if (packetSpan == 0) {
            tail = 0L;
        }
        // Guards the sequence counter and the tail addition against long overflow.
        if (sequence >= Long.MAX_VALUE || tail > Long.MAX_VALUE - availableBytes) {
            throw new IllegalStateException("Check failed.");
        }
        CapturePcmRing$Lease lease = new CapturePcmRing$Lease(this, tail, ++sequence, identity, availableBytes);
        // Tail moves past the whole grant so nothing else can be placed inside it; complete hands
        // back any unused bytes.
        tail += availableBytes;
        reading = lease;
        int transferredBytes;
        if (writerTransferred) {
            if (writing == null) {
                throw new IllegalStateException("Required value was null.");
            }
            transferredBytes = writing.byteCount;
        } else {
            transferredBytes = 0;
        }
        // High-water marks include bytes already copied out to the writer, plus the writer and
        // reader slots.
        highWaterBytes = Math.max(highWaterBytes, ringBytesInUse() + transferredBytes);
        highWaterPackets = Math.max(highWaterPackets,
                eventCount + (reading == null ? 0 : 1) + (writing == null ? 0 : 1));
        return lease;
    }

    /**
     * Ends the current lease with readBytes taken from the start of buffer. Unused reserved bytes
     * go back to the ring. Nonempty data is copied in and queued unless the ring is stopped or
     * failed, so a read that ends under TEARDOWN is still kept.
     */
    public final synchronized void complete(CapturePcmRing$Lease lease, ByteBuffer buffer, int readBytes,
            long endedAtNanos, Long captureStartedAtNanos, long endedAtMillis) throws IOException {
        // readBytes must be between 0 and the lease size, frame-aligned, and within the buffer's
        // limit.
        if (lease.owner != this || reading != lease || readBytes < 0 || readBytes > lease.requestedBytes
                || readBytes % budget.frameBytes != 0 || buffer.limit() < readBytes) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (readBytes > 0) {
            consecutiveEmptyReads = 0;
        } else if (terminal == null && ++consecutiveEmptyReads == INPUT_FAILURE_EMPTY_READS) {
            terminal = CapturePcmRing$Terminal.INPUT_FAILURE;
            tail = lease.start;
            reading = null;
            throw new IOException(
                    "AudioRecord returned zero bytes on " + consecutiveEmptyReads + " consecutive blocking reads");
        }
        boolean publish = readBytes > 0 && terminal != CapturePcmRing$Terminal.STOP
                && terminal != CapturePcmRing$Terminal.WRITER_FAILURE
                && terminal != CapturePcmRing$Terminal.INPUT_FAILURE;
        int reservedBytes = publish ? readBytes : 0;
        // Tail must still end at this lease; any other value means another reservation slipped in.
        if (tail != lease.start + lease.requestedBytes) {
            throw new IllegalStateException("Check failed.");
        }
        // Shrinks the grant to what was kept: a 2048-byte lease at 4096 that read 1024 leaves tail
        // at 5120, and an unpublished read leaves tail at 4096.
        tail = lease.start + reservedBytes;
        reading = null;
        if (publish) {
            // The copy splits at the ring's end: in an 8192-byte ring, 1024 bytes at offset 7680
            // put 512 at the end and 512 at index 0.
            int offset = (int) (lease.start % bytes.length);
            int firstBytes = Math.min(readBytes, bytes.length - offset);
            ((Buffer) buffer).position(0);
            buffer.get(bytes, offset, firstBytes);
            if (firstBytes < readBytes) {
                buffer.get(bytes, 0, readBytes - firstBytes);
            }
            CapturePcmRing$Packet packet = new CapturePcmRing$Packet(
                    lease,
                    readBytes,
                    endedAtNanos,
                    captureStartedAtNanos,
                    endedAtMillis);
            if (eventCount >= events.length) {
                throw new IllegalStateException("Check failed.");
            }
            events[(eventHead + eventCount) % events.length] = packet;
            eventCount++;
        }
    }

    /**
     * Copies the writer's packet out of the ring, splitting at the end the same way complete does.
     * It is allowed once per packet. Afterwards that packet no longer counts in ringBytesInUse, so
     * the reader can reuse the space while the writer still holds it.
     */
    public final synchronized void transferToWriter(CapturePcmRing$Packet packet, byte[] destination) {
        if (writing != packet || destination.length < packet.byteCount) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (writerTransferred) {
            throw new IllegalStateException("Check failed.");
        }
        int offset = (int) (packet.lease.start % bytes.length);
        int firstBytes = Math.min(packet.byteCount, bytes.length - offset);
        ArraysKt.copyInto(bytes, destination, 0, offset, offset + firstBytes);
        if (firstBytes < packet.byteCount) {
            // The packet wrapped around the end of the ring.
            ArraysKt.copyInto(bytes, destination, firstBytes, 0, packet.byteCount - firstBytes);
        }
        writerTransferred = true;
    }

    /**
     * Frees the writer slot and clears the transferred flag for the next packet.
     */
    public final synchronized void completePacket(CapturePcmRing$Packet packet) {
        if (writing != packet) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        writing = null;
        writerTransferred = false;
    }

    /**
     * Opens a fence that covers every lease up to the current sequence. A fence must pause
     * admission, wait for the native return, or do both. Pausing makes reserve return null until
     * completeFence runs.
     */
    public final CapturePcmRing$Fence reserveFence(boolean admissionPaused, boolean waitForNativeReturn) {
        synchronized (this) {
            if (fenceCount >= MAX_FENCES || !(waitForNativeReturn || admissionPaused)) {
                throw new IllegalStateException("Check failed.");
            }
            fenceCount++;
            if (admissionPaused) {
                pausedFences++;
            }
            return new CapturePcmRing$Fence(this, sequence, admissionPaused, waitForNativeReturn);
        }
    }

    /**
     * Throws unless the fence's prefix has drained; then reports whether the fenced action may
     * run, which is false under any terminal state.
     */
    public final synchronized boolean fenceMayExecute(CapturePcmRing$Fence fence) {
        if (fence.owner != this || fence.completed) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!prefixDrained(fence)) {
            throw new IllegalStateException("Check failed.");
        }
        return terminal == null;
    }

    /**
     * The completed flag makes a second call throw, and the count checks throw if either counter
     * would go below zero.
     */
    public final synchronized void completeFence(CapturePcmRing$Fence fence) {
        if (fence.owner != this || fence.completed) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        fence.completed = true;
        fenceCount--;
        if (fence.admissionPaused) {
            pausedFences--;
        }
        if (fenceCount < 0 || pausedFences < 0) {
            throw new IllegalStateException("Check failed.");
        }
    }

    /**
     * True only when no read is open, no writer packet is held, nothing is queued and no
     * forced-stop release is pending.
     */
    public final synchronized boolean isDrained() {
        return reading == null && writing == null && eventCount == 0
                && !forcedStopReleasePending;
    }

    /**
     * Picks the oldest lease still in flight: the writer's packet even after transfer, else the
     * head event, else the open read, but the open read only for fences that wait for the native
     * return. The prefix is drained when that lease is newer than the fence: with afterSequence 7,
     * an oldest sequence of 8 gives true and 7 gives false.
     */
    public final synchronized boolean prefixDrained(CapturePcmRing$Fence fence) {
        if (fence.owner != this || fence.completed) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (fence.waitForNativeReturn && forcedStopReleasePending) {
            return false;
        }
        CapturePcmRing$Lease oldest;
        if (writing != null) {
            oldest = writing.lease;
        } else if (events[eventHead] != null) {
            oldest = events[eventHead].lease;
        } else if (fence.waitForNativeReturn) {
            oldest = reading;
        } else {
            oldest = null;
        }
        if (oldest == null) {
            return true;
        }
        return oldest.sequence > fence.afterSequence;
    }

    /**
     * Sets STOP or TEARDOWN only when no terminal is set. It also turns TEARDOWN into STOP once
     * draining is no longer allowed. Failures and EXHAUSTED are never overwritten, and STOP never
     * relaxes back to TEARDOWN.
     */
    public final synchronized void stop(boolean allowTeardownDrain) {
        CapturePcmRing$Terminal current = terminal;
        if (current == null || current == CapturePcmRing$Terminal.TEARDOWN && !allowTeardownDrain) {
            terminal = allowTeardownDrain
                    ? CapturePcmRing$Terminal.TEARDOWN
                    : CapturePcmRing$Terminal.STOP;
        }
    }

    /**
     * A writer failure replaces any state and drops all queued packets; the writer's own packet
     * stays in writing.
     */
    public final synchronized void writerFailed() {
        terminal = CapturePcmRing$Terminal.WRITER_FAILURE;
        ArraysKt.fill(events, null, 0, events.length);
        eventHead = 0;
        eventCount = 0;
    }

    /**
     * An input failure never replaces a recorded writer failure.
     */
    public final synchronized void inputFailed() {
        if (terminal != CapturePcmRing$Terminal.WRITER_FAILURE) {
            terminal = CapturePcmRing$Terminal.INPUT_FAILURE;
        }
    }

    /**
     * Occupied bytes include bytes already copied out to the writer, and occupied packets include
     * the open read and the writer's packet.
     */
    public final synchronized CapturePcmRing$Status status() {
        int transferredBytes;
        if (writerTransferred) {
            if (writing == null) {
                throw new IllegalStateException("Required value was null.");
            }
            transferredBytes = writing.byteCount;
        } else {
            transferredBytes = 0;
        }
        return new CapturePcmRing$Status(
                terminal,
                ringBytesInUse() + transferredBytes,
                highWaterBytes,
                eventCount + (reading == null ? 0 : 1) + (writing == null ? 0 : 1),
                highWaterPackets,
                reading != null,
                fenceCount != 0);
    }
}
