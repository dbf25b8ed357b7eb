package app.garravan.reverb

import java.io.IOException

internal class FlacEncoderFinalizer {
    var closed = false

    fun close(
        sourceFailure: Throwable?,
        signalEnd: () -> Unit,
        eos: () -> Boolean,
        drain: () -> Boolean,
        finalize: () -> Unit,
        releaseCodec: () -> Unit,
        closeOutput: () -> Unit,
        nanoTime: () -> Long = System::nanoTime
    ) {
        if (closed) return
        closed = true
        var failure: Throwable? = sourceFailure?.let { IOException("FLAC write failed; preserving unverified staging without finalization", it) }
        if (failure === null) try {
            checkFlacExportNotInterrupted(); signalEnd()
            var deadline = nanoTime() + 30_000_000_000L
            // The deadline is extended whenever the encoder makes progress.
            while (!eos()) { checkFlacExportNotInterrupted(); val drained = drain(); checkFlacExportNotInterrupted(); if (drained) deadline = nanoTime() + 30_000_000_000L; if (nanoTime() > deadline) throw IOException("FLAC finalization timed out") }
            checkFlacExportNotInterrupted(); finalize()
        } catch (exception: Throwable) { failure = exception }
        try { releaseCodec() } catch (exception: Throwable) { if (failure === null) failure = exception else if (exception !== failure) failure.addSuppressed(exception) }
        try { closeOutput() } catch (exception: Throwable) { if (failure === null) failure = exception else if (exception !== failure) failure.addSuppressed(exception) }
        failure?.let { throw it }
    }
}
