/*
 * Value object pairing an int nextIndex with a list of targets. Equality and hashing rely on the
 * list's own equals and hashCode.
 */
package app.garravan.reverb;

import java.util.List;

public final class RecordingConsentChunk {
    public final int nextIndex;
    public final List targets;

    public RecordingConsentChunk(int nextIndex, List targets) {
        this.nextIndex = nextIndex;
        this.targets = targets;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingConsentChunk)) {
            return false;
        }
        RecordingConsentChunk chunk = (RecordingConsentChunk) other;
        // targets must be non-null, or equals throws NullPointerException.
        return nextIndex == chunk.nextIndex && targets.equals(chunk.targets);
    }

    @Override
    public final int hashCode() {
        // Hash is Integer.hashCode(nextIndex) * 31 + targets.hashCode(); for example, nextIndex 2
        // with a list hashing to 1 gives 63.
        return Integer.hashCode(nextIndex) * 31 + targets.hashCode();
    }

    @Override
    public final String toString() {
        return "RecordingConsentChunk(nextIndex=" + nextIndex + ", targets=" + targets + ")";
    }
}
