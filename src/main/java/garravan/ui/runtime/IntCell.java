/*
 * Holds a single int in a public field, read and written through MutableIntState.
 */
package garravan.ui.runtime;

public final class IntCell implements MutableIntState {
  public int intValue;

  @Override
  public int getIntValue() {
    return intValue;
  }

  @Override
  public void setIntValue(int value) {
    intValue = value;
  }
}
