/*
 * Four roles a choice can take: CheckBox, Radio, Tab, Button.
 */
package garravan.ui.components;

public enum ChoiceRole {
    CheckBox,
    Radio,
    Tab,
    Button;

    ChoiceRole() {
    }
}
