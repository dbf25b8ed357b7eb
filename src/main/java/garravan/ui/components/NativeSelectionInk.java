/*
 * Mutable holder of int color-named values, long range values and an initialized flag; it has no
 * behavior.
 */
package garravan.ui.components;

public final class NativeSelectionInk {
    public int fill;
    public int surface;
    public int preferred;
    public int indication;
    public int rippleColor;
    public int pillInk;
    public long pillRange;
    public int trackInk;
    public long trackRange;
    public boolean initialized;
}
