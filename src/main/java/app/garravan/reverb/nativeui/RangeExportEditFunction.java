/*
 * Routes two kinds of range-export edits to a RangeExportEditorState, picked by kind. One kind
 * passes a gesture pair to inputGesture. The other applies a requested duration from the
 * selection-duration wheel. It clamps that value to a wheel limit and runs
 * RangeDurationApplyFunction between beginSelectionDurationEdit and a reset of the interaction. It
 * returns whether that apply finished.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.RangeDurationWheelInteraction;
import app.garravan.reverb.RangeExportEditorState;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;


public final class RangeExportEditFunction implements Function2 {
    /**
     * 0 forwards the arguments as a Function0 and a Function1 to inputGesture; any other value
     * reads both arguments as Double seconds for the wheel path.
     */
    public final byte kind;
    public final RangeExportEditorState state;

    public RangeExportEditFunction(RangeExportEditorState rangeExportEditorState, byte kind) {
        this.kind = kind;
        this.state = rangeExportEditorState;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        byte kind = this.kind;
        RangeExportEditorState rangeExportEditorState = this.state;
        switch (kind) {
            case 0:
                Function0 function0 = (Function0) obj;
                Function1 function1 = (Function1) obj2;
                // getClass() throws NullPointerException on a null argument, so neither null
                // function reaches inputGesture.
                function0.getClass();
                function1.getClass();
                return rangeExportEditorState.inputGesture(function0, function1);
            default:
                double requestedSeconds = ((Double) obj).doubleValue();
                double wheelSeconds = ((Double) obj2).doubleValue();
                // The limit comes from the wheel value, not from the requested value, and
                // RangeDurationApplyFunction works it out again from the same wheel value.
                double selectionDurationWheelLimitExactSeconds = rangeExportEditorState.selectionDurationWheelLimitExactSeconds(wheelSeconds);
                RangeDurationApplyFunction rangeDurationApplyFunction = new RangeDurationApplyFunction(rangeExportEditorState, wheelSeconds);
                boolean applied = false;
                // The abs checks turn away NaN and infinities, and a limit of 0 or less is also
                // turned away; in those cases nothing is applied and false is returned.
                if (Math.abs(requestedSeconds) <= Double.MAX_VALUE && Math.abs(selectionDurationWheelLimitExactSeconds) <= Double.MAX_VALUE && selectionDurationWheelLimitExactSeconds > 0.0) {
                    // The lower bound is 0.05 s unless the limit is smaller: a limit of 30 turns
                    // 45 into 30 and 0.01 into 0.05, while a limit of 0.02 gives 0.02.
                    float seconds = (float) RangesKt.coerceIn(requestedSeconds, Math.min(0.05d, selectionDurationWheelLimitExactSeconds), selectionDurationWheelLimitExactSeconds);
                    // This must come before the apply call, which writes nothing unless the
                    // interaction has a target and commitAllowed is set.
                    rangeExportEditorState.beginSelectionDurationEdit();
                    try {
                        rangeDurationApplyFunction.invoke(Float.valueOf(seconds));
                        applied = true;
                    } finally {
                        // Always end the wheel edit, keeping the interaction's generation
                        rangeExportEditorState.setSelectionDurationInteraction(new RangeDurationWheelInteraction(3, rangeExportEditorState.getSelectionDurationInteraction().generation));
                    }
                }
                return Boolean.valueOf(applied);
        }
    }
}
