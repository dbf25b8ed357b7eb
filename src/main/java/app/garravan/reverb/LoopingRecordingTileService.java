/*
 * Binds RecordingTileService to the LOOPING buffer slot with its own label and icon resources,
 * which it returns through the overridden getters. Each value is fixed when the instance is
 * created.
 */
package app.garravan.reverb;

public final class LoopingRecordingTileService extends RecordingTileService {
    public final ReverbService.BufferSlot bufferSlot = ReverbService.BufferSlot.LOOPING;
    public final int labelRes = R.string.quick_tile_looping;
    public final int iconRes = R.drawable.ic_qs_looping;

    @Override
    public final ReverbService.BufferSlot getBufferSlot() {
        return bufferSlot;
    }

    @Override
    public final int getIconRes() {
        return iconRes;
    }

    @Override
    public final int getLabelRes() {
        return labelRes;
    }
}
