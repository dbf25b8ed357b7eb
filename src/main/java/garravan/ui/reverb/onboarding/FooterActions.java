/*
 * Value holder for the onboarding footer's back action and its continue-or-finish callback, with
 * equality, hashing and text built from both.
 */
package garravan.ui.reverb.onboarding;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Back and continue-or-finish actions of the onboarding footer. */
public final class FooterActions {
    public final Function0<Unit> back;
    public final Function0<Unit> continueOrFinish;

    public FooterActions(Function0<Unit> back, Function0<Unit> continueOrFinish) {
        this.back = back;
        this.continueOrFinish = continueOrFinish;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FooterActions)) {
            return false;
        }
        FooterActions that = (FooterActions) other;
        // back and continueOrFinish are each compared with their own equals.
        return this.back.equals(that.back) && this.continueOrFinish.equals(that.continueOrFinish);
    }

    public final int hashCode() {
        // Combined as back's hash times 31 plus continueOrFinish's hash, with neither field
        // checked for null.
        return this.back.hashCode() * 31 + this.continueOrFinish.hashCode();
    }

    public final String toString() {
        StringBuilder append = new StringBuilder("FooterActions(back=").append(this.back).append(", continueOrFinish=");
        append.append(this.continueOrFinish).append(')');
        return append.toString();
    }
}
