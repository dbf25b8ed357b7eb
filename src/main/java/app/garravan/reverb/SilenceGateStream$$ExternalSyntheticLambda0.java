/*
 * Runs one of two no-argument actions chosen by classId. The actions run against the held target,
 * with the target's type fixed by the case.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.ReverbRenameFieldView;

import kotlin.jvm.functions.Function0;

public final class SilenceGateStream$$ExternalSyntheticLambda0 implements Function0 {
    public final byte classId;
    public final Object target;

    public SilenceGateStream$$ExternalSyntheticLambda0(Object target,
            byte classId) {
        this.classId = classId;
        this.target = target;
    }

    @Override  // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (classId) {
            case 0:
                // SilenceGateStream's boundary scratch window uses this: a zeroed array the size
                // of its frame buffer.
                return new byte[((SilenceGateStream) target).buffer.length];
            default:
                ReverbRenameFieldView view = (ReverbRenameFieldView) target;
                // Any id other than 0 reads present from the host accessibility's sourceNode
                // result, given support and 0f.
                return view.getHost$app().getAccessibility().sourceNode(view.getSupport$app(), (float) 0).present;
        }
    }
}
