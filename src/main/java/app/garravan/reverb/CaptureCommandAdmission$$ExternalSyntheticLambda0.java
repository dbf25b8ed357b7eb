/*
 * Function0 that finishes one token on a CaptureCommandUiOwner and then runs onFinished.
 */
package app.garravan.reverb;

public final class CaptureCommandAdmission$$ExternalSyntheticLambda0 implements kotlin.jvm.functions.Function0 {
    public final byte variant;
    public final app.garravan.reverb.CaptureCommandUiOwner owner;
    public final Object token;
    public final kotlin.jvm.functions.Function0 onFinished;

    public CaptureCommandAdmission$$ExternalSyntheticLambda0(app.garravan.reverb.CaptureCommandUiOwner captureCommandUiOwner, Object obj, kotlin.jvm.functions.Function0 function0, byte b) {
        this.variant = b;
        this.owner = captureCommandUiOwner;
        this.token = obj;
        this.onFinished = function0;
    }

    @java.lang.Override
    public final Object invoke() {
        kotlin.Unit unit = kotlin.Unit.INSTANCE;
        kotlin.jvm.functions.Function0 function0 = this.onFinished;
        Object obj = this.token;
        app.garravan.reverb.CaptureCommandUiOwner captureCommandUiOwner = this.owner;
        switch (this.variant) {
            case 0:
                // finish returns true only when the token was still pending and was the last
                // entry. It removes the token, so for a given token only the first finishing call
                // can return true, and onFinished runs at most once.
                if (captureCommandUiOwner.finish(obj)) {
                    function0.invoke();
                }
                return unit;
            // Behaves exactly like variant 0; the byte only selects which case runs.
            default:
                if (captureCommandUiOwner.finish(obj)) {
                    function0.invoke();
                }
                return unit;
        }
    }
}
