/*
 * Pairs a file descriptor with the Closeable that owns it, and closing this source closes only the
 * owner. Equality, hashing and toString cover both fields.
 */
package app.garravan.reverb;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;

public final class InlinePlayerMediaSource implements Closeable {
    public final FileDescriptor descriptor;
    public final Closeable owner;

    public InlinePlayerMediaSource(FileDescriptor descriptor, Closeable owner) {
        this.descriptor = descriptor;
        this.owner = owner;
    }

    @Override
    public final void close() throws IOException {
        // The descriptor itself is not touched here, so its lifetime follows whatever closing the
        // owner does.
        owner.close();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InlinePlayerMediaSource)) {
            return false;
        }
        InlinePlayerMediaSource source = (InlinePlayerMediaSource) o;
        // Both parts must match, so the same descriptor paired with a different owner counts as a
        // different source.
        return descriptor.equals(source.descriptor) && owner.equals(source.owner);
    }

    @Override
    public final int hashCode() {
        return descriptor.hashCode() * 31 + owner.hashCode();
    }

    @Override
    public final String toString() {
        return "InlinePlayerMediaSource(descriptor=" + descriptor + ", owner=" + owner + ")";
    }
}
