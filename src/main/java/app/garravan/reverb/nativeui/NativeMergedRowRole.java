/*
 * Enumerates four merged-row roles: button, switch, tab and radio button.
 */
package app.garravan.reverb.nativeui;

public enum NativeMergedRowRole {
    BUTTON,
    SWITCH,
    TAB,
    RADIO_BUTTON
}
