/*
 * Declares four constants whose ordinals run from 0 to 3 in listed order.
 */
package garravan.ui.components;

/** Accessibility role for a choice cell. */
public enum NativeChoiceSemantics {
    RADIO,
    CHECKBOX,
    TAB,
    BUTTON,
}
