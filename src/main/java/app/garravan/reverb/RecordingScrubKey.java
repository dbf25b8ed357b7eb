/*
 * Value key for a scrub session made of a playback generation, a transport intent revision and a
 * retained-idle flag, compared and hashed on all three. The mutable registry field is left out of
 * equals, hashCode and toString, so setting it never changes a key's identity or its place in a
 * hash set.
 */
package app.garravan.reverb;

public final class RecordingScrubKey {
    public final long generation;
    public final long transportIntentRevision;
    public final boolean retainedIdle;
    public RecordingReadCleanup registry;

    public RecordingScrubKey(long generation, long transportIntentRevision, boolean retainedIdle) {
        this.generation = generation;
        this.transportIntentRevision = transportIntentRevision;
        this.retainedIdle = retainedIdle;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof RecordingScrubKey) {
            RecordingScrubKey scrubKey = (RecordingScrubKey) other;
            return this.generation == scrubKey.generation &&
                    this.transportIntentRevision == scrubKey.transportIntentRevision &&
                    this.retainedIdle == scrubKey.retainedIdle;
        }
        return false;
    }

    public final int hashCode() {
        // For example, generation 1, revision 2 and retainedIdle false give 1, then 1*31+2=33,
        // then 33*31+1237=2260.
        int result = Long.hashCode(this.generation);
        result = result * 31 + Long.hashCode(this.transportIntentRevision);
        result = result * 31 + Boolean.hashCode(this.retainedIdle);
        return result;
    }

    public final String toString() {
        return "RecordingScrubKey(generation=" + this.generation
                + ", transportIntentRevision=" + this.transportIntentRevision
                + ", retainedIdle=" + this.retainedIdle + ")";
    }
}
