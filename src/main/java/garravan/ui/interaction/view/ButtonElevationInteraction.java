/*
 * Lists the interactions that can affect a button's shadow elevation.
 */
package garravan.ui.interaction.view;

public enum ButtonElevationInteraction {
    PRESS,
    HOVER,
    FOCUS,
}
