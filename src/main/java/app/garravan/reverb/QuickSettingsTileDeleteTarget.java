/*
 * Pairs a QuickSaveTileOption with an edit revision number; both are final and set only by the
 * constructor.
 */
package app.garravan.reverb;

public final class QuickSettingsTileDeleteTarget {
    public final QuickSaveTileOption option;
    public final long editRevision;

    public QuickSettingsTileDeleteTarget(QuickSaveTileOption option, long editRevision) {
        this.option = option;
        this.editRevision = editRevision;
    }
}
