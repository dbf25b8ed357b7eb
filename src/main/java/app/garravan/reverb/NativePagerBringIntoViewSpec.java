/*
 * Rounds bring-into-view scrolls of the onboarding pager to page boundaries: the default spec's
 * distance is stepped out in whole pages from the current page's leading edge, and when the target
 * is not past the container edge a partly scrolled page snaps to a boundary instead.
 */
package app.garravan.reverb;

import kotlin.ranges.RangesKt;

import garravan.ui.foundation.gestures.BringIntoViewSpec;

public final class NativePagerBringIntoViewSpec implements BringIntoViewSpec {
    public final NativeOnboardingPager pager;
    public final BringIntoViewSpec default_;

    public NativePagerBringIntoViewSpec(NativeOnboardingPager pager, BringIntoViewSpec default_) {
        pager.getClass();
        this.pager = pager;
        this.default_ = default_;
    }

    @Override
    public final float calculateScrollDistance(float offset, float size, float containerSize) {
        float defaultDistance = this.default_.calculateScrollDistance(offset, size, containerSize);
        NativeOnboardingPager pager = this.pager;
        int pageWidthPx = pager.pageWidthPx;
        int pageOffset = (int) (pager.layoutAbsoluteOffsetPx - ((long) pager.firstVisiblePage * pageWidthPx));
        boolean rtl = pager.rtl;
        boolean lastScrolledForward = pager.lastScrolledForward;
        if (pageWidthPx == 0) {
            return 0.0f;
        }
        // In RTL the leading edge is the page's far side, so an offset of 200 on a 1000 px page
        // counts as 800.
        int leadingOffset = rtl ? (-pageOffset) + pageWidthPx : pageOffset;
        float end = offset + size;
        boolean beyondEdge = offset > 0.0f ? end > containerSize : end <= 1.0f;
        if (Math.abs(defaultDistance) != 0.0f && beyondEdge) {
            // Step whole pages until the default distance is covered.
            float distance = -(float) leadingOffset;
            // Example: page 1000, leading offset 200, default 1500 steps -200, 800, 1800 and
            // returns 1800.
            while (defaultDistance > 0.0f && distance < defaultDistance) {
                distance += pageWidthPx;
            }
            while (defaultDistance < 0.0f && distance > defaultDistance) {
                distance -= pageWidthPx;
            }
            return distance;
        }
        if (Math.abs((float) pageOffset) < 1.0E-6f) {
            return 0.0f;
        }
        float snapped = -(float) leadingOffset;
        // Adds one page when lastScrolledForward is true in LTR or false in RTL, else snaps back
        // to the leading edge; the sum is clamped to one container size.
        if (!(rtl ? !lastScrolledForward : lastScrolledForward)) {
            pageWidthPx = 0;
        }
        return RangesKt.coerceIn(snapped + pageWidthPx, -containerSize, containerSize);
    }
}
