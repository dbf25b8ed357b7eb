/*
 * Adapts one of two receivers to a single-argument callback and picks the behaviour from classId.
 * With classId 0, a true Boolean argument pauses the range editor's preview. Any other id forwards
 * the Float argument to a spring binding's fine-adjust callback. Both branches return Unit.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.SpringFineSeekBinding;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NativeRangeTimelineInput$$ExternalSyntheticLambda0 implements Function1 {
    // 0: pause the preview of a NativeRangeTimelineInput; otherwise: fine-adjust a SpringFineSeekBinding.
    public final byte classId;
    /**
     * invoke casts this to NativeRangeTimelineInput or SpringFineSeekBinding according to classId,
     * so pairing the wrong receiver with an id throws ClassCastException.
     */
    public final Object receiver;

    public NativeRangeTimelineInput$$ExternalSyntheticLambda0(Object receiver, byte classId) {
        this.classId = classId;
        this.receiver = receiver;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.classId) {
            case 0:
                NativeRangeTimelineInput input = (NativeRangeTimelineInput) this.receiver;
                // A false argument does nothing but still returns Unit; a null argument fails on
                // unboxing.
                if ((Boolean) obj) {
                    input.state.pausePreview();
                }
                return Unit.INSTANCE;
            default:
                SpringFineSeekBinding binding = (SpringFineSeekBinding) this.receiver;
                // The Float argument is passed on unchanged, with a fixed step of 0.04 as the
                // second argument.
                binding.getOnFineAdjust().invoke((Float) obj, 0.04F);
                return Unit.INSTANCE;
        }
    }
}
