/*
 * Quick-save tile service variant reporting option slot 4 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile5 extends QuickSaveTileService {
    public final byte optionSlot = 4;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
