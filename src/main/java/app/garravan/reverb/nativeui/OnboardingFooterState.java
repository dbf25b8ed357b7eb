/*
 * Immutable value holding the current page, the footer's page and two flags. Both indexes are
 * checked in the constructor, and equality covers all four fields.
 */
package app.garravan.reverb.nativeui;


import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;


public final class OnboardingFooterState {
    public final boolean finishing;
    public final int footerPage;
    public final int page;
    public final boolean ready;

    public OnboardingFooterState(int page, int footerPage, boolean ready, boolean finishing) {
        this.page = page;
        this.footerPage = footerPage;
        this.ready = ready;
        this.finishing = finishing;
        boolean valid = false;
        // Both indexes must fall in 0..2. For example, page=2 with footerPage=0 passes, while
        // page=3 or footerPage=-1 fails.
        if (page >= 0 && page < 3) {
            if (footerPage >= 0 && footerPage < 3) {
                valid = true;
            }
        }
        if (!valid) {
            // For invalid indexes construction never completes normally, because the throw on the
            // next line follows even if this call returns.
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OnboardingFooterState)) {
            return false;
        }
        OnboardingFooterState onboardingFooterState = (OnboardingFooterState) other;
        // Two states are equal only when all four fields match. Two states that differ only in
        // finishing are not equal.
        return this.page == onboardingFooterState.page && this.footerPage == onboardingFooterState.footerPage && this.ready == onboardingFooterState.ready && this.finishing == onboardingFooterState.finishing;
    }

    public final int hashCode() {
        // Starts from page times 31 and mixes in footerPage, then ready, then finishing, matching
        // the fields used by equals.
        int mixBooleanHash = FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(this.footerPage, Integer.hashCode(this.page) * 31, 31), 31, this.ready);
        return Boolean.hashCode(this.finishing) + mixBooleanHash;
    }

    public final String toString() {
        return "OnboardingFooterState(page=" + this.page + ", footerPage=" + this.footerPage + ", ready=" + this.ready + ", finishing=" + this.finishing + ")";
    }
}
