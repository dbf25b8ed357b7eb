/*
 * Overflow handling choices: clip, show the overflow, or one of three ellipsis placements.
 */
package garravan.ui.text.style;

public enum TextOverflow {
    Clip,
    Ellipsis,
    Visible,
    StartEllipsis,
    MiddleEllipsis;

    private TextOverflow() {
    }
}
