/*
 * Text direction with exactly two values, Ltr and Rtl.
 */
package garravan.ui.text.style;

public enum ResolvedTextDirection {
    Ltr,
    Rtl;

    private ResolvedTextDirection() {
    }
}
