/*
 * Roles a merged native row can report: button, switch, tab or radio button.
 */
package garravan.ui.text.view;

public enum NativeMergedRowRole {
    BUTTON,
    SWITCH,
    TAB,
    RADIO_BUTTON;

    private NativeMergedRowRole() {
    }
}
