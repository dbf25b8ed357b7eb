/*
 * Immutable value holding a list's first visible item index and that item's scroll offset, with
 * equality, hashing and text all built from both fields.
 */
package app.garravan.reverb.nativeui;

public final class NativeListSavedPosition {

    public final int firstVisibleItemIndex;
    public final int firstVisibleItemScrollOffset;

    public NativeListSavedPosition(int firstVisibleItemIndex, int firstVisibleItemScrollOffset) {
        this.firstVisibleItemIndex = firstVisibleItemIndex;
        this.firstVisibleItemScrollOffset = firstVisibleItemScrollOffset;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The instanceof test also rejects null, so equals(null) returns false.
        if (!(obj instanceof NativeListSavedPosition)) {
            return false;
        }
        NativeListSavedPosition nativeListSavedPosition = (NativeListSavedPosition) obj;
        if (this.firstVisibleItemIndex != nativeListSavedPosition.firstVisibleItemIndex) {
            return false;
        }
        return this.firstVisibleItemScrollOffset == nativeListSavedPosition.firstVisibleItemScrollOffset;
    }

    @Override
    public final int hashCode() {
        // Combines the fields as 31 * index + offset, so index 2 with offset 5 gives 67; positions
        // that are equal always produce the same hash.
        return Integer.hashCode(this.firstVisibleItemScrollOffset) + (Integer.hashCode(this.firstVisibleItemIndex) * 31);
    }

    @Override
    public final String toString() {
        return "NativeListSavedPosition(firstVisibleItemIndex=" + this.firstVisibleItemIndex + ", firstVisibleItemScrollOffset=" + this.firstVisibleItemScrollOffset + ")";
    }
}
