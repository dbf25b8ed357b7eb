/*
 * Immutable pair of footer callbacks, one for going back and one for continuing or finishing, with
 * value-based equality.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

public final class FooterActions {
    public final Function0 back;
    public final Function0 continueOrFinish;

    public FooterActions(final Function0 back, final Function0 continueOrFinish) {
        this.back = back;
        this.continueOrFinish = continueOrFinish;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof FooterActions)) {
            return false;
        }
        final FooterActions that = (FooterActions) other;
        // back and continueOrFinish are each compared with their own equals.
        return this.back.equals(that.back) && this.continueOrFinish.equals(that.continueOrFinish);
    }

    /**
     * Combines back then continueOrFinish with multiplier 31, matching the fields equals compares;
     * both callbacks must be non-null, since equals and hashCode call methods on them directly.
     */
    @Override
    public int hashCode() {
        int result = this.back.hashCode();
        result = result * 31 + this.continueOrFinish.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "FooterActions(back=" + this.back + ", continueOrFinish=" + this.continueOrFinish + ")";
    }
}
