/*
 * Holds a color set for a switch in four states, enabled or disabled and checked or unchecked,
 * plus border colors. thumb and track choose a color by checking enabled first and then active.
 * For example, a disabled but active switch gets disabledCheckedThumb and disabledCheckedTrack.
 */
package garravan.ui.components;

public final class MaterialSwitchColors {
    public final int checkedThumb;
    public final int checkedTrack;
    public final int uncheckedThumb;
    public final int uncheckedTrack;
    public final int uncheckedBorder;
    public final int disabledCheckedThumb;
    public final int disabledCheckedTrack;
    public final int disabledUncheckedThumb;
    public final int disabledUncheckedTrack;
    public final int disabledUncheckedBorder;

    public MaterialSwitchColors(int checkedThumb, int checkedTrack, int uncheckedThumb, int uncheckedTrack, int uncheckedBorder, int disabledCheckedThumb, int disabledCheckedTrack, int disabledUncheckedThumb, int disabledUncheckedTrack, int disabledUncheckedBorder) {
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

    /**
     * enabled and active gives the checked color, enabled alone the unchecked one, active alone
     * the disabled-checked one, and neither the disabled-unchecked one.
     */
    public final int thumb(boolean enabled, boolean active) {
        if (enabled && active) {
            return this.checkedThumb;
        }
        if (enabled) {
            return this.uncheckedThumb;
        }
        if (active) {
            return this.disabledCheckedThumb;
        }
        return this.disabledUncheckedThumb;
    }

    /**
     * Uses the same four-way choice as thumb, applied to the track colors.
     */
    public final int track(boolean enabled, boolean active) {
        if (enabled && active) {
            return this.checkedTrack;
        }
        if (enabled) {
            return this.uncheckedTrack;
        }
        if (active) {
            return this.disabledCheckedTrack;
        }
        return this.disabledUncheckedTrack;
    }
}
