/*
 * Adapts a float-backed cell to the Object-typed State contract: generic reads box through
 * getFloatBoxed, and generic writes narrow any Number to float and end in setFloatValue.
 */
package garravan.ui.runtime;

public interface MutableFloatState extends MutableState, State {
  float getFloatValue();
  void setFloatValue(float value);

  default void setValue(float value) {
    setFloatValue(value);
  }

  default Float getFloatBoxed() {
    return Float.valueOf(getFloatValue());
  }

  @Override
  default Object getValue() {
    return getFloatBoxed();
  }

  @Override
  default void setValue(Object value) {
    setValue(((Number) value).floatValue());
  }
}
