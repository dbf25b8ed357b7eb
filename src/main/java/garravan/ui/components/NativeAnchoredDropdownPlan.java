/*
 * Validated input describing a dropdown to place: item count, selected index and free pixels above
 * and below its anchor.
 */
package garravan.ui.components;

/** Inputs for placing an anchored dropdown. */
public final class NativeAnchoredDropdownPlan {
    public final int count;
    public final int selected;
    public final int spaceAbove;
    public final int spaceBelow;

    public NativeAnchoredDropdownPlan(int count, int selected, int spaceAbove, int spaceBelow) {
        this.count = count;
        this.selected = selected;
        this.spaceAbove = spaceAbove;
        this.spaceBelow = spaceBelow;
        // Requires at least one item and a selected index in [0, count); for example count 3 with
        // selected 3 throws IllegalArgumentException.
        if (count <= 0 || selected < 0 || selected >= count) throw new IllegalArgumentException("Failed requirement.");
        // Negative space on either side is rejected, while zero is allowed.
        if (spaceAbove < 0 || spaceBelow < 0) throw new IllegalArgumentException("Failed requirement.");
    }
}
