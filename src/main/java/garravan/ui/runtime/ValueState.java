/*
 * Holds a single object value in a public field, read and written through MutableState. Made by
 * mutableStateOf.
 */
package garravan.ui.runtime;

public final class ValueState<T> implements MutableState<T> {
  public T value;

  public ValueState(T value) {
    this.value = value;
  }

  @Override
  public T getValue() {
    return value;
  }

  @Override
  public void setValue(T value) {
    this.value = value;
  }
}
