/*
 * Tracks a clear request for one buffer slot: the snapshot observed, the oneShotFull flag, and
 * whether it is resolved.
 */
package app.garravan.reverb;

public final class RecordingTileClearToken {
    public final ReverbService.BufferSlot buffer;
    public RecordingTileSnapshot observed;
    public boolean oneShotFull;
    public boolean resolved;

    public RecordingTileClearToken(ReverbService.BufferSlot buffer) {
        this.buffer = buffer;
    }
}
