/*
 * Holds one long that can be read as a raw long through get_RTNFnO0 and as a boxed Long through
 * the generic State interfaces.
 */
package garravan.ui.runtime;

import garravan.ui.components.NativeMinimumTouchTarget;

public final class LongCell implements NativeMinimumTouchTarget, State, MutableState {
  public long longValue;

  public LongCell(long value) {
    longValue = value;
  }

  @Override
  public long get_RTNFnO0() {
    return longValue;
  }

  @Override
  public Object getValue() {
    return longValue;
  }

  @Override
  public void setValue(Object value) {
    longValue = ((Number) value).longValue();
  }

  public LongCell() {}
}
