/*
 * Immutable entry tying a slot number and a revision string to a cached row of any type; nothing
 * is validated.
 */
package app.garravan.reverb.nativeui;

public final class QuickTileRowCache$Entry {
    public final int slot;
    public final String revision;
    public final Object row;

    public QuickTileRowCache$Entry(int slot, String revision, Object row) {
        this.slot = slot;
        this.revision = revision;
        this.row = row;
    }
}
