/*
 * Coordinates one capture stream in which an audio-priority input thread fills a CapturePcmRing
 * and a writer Handler drains packets from it and runs queued control tickets. post admits
 * controls into a bounded mailbox and binds each to a fence reserved on the current input's ring,
 * so the writer forwards PCM only up to that fence before running the control. drainOnce is the
 * single writer step: it reports input failure once the ring is empty, claims a ticket and runs it
 * or a ticket sharing its fence, and otherwise forwards one packet to onPacket and reposts itself.
 * wakeWriter coalesces reposts, and if the writer Handler refuses work it fails the mailbox and
 * passes rejection of waiting tickets to a background executor. kickReader restarts reading after
 * every packet and control.
 */
package app.garravan.reverb

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import androidx.activity.ComponentActivityExternalSyntheticLambda11
import java.nio.ByteBuffer
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * onPacket, onInputFailure and onWriterFailure are called from drainOnce on the writer looper,
 * while onDispatchFailure is called from rejectionWorker only after the writer thread has ended.
 */
internal class CaptureIoCoordinator(
    val writer: Handler,
    val onPacket: (Input, RingPacket, ByteArray) -> Unit,
    val onInputFailure: (Input, Throwable) -> Unit,
    val onWriterFailure: (Throwable) -> Unit,
    val onDispatchFailure: (Throwable) -> Unit,
) {
    /**
     * A false return is taken to mean the writer looper refuses work, which sends wakeWriter into
     * the dispatch-failure path.
     */
    val dispatchWriter: (Runnable) -> Boolean = writer::post

    /**
     * Per-stream state for one installed input: its reader thread and Handler, the ring shared
     * with the writer, and the generations and callbacks given to install.
     */
    class Input(
        val record: AndroidCaptureAudioInput,
        val releaseGeneration: Long,
        val continuityGeneration: Long,
        val storage: CapturePcmRing,
        val admit: (CapturePcmRing) -> RingLease?,
        val mayComplete: (RingLease) -> Boolean,
        val captureClockRequested: () -> Boolean,
    ) {
        // The reader fills readBuffer; the writer copies each packet out into latencyBuffer.
        val readBuffer: ByteBuffer = ByteBuffer.allocateDirect(storage.budget.maxReadBytes)
        val latencyBuffer = ByteArray(storage.budget.maxReadBytes)
        val thread = HandlerThread("reverb-native-input", Process.THREAD_PRIORITY_AUDIO)
        /**
         * handler is assigned in install before the Input is published to input, and kickReader
         * returns for any Input that is not the published one, so it never reads handler
         * uninitialized.
         */
        lateinit var handler: Handler
        lateinit var read: Runnable
        /**
         * kickReader posts read only when this flips from false to true, so at most one read post
         * is outstanding; it is reset if the post is refused.
         */
        val readPosted = AtomicBoolean()

        /**
         * May be written by kickReader on any thread and read by drainOnce on the writer, hence
         * volatile.
         */
        @Volatile
        var failure: Throwable? = null
        /**
         * Read and written only in drainOnce on the writer looper, so onInputFailure fires at most
         * once per input.
         */
        var failureDelivered = false
        val lifecycleLock = Any()
        /**
         * Set when install fails, after which kickReader never posts for this input.
         */
        val retired = AtomicBoolean()
        val externallyReleased = AtomicBoolean()

        // Set once the reader has been allowed to start.
        @Volatile
        var started = false
    }
    /**
     * The monitor of commands guards failed, closed, terminalAccepted, tickets, pending, active,
     * sequence and ticket phases.
     */
    val commands = CaptureControlMailbox()

    @Volatile
    var input: Input? = null
    /**
     * Non-null only while a ticket's work runs, and cleared before that ticket's fence is
     * completed.
     */
    var executingBoundary: Boundary? = null
    /**
     * drainOnce clears this first, so a wake that arrives during a drain posts a fresh drain
     * rather than being lost.
     */
    val writerPosted = AtomicBoolean()
    /**
     * Keeps settleDispatchFailure from running rejections while a drain is still executing.
     */
    val writerExecutionLock = Any()
    val dispatchCleanupStarted = AtomicBoolean()
    val drain = Runnable {
        synchronized(writerExecutionLock) {
            drainOnce()
        }
    }

    fun install(
        record: AndroidCaptureAudioInput,
        releaseGeneration: Long,
        continuityGeneration: Long,
        storage: CapturePcmRing,
        admit: (CapturePcmRing) -> RingLease?,
        mayComplete: (RingLease) -> Boolean,
        captureClockRequested: () -> Boolean,
    ) {
        // Must run on the writer looper with no input installed; if thread startup throws, the
        // Input is retired, its thread quit and input stays null.
        check(Looper.myLooper() == writer.looper && input == null)
        val native = Input(
            record, releaseGeneration, continuityGeneration, storage, admit, mayComplete, captureClockRequested,
        )
        native.read = ComponentActivityExternalSyntheticLambda11(this, native, 3)
        try {
            native.thread.start()
            native.handler = Handler(native.thread.looper)
            input = native
        } catch (error: Throwable) {
            native.retired.set(true)
            native.thread.quitSafely()
            throw error
        }
    }

    /**
     * Admission checks run in order: failed gives DISPATCH_FAILED, then an accepted terminal or a
     * closed mailbox gives CLOSED, with a terminal still allowed into a closed mailbox once. With
     * 64 resident tickets a NORMAL post gets FULL while EMERGENCY and TERMINAL are still taken; at
     * 65 only TERMINAL is.
     */
    fun post(
        normal: Boolean,
        terminal: Boolean = false,
        planned: InlinePlaybackSeekQueue? = null,
        work: () -> Unit,
        rejected: () -> Unit,
        emergency: Boolean = false,
    ): MailboxAdmission {
        // terminal takes precedence when both terminal and emergency are set.
        val kind = when {
            terminal -> MailboxKind.TERMINAL
            emergency -> MailboxKind.EMERGENCY
            else -> MailboxKind.NORMAL
        }
        // Binding the fence with the producer's active stream rejects obsolete controls before they serialize.
        fun boundary(): Boundary {
            // Called only under the commands lock once capacity is confirmed, so fences are
            // reserved only for tickets that are actually admitted.
            val current = input
            val current1 = planned
            // A planned seek that is no longer pending and whose queuedPosition is not the current
            // input gets an empty Boundary, which drainOnce runs without waiting for PCM.
            if (current1 != null && !current1.pending && current !== current1.queuedPosition) {
                return Boundary(null, null)
            }
            val ring = current?.storage
            // When the planned seek targets the current input, the fence is reserved under the
            // ring lock, covering the pending packet only if the seek is pending and no read is in
            // progress, and resume is set to the opposite of waitForNativeReturn.
            val fence = if (current1 != null && current === current1.queuedPosition && ring != null) {
                synchronized(ring) {
                    ring.reserveFence(true, current1.pending && ring.reading == null)
                }.also {
                    current1.resume = !it.waitForNativeReturn
                }
            } else {
                // Without input there is no ring, so the fence is null; a fence therefore always
                // implies a boundary input with storage.
                ring?.reserveFence(normal, true)
            }
            return Boundary(current, fence)
        }
        val result: MailboxAdmission
        synchronized(commands) {
            if (commands.failed) result = MailboxAdmission.DISPATCH_FAILED
            else if (commands.terminalAccepted) result = MailboxAdmission.CLOSED
            else if (commands.closed && kind !== MailboxKind.TERMINAL) {
                result = MailboxAdmission.CLOSED
            } else {
                // Counts every occupied slot, including running tickets and tickets waiting for
                // rejection, not only pending ones.
                val residency = commands.slots.count { it != null }
                // Emergency and terminal controls keep reserved slots.
                val limit = when (kind) {
                    MailboxKind.NORMAL -> 64
                    MailboxKind.EMERGENCY -> 65
                    MailboxKind.TERMINAL -> 66
                }
                if (residency >= limit) result = MailboxAdmission.FULL
                else {
                    // The sequence only increases; this check stops it from wrapping around.
                    check(commands.sequence < Long.MAX_VALUE)
                    val ticket = MailboxTicket(boundary(), kind, work, rejected, ++commands.sequence)
                    val slot = commands.slots.indexOfFirst { it == null }
                    commands.slots[slot] = ticket
                    commands.queue.addLast(ticket)
                    if (kind === MailboxKind.TERMINAL) {
                        commands.closed = true
                        commands.terminalAccepted = true
                    }
                    result = MailboxAdmission.ACCEPTED
                }
            }
        }
        // Called outside the lock because wakeWriter takes the commands lock itself and may enter
        // the failure path.
        if (result === MailboxAdmission.ACCEPTED) wakeWriter()
        return result
    }

    /**
     * Succeeds only for the current input while a read is in progress and no forced release is
     * already pending. It then marks the live input with the same record as externally released
     * and stops its ring; a true result must be paired with finishForcedStopRelease.
     */
    fun beginForcedStopRelease(target: Input): Boolean {
        val targetRing = target.storage
        if (input !== target) return false
        synchronized(targetRing) {
            if (targetRing.reading == null || targetRing.forcedStopReleasePending) return false
            targetRing.forcedStopReleasePending = true
        }
        // Match by immutable identity.
        val recordIdentity = target.record
        input
            ?.takeIf { it.record === recordIdentity }
            ?.also {
                it.externallyReleased.set(true)
                it.storage.stop(false)
            }
        return true
    }

    /** Must be called only after beginForcedStopRelease returned true. */
    fun finishForcedStopRelease(target: Input) {
        val ring = target.storage
        synchronized(ring) {
            check(ring.forcedStopReleasePending)
            ring.forcedStopReleasePending = false
        }
        wakeWriter()
    }

    fun drainOnce() {
        writerPosted.set(false)
        check(Looper.myLooper() == writer.looper)
        val stopped = synchronized(commands) { commands.failed }
        if (stopped) return

        input?.let { current ->
            val error = current.failure
            if (error != null && !current.failureDelivered && current.storage.isDrained) {
                current.failureDelivered = true
                onInputFailure(current, error)
            }
        }

        // Claim control before consuming PCM so each ticket owns an exact boundary.
        val claimed = synchronized(commands) {
            // A ticket left active by an earlier blocked turn is reused, so only one ticket is
            // claimed at a time.
            if (commands.active != null || commands.failed) commands.active as MailboxTicket?
            else commands.queue.removeFirstOrNull()?.also {
                it.phase = MailboxPhase.CLAIMED
                commands.active = it
            }
        }
        val ticket = claimed
        val boundary = ticket?.boundary as Boundary?
        val ring = boundary?.input?.storage
        var blocked = false
        if (ticket != null && boundary != null && ring != null) {
            val fence = checkNotNull(boundary.fence)
            if (!ring.prefixDrained(fence)) {
                // A blocking predecessor may need this turn; the claim prevents reentry or decommit.
                val thisFence = checkNotNull(boundary.fence)
                val runnable = synchronized(commands) {
                    // dispatchFailed may have committed before this turn begins.
                    if (commands.failed || commands.active !== ticket || ticket.phase != MailboxPhase.CLAIMED) {
                        null
                    } else {
                        // A pending ticket holding the very same fence object runs first and out
                        // of order, while this ticket stays claimed.
                        val prior = commands.queue.find {
                            val fence = (it.boundary as Boundary).fence
                            fence === thisFence
                        }
                        prior?.also {
                            check(commands.queue.remove(it))
                            it.phase = MailboxPhase.RUNNING
                        }
                    }
                }
                if (runnable != null) {
                    runControl(runnable)
                    return
                }
                // Nothing can run yet; drain PCM up to this ticket's fence instead.
                blocked = true
            }
        }

        if (ticket != null && boundary != null && !blocked) {
            // Pointer does not commit a completed claim; recheck phase and authority before RUNNING.
            synchronized(commands) {
                // Dispatch failure may have moved the ticket to REJECT_READY since the claim, in
                // which case it is left for the rejection worker.
                if (ticket.phase != MailboxPhase.CLAIMED || commands.failed) return
                check(commands.active === ticket)
                ticket.phase = MailboxPhase.RUNNING
            }
            runControl(ticket)
            return
        }

        // A blocked ticket drains its own boundary input; otherwise the current input is used, and
        // with neither the step ends.
        val current = boundary?.input ?: input ?: return
        val currentRing = current.storage
        // Example: with afterSequence 10, a packet with lease sequence 10 is forwarded and one
        // with 11 waits until the ticket has run; without a ticket nothing is held back.
        val sequenceBound = boundary?.fence?.afterSequence ?: Long.MAX_VALUE
        val packet = synchronized(currentRing) {
            // Only one packet is in flight to the writer at a time, recorded in writing until
            // completePacket.
            check(currentRing.writing == null)
            if (currentRing.eventCount == 0) return@synchronized null
            val next = checkNotNull(currentRing.events[currentRing.eventHead])
            if (next.lease.sequence > sequenceBound) return@synchronized null
            currentRing.events[currentRing.eventHead] = null
            // Circular advance: with 8 event slots and head 7 the next head is 0.
            currentRing.eventHead = (currentRing.eventHead + 1) % currentRing.events.size
            currentRing.eventCount--
            currentRing.writing = next
            next
        }
        if (packet != null) {
            try {
                // latencyBuffer is shared by every packet, so onPacket must use its contents
                // before returning.
                currentRing.transferToWriter(packet, current.latencyBuffer)
                onPacket(current, packet, current.latencyBuffer)
                val frames = packet.byteCount / packet.lease.identity.frameBytes
            } catch (error: Throwable) {
                // If failure reporting throws too, the packet is completed before that error
                // escapes; otherwise the step goes on to complete it normally.
                try {
                    currentRing.writerFailed()
                    onWriterFailure(error)
                } catch (secondary: Throwable) {
                    currentRing.completePacket(packet)
                    throw secondary
                }
            }
            currentRing.completePacket(packet)
            kickReader(current)
            // Continue in case final-ticket publication became visible during the device write.
            val more = currentRing.let { ring -> synchronized(ring) { ring.eventCount != 0 } }
            // Reposts while a ticket is waiting, more events are queued, or a failure is still
            // undelivered; && binds tighter than ||.
            if (ticket != null || more || current.failure != null && !current.failureDelivered) wakeWriter()
            return
        }
        val error = current.failure
        if (error != null && !current.failureDelivered && currentRing.isDrained) {
            current.failureDelivered = true
            onInputFailure(current, error)
        }
    }

    /**
     * Before first start, reading begins only when no control is pending or active, so startup
     * controls run before any PCM is read; started then stays true. A refused post fails the input
     * and wakes the writer to report it.
     */
    fun kickReader(current: Input) {
        if (current.retired.get() || input !== current) return
        if (!current.started) {
            val startup = synchronized(commands) { commands.queue.isEmpty() && commands.active == null }
            if (!startup) return
        }
        current.started = true
        if (current.readPosted.compareAndSet(false, true) && !current.handler.post(current.read)) {
            current.readPosted.set(false)
            current.storage.inputFailed()
            current.failure = IOException("Native input worker rejected capture read")
            wakeWriter()
        }
    }

    fun wakeWriter() {
        // Does nothing once the mailbox has failed or a drain is already posted.
        if (synchronized(commands) { commands.failed } || !writerPosted.compareAndSet(false, true)) return
        if (!dispatchWriter(drain)) {
            writerPosted.set(false)
            input?.storage?.writerFailed()
            synchronized(commands) {
                if (commands.failed) return
                commands.failed = true
                commands.closed = true
                commands.queue.clear()
                // Tickets that have not started running become ready for rejection.
                for (index in commands.slots.indices) {
                    val ticket = commands.slots[index] ?: continue
                    // RUNNING tickets are left alone and finish through runControl.
                    if (ticket.phase == MailboxPhase.WAITING ||
                        ticket.phase == MailboxPhase.CLAIMED
                    ) {
                        ticket.phase = MailboxPhase.REJECT_READY
                        if (commands.active === ticket) commands.active = null
                    }
                }
            }
            // The writer looper is quit here and its thread is joined on rejectionWorker before
            // any rejection callback runs.
            writer.looper.quitSafely()
            // The writer thread is joined on the rejection worker, not on the caller.
            rejectionWorker.execute {
                settleDispatchFailure()
            }
        }
    }

    /**
     * On success or exception the fence is completed and the ticket finished; a terminal ticket
     * then quits the writer looper, any other restarts the reader and writer, and an exception is
     * rethrown after this cleanup.
     */
    fun runControl(ticket: MailboxTicket) {
        val boundary = ticket.boundary as Boundary
        val ring = boundary.input?.storage
        executingBoundary = boundary
        try {
            ticket.work()
        } catch (error: Throwable) {
            executingBoundary = null
            boundary.fence?.let {
                checkNotNull(ring).completeFence(it)
            }
            commands.finish(ticket)
            if (ticket.kind !== MailboxKind.TERMINAL) {
                input?.let(::kickReader)
                wakeWriter()
            } else {
                writer.looper.quitSafely()
            }
            throw error
        }
        executingBoundary = null
        boundary.fence?.let {
            checkNotNull(ring).completeFence(it)
        }
        commands.finish(ticket)
        if (ticket.kind === MailboxKind.TERMINAL) {
            writer.looper.quitSafely()
            return
        }
        input?.let(::kickReader)
        wakeWriter()
    }

    /**
     * Later non-terminal posts get CLOSED, but one terminal post is still accepted.
     */
    fun closeAdmission() {
        synchronized(commands) { commands.closed = true }
    }

    /**
     * Joins the writer thread without giving up on interrupts and restores interrupt status
     * afterward. Then, once only, it reports the dispatch failure and rejects each REJECT_READY
     * ticket, keeping the first callback error and attaching later ones as suppressed, while each
     * fence is completed and each ticket finished even when a callback throws.
     */
    fun settleDispatchFailure() {
        var interrupted = false
        while (true) {
            try {
                writer.looper.thread.join()
                break
            } catch (_: InterruptedException) {
                interrupted = true
            }
        }
        if (interrupted) Thread.currentThread().interrupt()
        synchronized(writerExecutionLock) {
            if (!dispatchCleanupStarted.compareAndSet(false, true)) return
            var emitterFailure: Throwable? = null
            try {
                onDispatchFailure(IOException("Capture writer rejected admitted PCM/control"))
            } catch (error: Throwable) {
                emitterFailure = error
            }
            // Ticket-local completion can resume producers even if an earlier callback escaped.
            while (true) {
                val ticket = commands.claimRejection() ?: break
                try {
                    try {
                        ticket.rejected()
                    } catch (error: Throwable) {
                        if (emitterFailure == null) emitterFailure = error else emitterFailure.addSuppressed(error)
                    }
                } finally {
                    (ticket.boundary as Boundary).fence?.let {
                        // A fence is only reserved when the boundary has an input, so owner is
                        // present here.
                        val owner = (ticket.boundary as Boundary).input!!
                        owner.storage.completeFence(it)
                    }
                    commands.finish(ticket)
                }
            }
            if (emitterFailure != null) throw emitterFailure
        }
    }

    /**
     * Both fields are null for planned tickets whose position is no longer the current input.
     */
    class Boundary(var input: Input?, var fence: `CapturePcmRing$Fence`?)

    companion object {
        // Runs dispatch-failure cleanup off the writer thread.
        val rejectionWorker = Executors.newSingleThreadExecutor { runnable -> Thread(runnable) }
    }
}

// The mailbox and ring parts are top-level Java classes named Owner$Part.
internal typealias MailboxTicket = `CaptureControlMailbox$Ticket`
internal typealias MailboxKind = `CaptureControlMailbox$Kind`
internal typealias MailboxPhase = `CaptureControlMailbox$Phase`
internal typealias MailboxAdmission = `CaptureControlMailbox$Admission`
internal typealias RingPacket = `CapturePcmRing$Packet`
internal typealias RingLease = `CapturePcmRing$Lease`

@Suppress("UNCHECKED_CAST")
internal val CaptureControlMailbox.slots: Array<MailboxTicket?> get() = tickets as Array<MailboxTicket?>

@Suppress("UNCHECKED_CAST")
internal val CaptureControlMailbox.queue: ArrayDeque<MailboxTicket> get() = pending as ArrayDeque<MailboxTicket>
