/*
 * Glyph choices for a tile icon: loop or forward.
 */
package garravan.ui.components;

public enum NativeTileIconGlyph {
    LOOP,
    FORWARD
}
