/*
 * Wraps a default BringIntoViewSpec so the pager's scrolling lands on page boundaries. It first
 * asks the default for a distance, then works out how far the pager sits into its first visible
 * page. It uses the pager's width, offset, visible page, direction and last scroll direction. If
 * the default wants to scroll and the item lies outside the container, it returns the nearest page
 * boundary at or past that distance. Otherwise a pager resting mid-page is moved to a page edge.
 */
package garravan.ui.reverb.onboarding;

import kotlin.ranges.RangesKt;

import garravan.ui.foundation.gestures.BringIntoViewSpec;

/** Snaps bring-into-view scrolling of the onboarding pager to page boundaries. */
public final class NativePagerBringIntoViewSpec implements BringIntoViewSpec {
    public final BringIntoViewSpec default_;
    public final NativeOnboardingPager pager;

    public NativePagerBringIntoViewSpec(NativeOnboardingPager pager, BringIntoViewSpec default_) {
        pager.getClass();
        this.pager = pager;
        this.default_ = default_;
    }

    @Override
    public final float calculateScrollDistance(float offset, float size, float containerSize) {
        float calculateScrollDistance = this.default_.calculateScrollDistance(offset, size, containerSize);
        NativeOnboardingPager pager = this.pager;
        int pageWidthPx = pager.getPageWidthPx();
        // Offset within the first visible page: absolute 1050, page 2, width 500 gives 50.
        int pageOffsetPx = (int) (pager.getLayoutAbsoluteOffsetPx() - (long) pager.getFirstVisiblePage() * pageWidthPx);
        boolean rtl = pager.getRtl();
        boolean lastScrolledForward = pager.getLastScrolledForward();
        // A zero page width always yields 0, which also keeps the stepping loops below from
        // running forever.
        if (pageWidthPx != 0) {
            // In RTL the offset is counted from the other edge, so 50 becomes 450 with width 500.
            int offsetInPage = rtl ? -pageOffsetPx + pageWidthPx : pageOffsetPx;
            boolean towardNextPage = rtl ? !lastScrolledForward : lastScrolledForward;
            float end = offset + size;
            // With a positive offset the item is outside when its end passes the container;
            // otherwise only when its end is at or before 1px.
            boolean outsideContainer = offset > 0.0f ? end > containerSize : end <= 1.0f;
            if (!(Math.abs(calculateScrollDistance) == 0.0f) && outsideContainer) {
                float distance = -(float) offsetInPage;
                // Steps whole pages from the page start until reaching the default distance:
                // offsetInPage 50, default 700, width 500 gives -50, 450, 950, so 950.
                while (calculateScrollDistance > 0.0f && distance < calculateScrollDistance) {
                    distance = pageWidthPx + distance;
                }
                while (calculateScrollDistance < 0.0f && distance > calculateScrollDistance) {
                    distance -= pageWidthPx;
                }
                return distance;
            }
            if (!(Math.abs((float) pageOffsetPx) < 1.0E-6f)) {
                float target = -(float) offsetInPage;
                // Mid-page with nothing to reveal, it settles back to the page start or on to the
                // next page: offsetInPage 50 moving forward gives -50 + 500 = 450, clamped to
                // ±containerSize.
                if (towardNextPage) {
                    target += pageWidthPx;
                }
                return RangesKt.coerceIn(target, -containerSize, containerSize);
            }
        }
        return 0.0f;
    }
}
