/*
 * Pairs an auto-closing ParcelFileDescriptor output stream with its FileChannel, taken once at
 * construction so the write position can be moved through the channel. close closes the stream,
 * which also closes the channel obtained from it.
 */
package app.garravan.reverb;

import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.IOException;
import java.nio.channels.FileChannel;

public final class ParcelWavSeekableOutput implements Closeable {
    public final ParcelFileDescriptor.AutoCloseOutputStream stream;
    public final FileChannel channel;

    public ParcelWavSeekableOutput(ParcelFileDescriptor.AutoCloseOutputStream stream) {
        this.stream = stream;
        this.channel = stream.getChannel();
    }

    @Override
    public final void close() throws IOException {
        stream.close();
    }
}
