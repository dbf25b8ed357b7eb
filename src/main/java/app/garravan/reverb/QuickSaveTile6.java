/*
 * Quick-save tile service variant reporting option slot 5 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile6 extends QuickSaveTileService {
    public final byte optionSlot = 5;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
