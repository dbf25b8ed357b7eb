/*
 * Mutable holder for close and glyph anchors, progress values and flags, with no behavior of its
 * own.
 */
package app.garravan.reverb;

public final class LibraryTopBarCloseMotion {
    public boolean acceptedClose;
    public float closeAnchor;
    public float glyphAnchor;
    public float glyphProgress;
    public boolean initialized;
    public float lastCloseProgress;
    public boolean morphing;
}
