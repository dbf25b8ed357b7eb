/*
 * Two arrangement options for choices: EqualWidth or Wrap.
 */
package garravan.ui.components;

public enum ChoiceArrangement {
    EqualWidth,
    Wrap;

    ChoiceArrangement() {
    }
}
