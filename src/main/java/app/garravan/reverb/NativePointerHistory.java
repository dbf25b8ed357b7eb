/*
 * Value pairing a pointer position, packed as an Offset long, with the time in milliseconds it was
 * recorded. Equality compares the times exactly and the positions through Offset's own comparison,
 * while the hash mixes the raw long with the time.
 */
package app.garravan.reverb;

import garravan.ui.geometry.Offset;

public final class NativePointerHistory {
    public final long originalPosition;
    public final long timeMillis;

    /**
     * Arguments come time first, then the packed position.
     */
    public NativePointerHistory(long timeMillis, long originalPosition) {
        this.timeMillis = timeMillis;
        this.originalPosition = originalPosition;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof NativePointerHistory)) {
                return false;
            }
            NativePointerHistory nativePointerHistory = (NativePointerHistory) obj;
            if (this.timeMillis != nativePointerHistory.timeMillis || !Offset.equals_impl0(this.originalPosition, nativePointerHistory.originalPosition)) {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return Long.hashCode(this.originalPosition) + (Long.hashCode(this.timeMillis) * 31);
    }

    public final String toString() {
        // The position prints through Offset's formatting rather than as the raw long.
        String position = Offset.toString_impl(this.originalPosition);
        StringBuilder sb = new StringBuilder("NativePointerHistory(timeMillis=");
        sb.append(this.timeMillis);
        sb.append(", originalPosition=");
        sb.append(position);
        sb.append(")");
        return sb.toString();
    }
}
