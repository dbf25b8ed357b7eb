/*
 * Value object for the spacing and size values of an onboarding footer, as named in toString.
 * Every value is a constant, so all instances are equal and share one hash.
 */
package garravan.ui.components;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class NativeOnboardingFooterRecipe {
    public static final NativeOnboardingFooterRecipe Default;

    static {
        Default = new NativeOnboardingFooterRecipe();
        // The nine values appear in the same order as in toString; the loop below throws
        // IllegalArgumentException during class initialization if any value is NaN, infinite or
        // negative.
        float[] dimensions = new float[]{16.0f, 8.0f, 14.0f, 10.0f, 48.0f, 18.0f, 6.0f, 6.0f, 8.0f};
        for (int i = 0; i < 9; i++) {
            float value = dimensions[i];
            if (Math.abs(value) <= Float.MAX_VALUE) {
                if (value >= 0.0f) {
                    continue;
                }
            }
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    public final boolean equals(Object other) {
        // Every comparison is between constants, so any two instances of this class are equal.
        return this == other || ((other instanceof NativeOnboardingFooterRecipe) && Float.compare(16.0f, 16.0f) == 0 && Float.compare(8.0f, 8.0f) == 0 && Float.compare(14.0f, 14.0f) == 0 && Float.compare(10.0f, 10.0f) == 0 && Float.compare(48.0f, 48.0f) == 0 && Float.compare(18.0f, 18.0f) == 0 && Float.compare(6.0f, 6.0f) == 0 && Float.compare(6.0f, 6.0f) == 0 && Float.compare(8.0f, 8.0f) == 0);
    }

    public final int hashCode() {
        // The hash depends only on constants, so it is the same for every instance, which agrees
        // with equals.
        return Float.hashCode(8.0f) + FileProvider$$ExternalSyntheticOutline0.m(6.0f, FileProvider$$ExternalSyntheticOutline0.m(6.0f, FileProvider$$ExternalSyntheticOutline0.m(18.0f, FileProvider$$ExternalSyntheticOutline0.m(48.0f, FileProvider$$ExternalSyntheticOutline0.m(10.0f, FileProvider$$ExternalSyntheticOutline0.m(14.0f, FileProvider$$ExternalSyntheticOutline0.m(8.0f, Float.hashCode(16.0f) * 31, 31), 31), 31), 31), 31), 31), 31);
    }

    public final String toString() {
        return "NativeOnboardingFooterRecipe(indicatorTopGapDp=16.0, indicatorRowHeightDp=8.0, actionsTopGapDp=14.0, actionGapDp=10.0, minimumPageSpaceDp=48.0, selectedWidthDp=18.0, unselectedWidthDp=6.0, indicatorHeightDp=6.0, indicatorGapDp=8.0)";
    }
}
