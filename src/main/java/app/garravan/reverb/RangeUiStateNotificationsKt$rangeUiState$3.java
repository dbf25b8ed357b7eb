/*
 * Exposes an IntCell as a MutableIntState that reports every write. All setters lead to
 * setIntValue, which stores the value and then invokes $changed. Reads return the cell's current
 * value, boxed for getValue.
 */
package app.garravan.reverb;

import garravan.ui.runtime.IntCell;
import garravan.ui.runtime.MutableIntState;

public final class RangeUiStateNotificationsKt$rangeUiState$3 implements MutableIntState {
   public final IntCell $state;
   public final NativeRangeExportOwner$$ExternalSyntheticLambda2 $changed;

   public RangeUiStateNotificationsKt$rangeUiState$3(IntCell state, NativeRangeExportOwner$$ExternalSyntheticLambda2 changed) {
      this.$state = state;
      this.$changed = changed;
   }

   @Override
   public void setValue(Object value) {
      // Accepts any Number and narrows it with intValue, so 2.9 stores 2; a non-Number throws
      // ClassCastException.
      this.setValue(((Number)value).intValue());
   }

   @Override
   public void setValue(int value) {
      this.setIntValue(value);
   }

   @Override
   public int getIntValue() {
      return this.$state.intValue;
   }

   @Override
   public void setIntValue(int value) {
      // The value is stored before the callback runs, so the callback sees the new value. It runs
      // even when the value is unchanged.
      this.$state.intValue = value;
      this.$changed.invoke();
   }

   @Override
   public Integer getValue() {
      return this.$state.intValue;
   }
}
