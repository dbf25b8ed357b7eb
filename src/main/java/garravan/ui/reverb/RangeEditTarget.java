/*
 * Two-value enum that says whether a range's start or its end is meant.
 */
package garravan.ui.reverb;

public enum RangeEditTarget {
    START,
    END;

    RangeEditTarget() {}
}
