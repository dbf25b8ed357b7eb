/*
 * Holds one boot-resume launch request: its id, creation time, a live permission check, the main
 * visibility revision it was made for, a timeout, and two callbacks. The constructor derives a
 * pending timeout from the timeout. current() re-checks permission and revision each time it is
 * called.
 */
package app.garravan.reverb;

public final class BootResumeLaunch {
    public final String id;
    public final long createdAtMillis;
    public final kotlin.jvm.functions.Function0<Boolean> allowed;
    public final long mainVisibilityRevision;
    public final long timeoutMillis;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> cancelSession;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> captureBindingAccepted;
    public final long pendingTimeoutMillis;

    public BootResumeLaunch(
        final String id,
        final long createdAtMillis,
        final kotlin.jvm.functions.Function0<Boolean> allowed,
        final long mainVisibilityRevision,
        final long timeoutMillis,
        final kotlin.jvm.functions.Function0<kotlin.Unit> cancelSession,
        final kotlin.jvm.functions.Function0<kotlin.Unit> captureBindingAccepted
    ) {
        this.id = id;
        this.createdAtMillis = createdAtMillis;
        this.allowed = allowed;
        this.mainVisibilityRevision = mainVisibilityRevision;
        this.timeoutMillis = timeoutMillis;
        this.cancelSession = cancelSession;
        this.captureBindingAccepted = captureBindingAccepted;
        // The pending wait never exceeds two seconds.
        pendingTimeoutMillis = Math.min(2_000L, timeoutMillis);
    }

    /** True while the launch is still allowed and the main visibility revision has not changed. */
    public final boolean current(final long requestedRevision) {
        // allowed is invoked again on every call, so a permission that was withdrawn after
        // construction makes the launch stale. The revision must match exactly; any newer revision
        // also fails.
        return allowed.invoke() && mainVisibilityRevision == requestedRevision;
    }

}
