/*
 * Holds a single float in a public field, read and written through MutableFloatState.
 */
package garravan.ui.runtime;

public final class FloatCell implements MutableFloatState {
  public float floatValue;

  @Override
  public float getFloatValue() {
    return floatValue;
  }

  @Override
  public void setFloatValue(float value) {
    // Because == is used, writing -0.0f over 0.0f is skipped, while NaN is always stored again.
    if (floatValue == value) {
      return;
    }
    floatValue = value;
  }
}
