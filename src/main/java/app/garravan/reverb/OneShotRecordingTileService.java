/*
 * Recording tile variant that supplies the ONE_SHOT buffer slot together with the one-shot label
 * and icon resources. Its three getters return fixed values set when the instance is constructed,
 * so every instance reports the same slot, label and icon.
 */
package app.garravan.reverb;

public final class OneShotRecordingTileService extends RecordingTileService {
    public final ReverbService.BufferSlot bufferSlot = ReverbService.BufferSlot.ONE_SHOT;
    public final int labelRes = R.string.quick_tile_one_shot;
    public final int iconRes = R.drawable.ic_qs_one_shot;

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
