/*
 * Quick-save tile service variant reporting option slot 2 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile3 extends QuickSaveTileService {
    public final byte optionSlot = 2;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
