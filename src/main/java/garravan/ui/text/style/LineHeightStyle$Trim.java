/*
 * Trim choices: none, the first line's top, the last line's bottom, or both.
 */
package garravan.ui.text.style;

public enum LineHeightStyle$Trim {
    None,
    FirstLineTop,
    LastLineBottom,
    Both;

    private LineHeightStyle$Trim() {
    }
}
