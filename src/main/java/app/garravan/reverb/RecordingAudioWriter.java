/*
 * Sets the contract for writing recorded audio. Bytes go in through write, running totals for file
 * bytes and sample bytes are exposed, verify returns a StableOutputFingerprint, and close releases
 * the writer.
 */
package app.garravan.reverb;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;

import kotlin.jvm.functions.Function0;

public interface RecordingAudioWriter extends Closeable {
    long getTotalFileBytesWritten();

    long getTotalSampleBytesWritten();

    void write(byte[] data, int offset, int length);

    StableOutputFingerprint verify(Context context, Function0 verificationWork) throws IOException, CloneNotSupportedException;

    /**
     * The default ignores cause and only closes the writer; implementations can override it.
     */
    default void abort(Throwable cause) throws IOException {
        close();
    }
}
