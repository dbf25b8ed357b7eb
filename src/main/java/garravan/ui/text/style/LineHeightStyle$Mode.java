/*
 * Line height modes; LineHeightStyle's constructor always selects Fixed.
 */
package garravan.ui.text.style;

public enum LineHeightStyle$Mode {
    Fixed,
    Minimum,
    Tight;

    private LineHeightStyle$Mode() {
    }
}
