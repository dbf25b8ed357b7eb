/*
 * Holds the pointer-down position of a pager gesture in progress, or null between gestures.
 */
package app.garravan.reverb;

import garravan.ui.geometry.Offset;

public final class NativePagerDirectionObserver {
    public Offset downPosition;
    public final NativeOnboardingPager pager;

    public NativePagerDirectionObserver(NativeOnboardingPager pager) {
        pager.getClass();
        this.pager = pager;
    }
}
