/*
 * Quick-save tile variant whose option slot is always 1, because optionSlot is fixed at true.
 */
package app.garravan.reverb;

public final class OneShotQuickSaveTileService extends QuickSaveTileService {
    public final boolean optionSlot = true;

    @Override
    public final int getOptionSlot() {
        return optionSlot ? 1 : 0;
    }
}
