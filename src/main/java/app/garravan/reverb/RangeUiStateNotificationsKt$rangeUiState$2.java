/*
 * Adapts a FloatCell to MutableFloatState so that every setter path funnels into setFloatValue,
 * which stores the float and then runs the range-changed listener; reads go straight to the cell.
 */
package app.garravan.reverb;

import garravan.ui.runtime.FloatCell;
import garravan.ui.runtime.MutableFloatState;

public final class RangeUiStateNotificationsKt$rangeUiState$2 implements MutableFloatState {
    public final FloatCell $state;
    public final NativeRangeExportOwner$$ExternalSyntheticLambda2 $changed;

    public RangeUiStateNotificationsKt$rangeUiState$2(FloatCell floatCell,
            NativeRangeExportOwner$$ExternalSyntheticLambda2 rangeChangedListener) {
        this.$state = floatCell;
        this.$changed = rangeChangedListener;
    }

    @Override
    // garravan.ui.runtime.MutableFloatState
    public final float getFloatValue() {
        return this.$state.floatValue;
    }

    @Override
    // garravan.ui.runtime.MutableFloatState
    public final void setFloatValue(float f) {
        this.$state.setFloatValue(f);
        this.$changed.invoke();
    }

    @Override
    public final Float getValue() {
        // Boxes the same float that getFloatValue returns.
        return this.$state.floatValue;
    }

    @Override
    public final void setValue(Object value) {
        // The generic setter accepts any Number and narrows it to float; a non-Number value throws
        // ClassCastException and a null value throws NullPointerException.
        setFloatValue(((Number) value).floatValue());
    }

    @Override
    public final void setValue(float value) {
        // Routing through setFloatValue keeps the listener call in one place.
        setFloatValue(value);
    }
}
