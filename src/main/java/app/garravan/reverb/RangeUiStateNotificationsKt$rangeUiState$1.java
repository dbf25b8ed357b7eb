/*
 * Adapts a ValueState to MutableState so that each write through the wrapper stores the value and
 * then runs the range-changed listener, while reads go straight to the wrapped state.
 */
package app.garravan.reverb;

import garravan.ui.runtime.MutableState;
import garravan.ui.runtime.ValueState;

public final class RangeUiStateNotificationsKt$rangeUiState$1 implements MutableState {
    public final ValueState $state;
    public final NativeRangeExportOwner$$ExternalSyntheticLambda2 $changed;

    public RangeUiStateNotificationsKt$rangeUiState$1(ValueState valueState,
            NativeRangeExportOwner$$ExternalSyntheticLambda2 rangeChangedListener) {
        this.$state = valueState;
        this.$changed = rangeChangedListener;
    }

    @Override
    // garravan.ui.runtime.MutableState
    public final Object getValue() {
        return this.$state.value;
    }

    @Override
    public final void setValue(Object t) {
        this.$state.setValue(t);
        // The listener runs after the store, so it sees the new value; it runs even when the value
        // written equals the old one.
        this.$changed.invoke();
    }
}
