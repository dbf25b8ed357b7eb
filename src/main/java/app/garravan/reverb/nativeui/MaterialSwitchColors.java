/*
 * Holds ten packed colors for a switch, one per thumb, track or border in checked, unchecked and
 * disabled states.
 */
package app.garravan.reverb.nativeui;

public final class MaterialSwitchColors {
    public final int checkedThumb;
    public final int checkedTrack;
    public final int disabledCheckedThumb;
    public final int disabledCheckedTrack;
    public final int disabledUncheckedBorder;
    public final int disabledUncheckedThumb;
    public final int disabledUncheckedTrack;
    public final int uncheckedBorder;
    public final int uncheckedThumb;
    public final int uncheckedTrack;

    /**
     * Parameter order differs from field order: checked thumb and track, then unchecked thumb,
     * track and border, then disabled checked thumb and track, then disabled unchecked thumb,
     * track and border; swapping arguments compiles silently because all are ints.
     */
    public MaterialSwitchColors(int checkedThumb, int checkedTrack, int uncheckedThumb, int uncheckedTrack,
            int uncheckedBorder, int disabledCheckedThumb, int disabledCheckedTrack, int disabledUncheckedThumb,
            int disabledUncheckedTrack, int disabledUncheckedBorder) {
        this.checkedThumb = checkedThumb;
        this.checkedTrack = checkedTrack;
        this.uncheckedThumb = uncheckedThumb;
        this.uncheckedTrack = uncheckedTrack;
        this.uncheckedBorder = uncheckedBorder;
        this.disabledCheckedThumb = disabledCheckedThumb;
        this.disabledCheckedTrack = disabledCheckedTrack;
        this.disabledUncheckedThumb = disabledUncheckedThumb;
        this.disabledUncheckedTrack = disabledUncheckedTrack;
        this.disabledUncheckedBorder = disabledUncheckedBorder;
    }
}
