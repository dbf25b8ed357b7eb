/*
 * Defers one feedback step: when run, it calls check at that moment and passes the answer, the
 * stored result and the finish callback to feedback.complete. Because check runs inside run, its
 * answer reflects state when the runnable executes, not when it was built.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CaptureCommandFeedbackRunnable implements Runnable {
    private final Function0<Boolean> check;
    private final CaptureCommandFeedback feedback;
    private final Function1<ReverbService.UiCaptureCommandResult, Unit> finish;
    private final ReverbService.UiCaptureCommandResult result;

    public CaptureCommandFeedbackRunnable(CaptureCommandFeedback feedback, ReverbService.UiCaptureCommandResult result, Function0<Boolean> check, Function1<ReverbService.UiCaptureCommandResult, Unit> finish) {
        this.feedback = feedback;
        this.result = result;
        this.check = check;
        this.finish = finish;
    }

    @Override
    public final void run() {
        feedback.complete(result, check.invoke().booleanValue(), finish);
    }
}
