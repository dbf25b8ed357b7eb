/*
 * Names the two line-height alignment choices, PROPORTIONAL and CENTER.
 */
package app.garravan.reverb.nativeui;

public enum ReverbLineHeightAlignment {
    PROPORTIONAL,
    CENTER
}
