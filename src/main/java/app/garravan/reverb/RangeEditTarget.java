/*
 * Selects which endpoint of a range an edit applies to.
 */
package app.garravan.reverb;

public enum RangeEditTarget {
    START,
    END
}
