/*
 * Zero-argument function bound to a RangeExportEditorState and a RangeEditTarget whose result
 * depends on classId, so one class serves three queries.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.RangeEditTarget;

public final class RangeEndpointFunction implements Function0 {
    public final byte classId;
    public final RangeExportEditorState state;
    public final RangeEditTarget target;

    public RangeEndpointFunction(RangeExportEditorState state, RangeEditTarget target, byte classId) {
        this.classId = classId;
        this.state = state;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        // classId selects which endpoint query this instance answers.
        switch (this.classId) {
            case 0:
                // The limits come from durationSeconds as it is when invoke runs, not when the
                // function was built.
                return RecordingTrimKt.rangeEndpointLimits(this.state.getDurationSeconds(), this.target);
            case 1:
                return this.state.targetValue(this.target);
            default:
                // Every classId other than 0 and 1 lands here and returns a boxed Boolean.
                return Boolean.valueOf(this.state.getLastTarget() == this.target);
        }
    }
}
