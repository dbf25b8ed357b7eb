/*
 * Same bridge for int cells; getValue narrows its return type to Integer, and generic writes
 * truncate through intValue(), so 3.7 becomes 3.
 */
package garravan.ui.runtime;

public interface MutableIntState extends MutableState, State {
  int getIntValue();
  void setIntValue(int value);

  default void setValue(int value) {
    setIntValue(value);
  }

  @Override
  default Integer getValue() {
    return Integer.valueOf(getIntValue());
  }

  @Override
  default void setValue(Object value) {
    setValue(((Number) value).intValue());
  }
}
