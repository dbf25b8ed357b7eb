/*
 * One buffer slot's tile observation; the handoff controller's isCurrent treats it as current only
 * while active and while mapped for its slot.
 */
package app.garravan.reverb;

public final class RecordingTileObservation {
    public final ReverbService.BufferSlot bufferSlot;
    /**
     * A new observation starts with UNKNOWN presence and active true.
     */
    public RecordingTilePresence presence = RecordingTilePresence.UNKNOWN;
    public boolean active = true;

    public RecordingTileObservation(ReverbService.BufferSlot bufferSlot) {
        this.bufferSlot = bufferSlot;
    }
}
