/*
 * Runs one queued retention maintenance pass, only if the scheduler still owns it and every check
 * passes. After canContinue it checks ownership and canRun again, since either may change in
 * between. On any failed check it cancels the pass, and calls onCancelled only when cancelPass
 * reports the pass was still queued. A pass already cleared or replaced therefore gets no
 * callback. runPass receives the pass id.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final /* synthetic */ class RetentionMaintenanceSchedulerKt$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ RetentionMaintenanceSchedulerState f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ Function0<Boolean> f$2;
    public final /* synthetic */ Function0<Boolean> f$3;
    public final /* synthetic */ Function1<Long, Unit> f$4;
    public final /* synthetic */ Function0<Unit> f$5;

    public /* synthetic */ RetentionMaintenanceSchedulerKt$$ExternalSyntheticLambda0(RetentionMaintenanceSchedulerState schedulerState, long passId, Function0<Boolean> canRun, Function0<Boolean> canContinue, Function1<Long, Unit> runPass, Function0<Unit> onCancelled) {
        this.f$0 = schedulerState;
        this.f$1 = passId;
        this.f$2 = canRun;
        this.f$3 = canContinue;
        this.f$4 = runPass;
        this.f$5 = onCancelled;
    }

    @Override // java.lang.Runnable
    public final void run() {
        RetentionMaintenanceSchedulerState schedulerState = this.f$0;
        long passId = this.f$1;
        // A pass cleared, replaced or made inactive since scheduling returns quietly, without
        // cancelling anything.
        if (!schedulerState.ownsPass(passId)) {
            return;
        }
        Function0<Boolean> canRun = this.f$2;
        boolean runnable = canRun.invoke().booleanValue();
        Function0<Unit> onCancelled = this.f$5;
        if (!runnable) {
            if (schedulerState.cancelPass(passId)) {
                onCancelled.invoke();
                return;
            }
            return;
        }
        Function0<Boolean> canContinue = this.f$3;
        // A false canContinue cancels the pass just as a false canRun does.
        if (!canContinue.invoke().booleanValue()) {
            if (schedulerState.cancelPass(passId)) {
                onCancelled.invoke();
            }
        } else {
            // The pass may have been cleared or superseded while canRun and canContinue ran, so
            // ownership is checked again right before running.
            if (!schedulerState.ownsPass(passId)) {
                return;
            }
            if (!canRun.invoke().booleanValue()) {
                if (schedulerState.cancelPass(passId)) {
                    onCancelled.invoke();
                    return;
                }
                return;
            }
            this.f$4.invoke(Long.valueOf(passId));
        }
    }
}
