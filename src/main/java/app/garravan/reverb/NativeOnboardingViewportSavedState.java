/*
 * Snapshot of a three-page onboarding viewport: the current page, a fractional offset within it,
 * and one saved vertical position per page. The constructor rejects anything outside those bounds,
 * so every instance that exists is consistent.
 */
package app.garravan.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.List;

public final class NativeOnboardingViewportSavedState {
    public final float offsetFraction;
    public final int page;
    public final List verticalPositions;

    public NativeOnboardingViewportSavedState(float offsetFraction, int page, List verticalPositions) {
        this.page = page;
        this.offsetFraction = offsetFraction;
        this.verticalPositions = verticalPositions;
        // These checks run after the fields are assigned but before the object is returned. For
        // example, page 3 or -1, offsetFraction 0.6, a NaN offset (both comparisons are false) or
        // a list of two positions each throw IllegalArgumentException.
        if (page < 0 || page >= 3 || !(-0.5f <= offsetFraction && offsetFraction <= 0.5f) || verticalPositions.size() != 3) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeOnboardingViewportSavedState)) {
            return false;
        }
        NativeOnboardingViewportSavedState nativeOnboardingViewportSavedState = (NativeOnboardingViewportSavedState) obj;
        // Float.compare keeps equals consistent with hashing and treats 0.0f and -0.0f as
        // different.
        return this.page == nativeOnboardingViewportSavedState.page && Float.compare(this.offsetFraction, nativeOnboardingViewportSavedState.offsetFraction) == 0 && this.verticalPositions.equals(nativeOnboardingViewportSavedState.verticalPositions);
    }

    public final int hashCode() {
        return this.verticalPositions.hashCode() + FileProvider$$ExternalSyntheticOutline0.m(this.offsetFraction, Integer.hashCode(this.page) * 31, 31);
    }

    public final String toString() {
        return "NativeOnboardingViewportSavedState(page=" + this.page + ", offsetFraction=" + this.offsetFraction + ", verticalPositions=" + this.verticalPositions + ')';
    }
}
