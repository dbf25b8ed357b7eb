/*
 * Three constants naming the playhead and the two trim edges.
 */
package garravan.ui.reverb;

public enum InlineFineSeekTarget {
    PLAYHEAD,
    TRIM_START,
    TRIM_END;
}
