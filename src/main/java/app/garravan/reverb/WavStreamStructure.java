/*
 * Immutable pair of a WAV stream's duration in milliseconds and its total byte count, with
 * equality, hashing and string form over both fields.
 */
package app.garravan.reverb;

public final class WavStreamStructure {
    public final long durationMillis;
    public final long byteCount;

    public WavStreamStructure(long durationMillis, long byteCount) {
        this.durationMillis = durationMillis;
        this.byteCount = byteCount;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof WavStreamStructure)) {
            return false;
        }
        WavStreamStructure structure = (WavStreamStructure) o;
        if (durationMillis != structure.durationMillis) {
            return false;
        }
        return byteCount == structure.byteCount;
    }

    @Override
    public final int hashCode() {
        // Duration is folded in first and scaled by 31 before the byte count is added, so swapping
        // the two values generally changes the hash.
        int result = Long.hashCode(durationMillis) * 31;
        return Long.hashCode(byteCount) + result;
    }

    @Override
    public final String toString() {
        return "WavStreamStructure(durationMillis=" + durationMillis + ", byteCount=" + byteCount + ")";
    }
}
