/*
 * Quick-save tile service variant reporting option slot 6 to its base.
 */
package app.garravan.reverb;

public final class QuickSaveTile7 extends QuickSaveTileService {
    public final byte optionSlot = 6;

    @Override
    public final int getOptionSlot() {
        return this.optionSlot;
    }
}
