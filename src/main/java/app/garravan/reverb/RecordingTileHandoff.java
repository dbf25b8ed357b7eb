/*
 * Describes a handoff from a source buffer slot to a target slot, fixing the cache generation at
 * start and the command generation. The mutable fields count source refresh attempts and record
 * whether a refresh is scheduled.
 */
package app.garravan.reverb;

public final class RecordingTileHandoff {
    public final ReverbService.BufferSlot source;
    public final ReverbService.BufferSlot target;
    public final long cacheGenerationAtStart;
    public final long commandGeneration;
    public boolean sourceRefreshScheduled;
    public int sourceRefreshAttempts;

    public RecordingTileHandoff(ReverbService.BufferSlot source, ReverbService.BufferSlot target, long cacheGenerationAtStart, long commandGeneration) {
        this.source = source;
        this.target = target;
        this.cacheGenerationAtStart = cacheGenerationAtStart;
        this.commandGeneration = commandGeneration;
    }
}
