/*
 * Tracks which playback generation owns playback right now, along with a seek queue and the
 * revision of the latest transport intent. Callbacks pass in the generation and revision they
 * captured to check whether they are still current.
 */
package app.garravan.reverb;

public final class RecordingPlaybackOwnership {
    public final kotlin.jvm.functions.Function0<Long> nextGeneration;
    public final InlinePlaybackSeekQueue seeks;
    public long generation;
    public boolean active;
    public boolean wantsPlayback;
    public long transportIntentRevision;

    public RecordingPlaybackOwnership(kotlin.jvm.functions.Function0<Long> nextGeneration) {
        this.nextGeneration = nextGeneration;
        this.seeks = new InlinePlaybackSeekQueue();
    }

    public final boolean current(long generation) {
        // An inactive owner is never current; when active with generation 7, current(7) is true
        // and current(6) is false.
        return this.active && this.generation == generation;
    }

    public final boolean currentGesture(long generation, long intentRevision) {
        // A gesture also needs the intent revision to match, so an older intent in the same
        // generation is rejected.
        return this.current(generation) && this.transportIntentRevision == intentRevision;
    }
}
