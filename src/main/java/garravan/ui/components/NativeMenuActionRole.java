/*
 * Three roles a native menu action can take, from plain to destructive.
 */
package garravan.ui.components;

public enum NativeMenuActionRole {
    NORMAL,
    MUTED_ICON,
    DESTRUCTIVE
}
