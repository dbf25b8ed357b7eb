/*
 * Converts pixel space above and below the anchor row into fractional row counts for a dropdown
 * viewport.
 */
package garravan.ui.components;

/** Dropdown viewport, with the room above and below the anchor row counted in rows. */
public final class NativeDropdownViewport {
    public final int top;
    public final int bottom;
    public final int anchorTop;
    public final int rowHeight;
    public final float rowsAbove;
    public final float rowsBelow;

    public NativeDropdownViewport(int top, int bottom, int anchorTop, int rowHeight) {
        this.top = top;
        this.bottom = bottom;
        this.anchorTop = anchorTop;
        this.rowHeight = rowHeight;
        // The sum is done in long so that a large anchorTop plus rowHeight cannot overflow and
        // slip past the bound check.
        if (!(rowHeight > 0 && top <= anchorTop && (long) anchorTop + (long) rowHeight <= (long) bottom)) throw new IllegalArgumentException("Failed requirement.");
        // For example, top 0, bottom 1000, anchor 400 and row 100 give 4 rows above and (600 -
        // 100) / 100 = 5 rows below, since the anchor row itself is excluded.
        rowsAbove = (float) (anchorTop - top) / (float) rowHeight;
        rowsBelow = (float) ((bottom - anchorTop) - rowHeight) / (float) rowHeight;
    }
}
