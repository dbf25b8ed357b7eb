/*
 * Completion step for a policy query on a BootCaptureConfirmation. Only an active confirmation
 * reacts. When not unsilenced, it clears unsilencedBeforeReadAtNanos. When unsilenced with no
 * readStartedAtNanos, it records nowNanos there. When unsilenced with a read start, it invokes f$4
 * instead of touching the field.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class BootCaptureConfirmation$$ExternalSyntheticLambda1 implements Function0 {
    public final BootCaptureConfirmation f$0;
    public final boolean f$1;
    public final Long f$2;
    public final long f$3;
    public final ReverbService$$ExternalSyntheticLambda70 f$4;

    public BootCaptureConfirmation$$ExternalSyntheticLambda1(BootCaptureConfirmation bootCaptureConfirmation, boolean unsilenced, Long readStartedAtNanos, long nowNanos, ReverbService$$ExternalSyntheticLambda70 reverbService$$ExternalSyntheticLambda70) {
        this.f$0 = bootCaptureConfirmation;
        this.f$1 = unsilenced;
        this.f$2 = readStartedAtNanos;
        this.f$3 = nowNanos;
        this.f$4 = reverbService$$ExternalSyntheticLambda70;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        BootCaptureConfirmation bootCaptureConfirmation = this.f$0;
        // Cleared before the active check, so a closed confirmation never stays marked as
        // querying.
        bootCaptureConfirmation.policyQueryInFlight = false;
        if (bootCaptureConfirmation.getActive()) {
            boolean unsilenced = this.f$1;
            if (!unsilenced) {
                bootCaptureConfirmation.unsilencedBeforeReadAtNanos = null;
            } else if (this.f$2 == null) {
                bootCaptureConfirmation.unsilencedBeforeReadAtNanos = Long.valueOf(this.f$3);
            } else {
                this.f$4.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
