/*
 * Color tones a toolbar action can take, from muted through alert.
 */
package garravan.ui.components;

public enum NativeToolbarActionTone {
    MUTED,
    NEUTRAL,
    DESTRUCTIVE,
    ALERT
}
