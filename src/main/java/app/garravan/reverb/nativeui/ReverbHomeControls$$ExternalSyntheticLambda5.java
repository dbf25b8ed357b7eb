/*
 * Single no-argument callback class whose action is chosen by classId, with the target cast to the
 * view type that case expects. Case 0 calls openLibrary on the ReverbHomeControls target's current
 * actions, skipping it while they are null, and returns Unit. Any other id returns true only when
 * the CaptureSaveStatusView target is not closed and its motion is running.
 */
package app.garravan.reverb.nativeui;

import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import garravan.ui.reverb.home.ReverbHomeActions;

public final class ReverbHomeControls$$ExternalSyntheticLambda5 implements Function0 {
    public final byte classId;
    public final ViewGroup target;

    public ReverbHomeControls$$ExternalSyntheticLambda5(ViewGroup target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                ReverbHomeActions reverbHomeActions = ((ReverbHomeControls) this.target).currentActions;
                if (reverbHomeActions != null) {
                    reverbHomeActions.openLibrary.invoke();
                }
                return Unit.INSTANCE;
            default:
                // A target of any other type throws ClassCastException here, so id and target must
                // be paired when the object is built.
                CaptureSaveStatusView captureSaveStatusView = (CaptureSaveStatusView) this.target;
                return Boolean.valueOf(!captureSaveStatusView.getClosed() && captureSaveStatusView.getMotion$app().getRunning());
        }
    }
}
