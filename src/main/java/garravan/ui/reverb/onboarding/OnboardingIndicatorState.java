/*
 * State of the onboarding footer's page indicator, in the fields its users read: the host view in
 * mUpdateOpPool, the three per-page dot colors in mCallback, the running color transition in
 * mOpReorderer (none until the first bind), the current page in mExistingUpdateTypes and the dot
 * paint in mPostponedList.
 */
package garravan.ui.reverb.onboarding;

import android.graphics.Paint;

public final class OnboardingIndicatorState {
    public final Object mUpdateOpPool;
    public final Object mCallback = new int[3];
    public Object mOpReorderer;
    public int mExistingUpdateTypes;
    public final Object mPostponedList = new Paint(Paint.ANTI_ALIAS_FLAG);

    public OnboardingIndicatorState(OnboardingFooterView host) {
        this.mUpdateOpPool = host;
    }
}
