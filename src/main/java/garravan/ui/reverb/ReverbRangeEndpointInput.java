/*
 * Immutable value describing one range endpoint control. It holds an int label, three callbacks of
 * one type named limits, position and selected, and callbacks for action availability, resumption,
 * gesture creation and editing. hashCode and toString also mix in two fixed string ids,
 * range_endpoint_earlier and range_endpoint_later, which are constants and so play no part in
 * equality.
 */
package garravan.ui.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import app.garravan.reverb.R;

import garravan.ui.common.UiInputGesture;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.ClosedFloatingPointRange;

public final class ReverbRangeEndpointInput {
    /**
     * Only the int value is compared, hashed and printed; no text is resolved from it here.
     */
    public final int label;
    public final Function0<ClosedFloatingPointRange<Float>> limits;
    public final Function0<Float> position;
    public final Function0<Boolean> selected;
    public final Function0<Boolean> actionAvailable;
    public final kotlin.jvm.functions.Function0<Boolean> resumed;
    public final Function1<Function0<Boolean>, UiInputGesture> createGesture;
    public final Function2<Double, UiInputGesture, Boolean> edit;

    public ReverbRangeEndpointInput(
            final int label,
            Function0<ClosedFloatingPointRange<Float>> limits,
            Function0<Float> position,
            Function0<Boolean> selected,
            Function0<Boolean> actionAvailable,
            kotlin.jvm.functions.Function0<Boolean> resumed,
            Function1<Function0<Boolean>, UiInputGesture> createGesture,
            Function2<Double, UiInputGesture, Boolean> edit
            ) {
        super();
        this.label = label;
        this.limits = limits;
        this.position = position;
        this.selected = selected;
        this.actionAvailable = actionAvailable;
        this.resumed = resumed;
        this.createGesture = createGesture;
        this.edit = edit;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this != other) {
            if (other instanceof ReverbRangeEndpointInput) {
                ReverbRangeEndpointInput input = (ReverbRangeEndpointInput)other;
                if (this.label == input.label && this.limits == input.limits && this.position == input.position && this.selected == input.selected && this.actionAvailable == input.actionAvailable && this.resumed == input.resumed && this.createGesture == input.createGesture && this.edit == input.edit) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        int hash = FileProvider$$ExternalSyntheticOutline0.m(R.string.range_endpoint_later,
                FileProvider$$ExternalSyntheticOutline0.m(R.string.range_endpoint_earlier, Integer.hashCode(this.label) * 31,
                31), 31);
        hash = (hash + this.limits.hashCode()) * 31;
        hash = (hash + this.position.hashCode()) * 31;
        hash = (hash + this.selected.hashCode()) * 31;
        hash = (hash + this.actionAvailable.hashCode()) * 31;
        hash = (hash + this.resumed.hashCode()) * 31;
        hash = (hash + this.createGesture.hashCode()) * 31;
        return this.edit.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return FileProvider$$ExternalSyntheticOutline0.m("ReverbRangeEndpointInput(label=", this.label, ", earlier=",
                R.string.range_endpoint_earlier, ", later=").append(R.string.range_endpoint_later).append(", limits=").append(this.limits).append(", position=").append(this.position).append(", selected=").append(this.selected).append(", actionAvailable=").append(this.actionAvailable).append(", resumed=").append(this.resumed).append(", createGesture=").append(this.createGesture).append(", edit=").append(this.edit).append(")").toString();
    }
}
