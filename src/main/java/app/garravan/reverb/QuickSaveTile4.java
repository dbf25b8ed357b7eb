/*
 * Quick-save tile service variant reporting option slot 3 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile4 extends QuickSaveTileService {
    public final byte optionSlot = 3;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
