/*
 * Eight slider keys: four arrows, Home, End, Page Up, Page Down.
 */
package garravan.ui.components;

public enum DiscreteSliderKey {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    HOME,
    END,
    PAGE_UP,
    PAGE_DOWN;

    DiscreteSliderKey() {
    }
}
