/*
 * Marks one started elevation interaction so it can later be ended by identity.
 */
package garravan.ui.interaction.view;

public final class ButtonElevationToken {
    public final ButtonElevationInteraction kind;

    public ButtonElevationToken(ButtonElevationInteraction kind) {
        this.kind = kind;
    }
}
