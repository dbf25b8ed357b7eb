/*
 * Quick-save tile service variant reporting option slot 7 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile8 extends QuickSaveTileService {
    public final byte optionSlot = 7;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
