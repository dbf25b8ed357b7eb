/*
 * Runs one queued retention maintenance pass, only if the scheduler still owns it and every check
 * passes. After canContinue it checks ownership and canRun again, since either may change in
 * between. On any failed check it cancels the pass, and calls onCancelled only when cancelPass
 * reports the pass was still queued. A pass already cleared or replaced therefore gets no
 * callback. runPass receives the pass id.
 */
package app.garravan.reverb;

public final /* synthetic */ class RetentionMaintenanceSchedulerKt$$ExternalSyntheticLambda0 implements Runnable {
    public final /* synthetic */ RetentionMaintenanceSchedulerState f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ ReverbService$$ExternalSyntheticLambda8 f$2;
    public final /* synthetic */ ReverbService$onTimeout$2$2 f$3;
    public final /* synthetic */ ReverbService$onCreate$7 f$4;
    public final /* synthetic */ ReverbService$$ExternalSyntheticLambda8 f$5;

    public /* synthetic */ RetentionMaintenanceSchedulerKt$$ExternalSyntheticLambda0(RetentionMaintenanceSchedulerState schedulerState, long passId, ReverbService$$ExternalSyntheticLambda8 canRun, ReverbService$onTimeout$2$2 canContinue, ReverbService$onCreate$7 runPass, ReverbService$$ExternalSyntheticLambda8 onCancelled) {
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
        ReverbService$$ExternalSyntheticLambda8 canRun = this.f$2;
        boolean runnable = ((Boolean) canRun.invoke()).booleanValue();
        ReverbService$$ExternalSyntheticLambda8 onCancelled = this.f$5;
        if (!runnable) {
            if (schedulerState.cancelPass(passId)) {
                onCancelled.invoke();
                return;
            }
            return;
        }
        ReverbService$onTimeout$2$2 canContinue = this.f$3;
        // A false canContinue cancels the pass just as a false canRun does.
        if (!((Boolean) canContinue.invoke()).booleanValue()) {
            if (schedulerState.cancelPass(passId)) {
                onCancelled.invoke();
            }
        } else {
            // The pass may have been cleared or superseded while canRun and canContinue ran, so
            // ownership is checked again right before running.
            if (!schedulerState.ownsPass(passId)) {
                return;
            }
            if (!((Boolean) canRun.invoke()).booleanValue()) {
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
