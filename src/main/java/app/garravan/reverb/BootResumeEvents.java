/*
 * Immutable bundle of four boot-resume callbacks. equals compares each callback by reference, so
 * two bundles are equal only when they hold the very same callback instances. hashCode folds the
 * callbacks' own hashCode values with multiplier 31, and toString lists them.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class BootResumeEvents {
    public final Function1<Long, Unit> attempting;
    public final Function0<Unit> cancel;
    public final Function0<Unit> captureBindingAccepted;
    public final Function1<BootResumeFailure, Unit> ended;

    /**
     * Parameters run attempting, ended, cancel, captureBindingAccepted, which is not the field
     * declaration order. Swapping attempting with ended, or cancel with captureBindingAccepted,
     * still compiles, so the argument order matters.
     */
    public BootResumeEvents(Function1<Long, Unit> attempting, Function1<BootResumeFailure, Unit> ended, Function0<Unit> cancel, Function0<Unit> captureBindingAccepted) {
        this.attempting = attempting;
        this.ended = ended;
        this.cancel = cancel;
        this.captureBindingAccepted = captureBindingAccepted;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BootResumeEvents)) {
            return false;
        }
        BootResumeEvents bootResumeEvents = (BootResumeEvents) obj;
        if (this.attempting != bootResumeEvents.attempting || this.ended != bootResumeEvents.ended || this.cancel != bootResumeEvents.cancel || this.captureBindingAccepted != bootResumeEvents.captureBindingAccepted) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Evaluates to ((attempting * 31 + ended) * 31 + cancel) * 31 + captureBindingAccepted,
        // where each term is that callback's hashCode.
        return this.captureBindingAccepted.hashCode() + ((this.cancel.hashCode() + ((this.ended.hashCode() + (this.attempting.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "BootResumeEvents(attempting=" + this.attempting + ", ended=" + this.ended + ", cancel=" + this.cancel + ", captureBindingAccepted=" + this.captureBindingAccepted + ")";
    }
}
