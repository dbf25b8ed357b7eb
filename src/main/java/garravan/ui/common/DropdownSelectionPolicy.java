/*
 * Two selection policies, PROGRESSIVE and EXPLICIT, with no behavior attached here.
 */
package garravan.ui.common;

public enum DropdownSelectionPolicy {
    PROGRESSIVE,
    EXPLICIT
}
