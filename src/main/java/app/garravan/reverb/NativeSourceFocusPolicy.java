/*
 * Tracks which descendant of a root content view holds focus and runs directional and sequential
 * focus search inside that root. While the root is attached, a global focus listener records the
 * focused view in the shared state, and it is removed on detach or close. search gathers visible
 * candidates and filters them through canFocus. Forward and backward moves walk the candidates in
 * tree order. Arrow moves climb through focusable ancestors and ask
 * nativeBestDirectionalFocusCandidate for the best match, measured with bounds in root
 * coordinates. requestTarget applies the settings-screen entry rules before it calls requestFocus.
 */
package app.garravan.reverb;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;

import app.garravan.reverb.nativeui.NativeSettingsScreenContent;
import app.garravan.reverb.nativeui.ReverbHomeScaffoldView;

import java.util.AbstractList;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.collections.ReversedList;

import garravan.ui.common.DropdownGroupKt;
import garravan.ui.components.NativeDurationWheelView;
import garravan.ui.components.blob.AudioReactiveBlobView;
import garravan.ui.geometry.Rect;
import garravan.ui.input.phase.NativePointerHitTestKt;

public final class NativeSourceFocusPolicy implements AutoCloseable, View.OnAttachStateChangeListener {
    public final NativeActivityContentView root;
    /**
     * Shared with the listener: active holds the focused descendant of root, or null.
     */
    public final NativeSourceFocusState state = new NativeSourceFocusState();
    public final FocusAction takeOwnerFocus;
    public final FocusAction clearOwnerFocus;
    /**
     * Scratch array reused by bounds for every nativeViewMatrixToWindow call on devices below
     * Android Q.
     */
    public final int[] matrixLocation = new int[2];
    /**
     * Class id 0 makes the listener route its callbacks to this policy.
     */
    public final NativeSourceFocusListener globalFocus =
        new NativeSourceFocusListener(this, (byte) 0);
    /**
     * The observer the listener was added to. Non-null means it is registered, which stops a
     * second attach from adding it twice.
     */
    public ViewTreeObserver observer;
    /**
     * While true, the listener ignores focus landing on root itself.
     */
    public boolean parking;
    public boolean invalidationLayoutRequested;
    /**
     * Once set, attach events no longer register the listener.
     */
    public boolean closed;

    public NativeSourceFocusPolicy(
        NativeActivityContentView root,
        FocusAction takeOwnerFocus,
        FocusAction clearOwnerFocus
    ) {
        this.root = root;
        this.takeOwnerFocus = takeOwnerFocus;
        this.clearOwnerFocus = clearOwnerFocus;
        // Registering first and then calling the attach handler directly covers a root that is
        // already attached. The observer guard keeps the later real attach callback from
        // registering again.
        root.addOnAttachStateChangeListener(this);
        if (root.isAttachedToWindow()) {
            onViewAttachedToWindow(root);
        }
    }

    @Override
    public void onViewAttachedToWindow(View ignored) {
        if (closed || observer != null) {
            return;
        }
        ViewTreeObserver values = root.getViewTreeObserver();
        values.addOnGlobalFocusChangeListener(globalFocus);
        // The observer is kept so that detach removes the listener from the same observer it was
        // added to.
        observer = values;
        // Seeds state with any focus that existed before attaching. Focus on root itself is not
        // recorded as active.
        View focus = root.findFocus();
        if (focus != null && focus != root) {
            state.active = focus;
            state.pendingOwnerInvalidation = false;
        }
    }

    @Override
    public void onViewDetachedFromWindow(View ignored) {
        invalidationLayoutRequested = false;
        ViewTreeObserver values = observer;
        // A dead observer throws IllegalStateException on removal, so the removal is skipped
        // there, but the reference is still dropped.
        if (values != null && values.isAlive()) {
            values.removeOnGlobalFocusChangeListener(globalFocus);
        }
        observer = null;
        state.active = null;
        state.pendingOwnerInvalidation = false;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        // The flag is set before detaching, so an attach callback arriving later cannot register
        // again.
        closed = true;
        onViewDetachedFromWindow(root);
        root.removeOnAttachStateChangeListener(this);
    }

    /**
     * Returns true as soon as some candidate accepts focus. Directions other than the four arrows
     * and forward/backward return false without searching. start is an optional origin rectangle
     * and owner is the view that currently has focus.
     */
    public boolean search(int direction, android.graphics.Rect start, View owner) {
        boolean visualNavigation = direction == View.FOCUS_LEFT ||
            direction == View.FOCUS_UP ||
            direction == View.FOCUS_RIGHT ||
            direction == View.FOCUS_DOWN;
        boolean refreshNavigation = direction == View.FOCUS_FORWARD ||
            direction == View.FOCUS_BACKWARD;
        if (!visualNavigation && !refreshNavigation) {
            return false;
        }

        // searchTree holds every visible, attached view in tree order, including groups that
        // cannot take focus. focusable is the subset that passes canFocus.
        ArrayList<View> searchTree = new ArrayList<>();
        collectSearchCandidates(refreshNavigation, searchTree, root);
        ArrayList<View> focusable = new ArrayList<>();
        for (View view : searchTree) {
            if (canFocus(view)) {
                focusable.add(view);
            }
        }

        if (refreshNavigation) {
            // Backward navigation walks a reversed view of the same list. indexOf returns -1 for
            // an owner that is missing, so the walk then starts at 0. Example: with tree [A,B,C]
            // and owner B, forward tries C, while backward walks [C,B,A] and tries only A.
            AbstractList<View> order = direction == View.FOCUS_FORWARD ? searchTree :
                new ReversedList<>(searchTree);
            int start2 = owner != null ? order.indexOf(owner) + 1 : 0;
            int size = order.size();
            for (int index = start2; index < size; index++) {
                View candidate = order.get(index);
                if (!focusable.contains(candidate)) {
                    continue;
                }
                if (!candidate.isAttachedToWindow() || !candidate.isLaidOut()) {
                    continue;
                }
                if (candidate == owner) {
                    continue;
                }
                // The first candidate that accepts focus wins. One that refuses lets the walk
                // continue.
                if (requestTarget(candidate, direction)) {
                    return true;
                }
            }
            return false;
        }

        // Direction codes understood by nativeBestDirectionalFocusCandidate.
        int smallDirection = direction == View.FOCUS_LEFT ? 3 :
            direction == View.FOCUS_UP ? 5 :
            direction == View.FOCUS_RIGHT ? 4 :
            6;
        Rect origin;
        // An explicit start rectangle takes priority over the owner's bounds.
        if (start != null) {
            origin = new Rect(start.left, start.top, start.right, start.bottom);
        } else {
            // The owner only gives an origin when it lies inside root and is laid out; otherwise
            // bounds returns null.
            View limited = owner != null && belongs(owner) ? owner : null;
            origin = limited != null ? bounds(limited) : null;
        }
        if (origin == null) {
            // With no origin, LEFT and UP start from root's bottom-right corner and RIGHT and DOWN
            // start from the top-left, so every candidate lies in the direction of travel.
            Rect fallback = direction == View.FOCUS_LEFT || direction == View.FOCUS_UP ?
                new Rect(root.getWidth(), root.getHeight(), root.getWidth(), root.getHeight()) :
                Rect.Zero;
            ArrayList<View> rootCandidates = new ArrayList<>();
            // Only the shallowest focusable views under root compete here.
            collectAccessibleChildren(focusable, rootCandidates, root);
            // Zero or one candidate needs no geometric ranking.
            if (rootCandidates.size() <= 1) {
                View target = CollectionsKt.firstOrNull(rootCandidates);
                return target != null ? requestTarget(target, direction) : false;
            }
            return requestBestCandidate(rootCandidates, fallback, smallDirection, direction);
        }

        // Finds the owner's nearest focusable ancestor, which becomes the first search scope. The
        // climb stops at root.
        ViewParent parentValue = owner != null ? owner.getParent() : null;
        ViewGroup parent = parentValue instanceof ViewGroup ? (ViewGroup) parentValue : null;
        while (true) {
            if (parent == null || parent == root || canFocus(parent)) {
                break;
            }
            ViewParent next = parent.getParent();
            parent = next instanceof ViewGroup ? (ViewGroup) next : null;
        }
        // Without a focusable ancestor the whole root is searched.
        if (parent == null) {
            parent = root;
        }
        // The search widens step by step. Each scope's shallowest focusable views, minus the
        // owner, are ranked. When nothing is accepted, the next focusable ancestor becomes the
        // scope, ending with root.
        while (parent != null) {
            ArrayList<View> sibling = new ArrayList<>();
            collectAccessibleChildren(focusable, sibling, parent);
            ArrayList<View> candidates = new ArrayList<>();
            for (View view : sibling) {
                if (view != owner) {
                    candidates.add(view);
                }
            }
            // The small direction code selects the geometry, and the original View direction is
            // passed on to requestFocus.
            if (requestBestCandidate(candidates, origin, smallDirection, direction)) {
                return true;
            }
            if (parent == root) {
                break;
            }
            ViewParent next = parent.getParent();
            parent = null;
            while (next instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) next;
                if (group == root || canFocus(group)) {
                    parent = group;
                    break;
                }
                next = group.getParent();
            }
            if (parent == null) {
                parent = root;
            }
        }
        return false;
    }

    /**
     * Drops candidates that are detached or not yet laid out, then asks
     * nativeBestDirectionalFocusCandidate to rank the rest from start, passing a reference to
     * bounds as the way to measure each view.
     */
    public boolean requestBestCandidate(
        ArrayList<View> views,
        Rect start,
        int direction,
        int nativeDirection
    ) {
        ArrayList<View> reachable = new ArrayList<>();
        for (View view : views) {
            if (view.isAttachedToWindow() && view.isLaidOut()) {
                reachable.add(view);
            }
        }
        View hit = (View) DropdownGroupKt.nativeBestDirectionalFocusCandidate(reachable, start, direction,
            new StartupReadFunction(1, this, NativeSourceFocusPolicy.class, "bounds",
                                            "bounds(Landroid/view/View;)Lsmallthingz/ui/geometry/Rect;", 0, (byte) 7));
        return hit != null && requestTarget(hit, nativeDirection);
    }

    /**
     * Returns false when a blocking ancestor or a settings screen refuses entry; otherwise it
     * returns requestFocus's answer.
     */
    public boolean requestTarget(View target, int nativeDirection) {
        if (!ancestorsAllowFocus(target)) {
            return false;
        }
        View cursor = target;
        while (cursor != null) {
            // A NativeSettingsScreenContent that disallows source focus entry only accepts focus
            // moving within it. The target is refused unless the current active view already lies
            // inside that settings content.
            if (cursor instanceof NativeSettingsScreenContent) {
                NativeSettingsScreenContent settings = (NativeSettingsScreenContent) cursor;
                if (!settings.getSourceFocusEntryAllowed()) {
                    View active = (View) state.active;
                    View descendant = active;
                    while (descendant != null && descendant != cursor) {
                        ViewParent parent = descendant.getParent();
                        descendant = parent instanceof View ? (View) parent : null;
                    }
                    if (descendant == null) {
                        return false;
                    }
                }
            }
            ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }

        // For targets inside a wheel, curve or blob view, the previous focus rectangle in root
        // coordinates is shifted into the target's coordinates by the difference in screen
        // positions. Example: with root at (0,100) and target at (50,300), the offset is
        // (-50,-200), so a previous left of 60 becomes 10. Fractions are truncated by the int
        // casts.
        View active = (View) state.active;
        Rect previousBounds = active != null ? bounds(active) : null;
        android.graphics.Rect semanticPrevious = null;
        if (retainedAndroidView(target) != null && previousBounds != null) {
            int[] rootLocation = new int[2];
            root.getLocationOnScreen(rootLocation);
            int[] targetLocation = new int[2];
            target.getLocationOnScreen(targetLocation);
            int offsetX = rootLocation[0] - targetLocation[0];
            int offsetY = rootLocation[1] - targetLocation[1];
            semanticPrevious = new android.graphics.Rect(
                (int) previousBounds.left + offsetX,
                (int) previousBounds.top + offsetY,
                (int) previousBounds.right + offsetX,
                (int) previousBounds.bottom + offsetY
            );
        }
        // For all other targets, or when no focus is known, the previous rectangle passed is null.
        return target.requestFocus(nativeDirection, semanticPrevious);
    }

    /**
     * Pre-order, depth-first walk that adds each group before its children. A child that is not
     * visible or not attached is skipped together with its whole subtree. A group that blocks
     * descendants is added, but its children are not visited.
     */
    public static void collectSearchCandidates(boolean pageScope, ArrayList<View> output, ViewGroup parent) {
        int last = parent.getChildCount() - 1;
        int first = 0;
        for (int visualIndex = first; visualIndex <= last; visualIndex++) {
            int index = visualIndex;
            View child;
            if (pageScope && parent instanceof ReverbHomeScaffoldView) {
                ReverbHomeScaffoldView scaffold = (ReverbHomeScaffoldView) parent;
                // With a body present, the first two children are visited in swapped order.
                if (scaffold.body != null && visualIndex < 2) {
                    // This reordering applies only to sequential (page-scope) searches. For
                    // example, children 0,1,2 are visited as 1,0,2.
                    index = 1 - visualIndex;
                }
                child = scaffold.getChildAt(index);
            } else {
                child = parent.getChildAt(index);
            }
            if (child.getVisibility() != View.VISIBLE || !child.isAttachedToWindow()) {
                continue;
            }
            output.add(child);
            if (child instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) child;
                if (group.getDescendantFocusability() != ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                    collectSearchCandidates(pageScope, output, group);
                }
            }
        }
    }

    /**
     * Collects the shallowest views in focusable, in child-index order. The walk descends only
     * through visible groups that are not themselves in focusable, so a focusable group hides its
     * own descendants.
     */
    public static void collectAccessibleChildren(
        ArrayList<View> focusable,
        ArrayList<View> output,
        ViewGroup parent
    ) {
        int last = parent.getChildCount() - 1;
        int first = 0;
        for (int index = first; index <= last; index++) {
            View child = parent.getChildAt(index);
            if (focusable.contains(child)) {
                output.add(child);
            } else if (child instanceof ViewGroup && child.getVisibility() == View.VISIBLE) {
                collectAccessibleChildren(focusable, output, (ViewGroup) child);
            }
        }
    }

    /**
     * Walks up from target to root. The chain is rejected where a parent no longer lists the child
     * or where it ends without reaching root. Root itself belongs.
     */
    public boolean belongs(View target) {
        View cursor = target;
        while (cursor != null) {
            if (cursor == root) {
                return true;
            }
            ViewParent parent = cursor.getParent();
            ViewGroup group = parent instanceof ViewGroup ? (ViewGroup) parent : null;
            if (group == null || group.indexOfChild(cursor) < 0) {
                return false;
            }
            cursor = group;
        }
        return false;
    }

    /**
     * Root is never a candidate. In touch mode a view must also be focusable in touch mode.
     */
    public boolean canFocus(View candidate) {
        if (candidate == root || !candidate.isAttachedToWindow() ||
            candidate.getVisibility() != View.VISIBLE || !candidate.isEnabled() ||
            !candidate.isFocusable() || !ancestorsAllowFocus(candidate)) {
            return false;
        }
        return !root.isInTouchMode() || candidate.isFocusableInTouchMode();
    }

    /**
     * Only ancestors up to and including root are checked. A chain that ends without reaching root
     * is treated as allowed.
     */
    public boolean ancestorsAllowFocus(View target) {
        ViewParent parentValue = target.getParent();
        ViewGroup parent = parentValue instanceof ViewGroup ? (ViewGroup) parentValue : null;
        while (parent != null) {
            if (parent.getDescendantFocusability() == ViewGroup.FOCUS_BLOCK_DESCENDANTS) {
                return false;
            }
            if (parent == root) {
                return true;
            }
            ViewParent next = parent.getParent();
            parent = next instanceof ViewGroup ? (ViewGroup) next : null;
        }
        return true;
    }

    /**
     * Returns the nearest view, self included, of the wheel, curve or blob types below root. Root
     * and views above it are never returned.
     */
    public View retainedAndroidView(View candidate) {
        View cursor = candidate;
        while (cursor != null && cursor != root) {
            if (cursor instanceof NativeDurationWheelView ||
                cursor instanceof SilenceCurveView ||
                cursor instanceof AudioReactiveBlobView) {
                return cursor;
            }
            ViewParent parent = cursor.getParent();
            cursor = parent instanceof View ? (View) parent : null;
        }
        return null;
    }

    /**
     * Returns target's rectangle in root's coordinate space, including any transforms. Returns
     * null when target is outside root, is not laid out, or root's window matrix cannot be
     * inverted, for example at scale zero.
     */
    public Rect bounds(View target) {
        if (!belongs(target) || !target.isLaidOut()) {
            return null;
        }
        Matrix targetToWindow = new Matrix();
        Matrix rootToWindow = new Matrix();
        // transformMatrixToGlobal exists only from API 29, so older devices use the pointer
        // hit-test helper.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            target.transformMatrixToGlobal(targetToWindow);
            root.transformMatrixToGlobal(rootToWindow);
        } else {
            Matrix target2 = new Matrix();
            NativePointerHitTestKt.nativeViewMatrixToWindow(target2, target, matrixLocation);
            targetToWindow.set(target2);
            Matrix root2 = new Matrix();
            NativePointerHitTestKt.nativeViewMatrixToWindow(root2, root, matrixLocation);
            rootToWindow.set(root2);
        }
        Matrix inverseRoot = new Matrix();
        if (!rootToWindow.invert(inverseRoot)) {
            return null;
        }
        // Target-to-window followed by window-to-root gives target-to-root.
        targetToWindow.postConcat(inverseRoot);
        RectF rect = new RectF(0f, 0f, target.getWidth(), target.getHeight());
        // mapRect yields the axis-aligned bounding box of the transformed view, so a rotated view
        // gets a box larger than its own size.
        targetToWindow.mapRect(rect);
        return new Rect(rect.left, rect.top, rect.right, rect.bottom);
    }

}
