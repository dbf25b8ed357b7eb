/*
 * Mutable holder of six public fields; it has no behaviour or validation of its own.
 */
package app.garravan.reverb.nativeui;

public final class LibraryExpansionReveal {
    public String requestedId;
    public int viewport;
    public int height;
    public String target;
    public int width;
    public boolean info;
}
