/*
 * Roles that separate content, muted, accent and on-accent text.
 */
package garravan.ui.components;

public enum NativeTextRole {
    CONTENT,
    MUTED,
    ACCENT,
    ON_ACCENT
}
