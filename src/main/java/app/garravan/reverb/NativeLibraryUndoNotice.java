/*
 * Immutable undo notice pairing a message with a long window value, compared and hashed by both
 * fields.
 */
package app.garravan.reverb;

public final class NativeLibraryUndoNotice {
    public final String message;
    public final long window;

    /**
     * The constructor takes window first and message second, which is the reverse of the order
     * toString prints.
     */
    public NativeLibraryUndoNotice(long window, String message) {
        this.message = message;
        this.window = window;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeLibraryUndoNotice)) {
            return false;
        }
        NativeLibraryUndoNotice nativeLibraryUndoNotice = (NativeLibraryUndoNotice) obj;
        return this.message.equals(nativeLibraryUndoNotice.message) && this.window == nativeLibraryUndoNotice.window;
    }

    public final int hashCode() {
        // The message hash times 31 plus the window's Long hash, so message must be non-null.
        return Long.hashCode(this.window) + (this.message.hashCode() * 31);
    }

    public final String toString() {
        return "NativeLibraryUndoNotice(message=" + this.message + ", window=" + this.window + ')';
    }
}
