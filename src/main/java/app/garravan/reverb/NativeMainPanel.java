/*
 * Names the two panels, SETTINGS and LIBRARY, that NativeMainNavigationState.dragTarget can hold.
 */
package app.garravan.reverb;

public enum NativeMainPanel {
    SETTINGS,
    LIBRARY
}
