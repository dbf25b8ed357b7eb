/*
 * Names two outline roles, ACCENT and OUTLINE, with ordinals in listed order.
 */
package garravan.ui.components;

public enum NativeChoiceOutlineRole { ACCENT, OUTLINE }
