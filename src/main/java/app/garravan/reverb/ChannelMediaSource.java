/*
 * Serves MediaDataSource reads from a FileChannel using positional reads, which leave the
 * channel's own position unchanged. close does nothing, so whoever opened the channel must close
 * it.
 */
package app.garravan.reverb;

import android.media.MediaDataSource;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public final class ChannelMediaSource extends MediaDataSource {
    public final FileChannel channel;

    public ChannelMediaSource(FileChannel channel) {
        this.channel = channel;
    }

    @Override
    public final long getSize() throws IOException {
        return channel.size();
    }

    @Override
    public final int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (position < 0L || offset < 0 || size < 0 || offset > buffer.length - size) {
            throw new IllegalArgumentException("Invalid media read");
        }
        if (size == 0) {
            return 0;
        }
        long available = channel.size() - position;
        if (available <= 0L) {
            return -1;
        }
        int request = (int) Math.min(size, available);
        // ByteBuffer.wrap shares this array, so the read lands directly in the caller's buffer.
        return channel.read(ByteBuffer.wrap(buffer, offset, request), position);
    }

    @Override
    public final void close() {}
}
