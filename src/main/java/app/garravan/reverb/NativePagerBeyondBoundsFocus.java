package app.garravan.reverb;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import garravan.ui.geometry.Rect;

/**
 * Moves focus beyond the laid-out pages by laying out one extra page at a time through
 * withExtraPage and searching it. The screen calls move for Tab and Shift+Tab and moveDirectional
 * for the arrow and page keys, after its children left the key unhandled.
 */
public final class NativePagerBeyondBoundsFocus {
    public final Function0<? extends View> focused;
    public final Function0<? extends List<Integer>> placed;
    public final Function0<? extends List<Integer>> existingPages;
    public final Function0<Boolean> userScrollEnabled;
    public final Function1<View, Integer> pageOf;
    public final Function1<Integer, ? extends List<? extends View>> candidatesInPlacementOrder;
    public final Function0<Boolean> rtl;
    public final Function1<Integer, Rect> pageBounds;
    public final Function1<View, Rect> focusBounds;
    public final Function2<Integer, Function0<Boolean>, Boolean> withExtraPage;

    public NativePagerBeyondBoundsFocus(Function0<? extends View> focused, Function0<? extends List<Integer>> placed, Function0<? extends List<Integer>> existingPages, Function0<Boolean> userScrollEnabled, Function1<View, Integer> pageOf, Function1<Integer, ? extends List<? extends View>> candidatesInPlacementOrder, Function0<Boolean> rtl, Function1<Integer, Rect> pageBounds, Function1<View, Rect> focusBounds, Function2<Integer, Function0<Boolean>, Boolean> withExtraPage) {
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
     * Tab (forward) or Shift+Tab: when the focused view is the last (first) candidate of its page,
     * tries the pages beyond the shown ones in that direction, nearest first. False leaves the key
     * to the platform, as does a disabled scroll or a focus outside the pages.
     */
    public final boolean move(boolean forward) {
        if (!userScrollEnabled.invoke()) return false;
        View view = focused.invoke();
        if (view == null) return false;
        Integer page = pageOf.invoke(view);
        if (page == null) return false;
        List<? extends View> candidates = candidatesInPlacementOrder.invoke(page);
        int index = candidates.indexOf(view);
        if (index >= 0 && (forward ? index < candidates.size() - 1 : index > 0)) return false;
        ArrayList pages = beyondPlaced(forward);
        return move$generate(pages, this, view, forward, forward ? View.FOCUS_FORWARD : View.FOCUS_BACKWARD, 0);
    }

    /**
     * An arrow or page key, as a FocusDirection value (3 left, 4 right, 5 up, 6 down): searches the
     * shown pages first, then the pages beyond them on the horizontal axis.
     */
    public final boolean moveDirectional(int direction) {
        if (!userScrollEnabled.invoke()) return false;
        View view = focused.invoke();
        if (view == null) return false;
        Rect rect = focusBounds.invoke(view);
        int requestDirection = direction == 3 ? View.FOCUS_LEFT : direction == 4 ? View.FOCUS_RIGHT : direction == 5 ? View.FOCUS_UP : View.FOCUS_DOWN;
        for (Integer page : placed.invoke()) {
            if (moveDirectional_pjLWdSk$searchPage(this, rect, direction, requestDirection, view, page)) return true;
        }
        if (direction != 3 && direction != 4) return false;
        // Left moves backward in a left-to-right layout and forward in a right-to-left one.
        boolean forward = (direction == 4) != rtl.invoke();
        return moveDirectional_pjLWdSk$generate(beyondPlaced(forward), this, view, rect, direction, requestDirection, 0);
    }

    // Up to two existing pages past the shown range in the given direction.
    private ArrayList beyondPlaced(boolean forward) {
        List<Integer> shown = placed.invoke();
        ArrayList pages = new ArrayList();
        if (shown.isEmpty()) return pages;
        int start = Integer.MAX_VALUE;
        int end = Integer.MIN_VALUE;
        for (Integer page : shown) {
            start = Math.min(start, page);
            end = Math.max(end, page);
        }
        List<Integer> existing = existingPages.invoke();
        for (Integer page : NativePagerBeyondBoundsFocusKt.nativePagerBeyondBoundsIndices(start, end, forward, true)) {
            if (existing.contains(page)) pages.add(page);
        }
        return pages;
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
