/*
 * Closeable reader over a file channel, with a read-validation callback, a WAV layout and an
 * optional FLAC decoder. close releases the decoder and then runs the close action, and it does
 * this only once.
 */
package app.garravan.reverb;

import java.io.Closeable;
import java.nio.channels.FileChannel;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;

public final class RecordingPcm16Reader implements Closeable {
    public boolean closed;
    public final FileChannel channel;
    public final Function0 validateRead;
    public final Function0 closeAction;
    public final WavPcmLayout layout;
    public final FlacPcmDecoder flac;

    public RecordingPcm16Reader(
            FileChannel channel,
            Function0 validateRead,
            Function0 closeAction,
            WavPcmLayout layout,
            FlacPcmDecoder flac) {
        this.channel = channel;
        this.validateRead = validateRead;
        this.closeAction = closeAction;
        this.layout = layout;
        this.flac = flac;
    }

    @Override
    public final void close() {
        // closed is set before any work, so a second close does nothing, even after a first close
        // that threw.
        if (this.closed) return;
        this.closed = true;
        Throwable pending = null;
        try {
            // The FLAC decoder is optional; when it is present it is closed before the close
            // action runs.
            if (this.flac != null) this.flac.close();
        } catch (Throwable throwable) {
            pending = throwable;
        }

        // The close action runs even if the decoder failed to close.
        try {
            this.closeAction.invoke();
        } catch (Throwable throwable) {
            // The first failure wins and later ones are attached to it as suppressed, so a decoder
            // error carries the close action's error inside it.
            if (pending == null) {
                pending = throwable;
            } else if (throwable != pending) {
                ExceptionsKt.addSuppressed(pending, throwable);
            }
        }

        if (pending != null) {
            // The failure propagates unchanged even if it is a checked exception, although close
            // declares none.
            throw sneakyThrow(pending);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
