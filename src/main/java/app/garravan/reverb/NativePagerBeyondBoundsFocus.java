package app.garravan.reverb;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.geometry.Rect;

/**
 * Moves focus beyond the laid-out pages by laying out one extra page at a time through
 * withExtraPage and searching it.
 */
public final class NativePagerBeyondBoundsFocus {
    public final NativeOnboardingScreenView$beyondBoundsFocus$1 focused;
    public final DurableAtomicFileKt$$ExternalSyntheticLambda1 placed;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda13 existingPages;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda14 userScrollEnabled;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda15 pageOf;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda16 candidatesInPlacementOrder;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda17 rtl;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda18 pageBounds;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda19 focusBounds;
    public final NativeOnboardingScreenView$$ExternalSyntheticLambda20 withExtraPage;

    public NativePagerBeyondBoundsFocus(NativeOnboardingScreenView$beyondBoundsFocus$1 focused, DurableAtomicFileKt$$ExternalSyntheticLambda1 placed, NativeOnboardingScreenView$$ExternalSyntheticLambda13 existingPages, NativeOnboardingScreenView$$ExternalSyntheticLambda14 userScrollEnabled, NativeOnboardingScreenView$$ExternalSyntheticLambda15 pageOf, NativeOnboardingScreenView$$ExternalSyntheticLambda16 candidatesInPlacementOrder, NativeOnboardingScreenView$$ExternalSyntheticLambda17 rtl, NativeOnboardingScreenView$$ExternalSyntheticLambda18 pageBounds, NativeOnboardingScreenView$$ExternalSyntheticLambda19 focusBounds, NativeOnboardingScreenView$$ExternalSyntheticLambda20 withExtraPage) {
        this.focused = focused;
        this.placed = placed;
        this.existingPages = existingPages;
        this.userScrollEnabled = userScrollEnabled;
        this.pageOf = pageOf;
        this.candidatesInPlacementOrder = candidatesInPlacementOrder;
        this.rtl = rtl;
        this.pageBounds = pageBounds;
        this.focusBounds = focusBounds;
        this.withExtraPage = withExtraPage;
    }

    /**
     * A view takes focus only if it is attached, visible, enabled, focusable and requestFocus
     * itself succeeds.
     */
    public static final boolean move$accept(View view, int direction) {
        return view.isAttachedToWindow() && view.getVisibility() == View.VISIBLE && view.isEnabled() && view.isFocusable() && view.requestFocus(direction);
    }

    // Lays out the page at pages[index] and tries its candidates in order; falls through to the next listed page.
    public static final boolean move$generate(ArrayList pages, NativePagerBeyondBoundsFocus focus, View view, boolean forward, int direction, int index) {
        if (index >= pages.size()) {
            return false;
        }
        int page = ((Number) pages.get(index)).intValue();
        return (Boolean) focus.withExtraPage.invoke(page, (Function0<Boolean>) () -> {
            // If focus moved elsewhere while the extra page was laid out, the move counts as done
            // and no further page is tried.
            if (focus.focused.invoke() != view) {
                return true;
            }
            List candidates = (List) focus.candidatesInPlacementOrder.invoke(page);
            // Backward moves walk candidates from last placed to first, so the nearest one in that
            // direction is tried first.
            if (!forward) {
                candidates = CollectionsKt.asReversed(candidates);
            }
            for (Object candidate : candidates) {
                if (move$accept((View) candidate, direction)) {
                    return true;
                }
            }
            // Each later page is tried inside the previous page's layout, so earlier extra pages
            // stay laid out during the search.
            return move$generate(pages, focus, view, forward, direction, index + 1);
        });
    }

    // Lays out the page at pages[index] and searches it directionally; falls through to the next listed page.
    public static final boolean moveDirectional_pjLWdSk$generate(ArrayList pages, NativePagerBeyondBoundsFocus focus, View view, Rect rect, int direction, int requestDirection, int index) {
        if (index >= pages.size()) {
            return false;
        }
        int page = ((Number) pages.get(index)).intValue();
        return (Boolean) focus.withExtraPage.invoke(page, (Function0<Boolean>) () -> {
            // Focus that already left the original view ends the search as a success.
            if (focus.focused.invoke() != view) {
                return true;
            }
            if (moveDirectional_pjLWdSk$searchPage(focus, rect, direction, requestDirection, view, page)) {
                return true;
            }
            return moveDirectional_pjLWdSk$generate(pages, focus, view, rect, direction, requestDirection, index + 1);
        });
    }

    /**
     * Picks the best directional candidate on one page, skipping the current view and any view
     * that cannot take focus; false when none qualifies.
     */
    public static final boolean moveDirectional_pjLWdSk$searchPage(NativePagerBeyondBoundsFocus focus, Rect rect, int direction, int requestDirection, View view, int page) {
        Iterable candidates = (Iterable) focus.candidatesInPlacementOrder.invoke(page);
        ArrayList focusable = new ArrayList();
        for (Object candidate : candidates) {
            View candidateView = (View) candidate;
            if (candidateView != view && candidateView.isAttachedToWindow() && candidateView.getVisibility() == View.VISIBLE && candidateView.isEnabled() && candidateView.isFocusable()) {
                focusable.add(candidate);
            }
        }
        View best = (View) NativeDirectionalFocusKt.nativeBestDirectionalFocusCandidate_NQiwlyk(focusable, rect, direction, focus.focusBounds);
        if (best == null) {
            return false;
        }
        return best.requestFocus(requestDirection);
    }
}
