/*
 * Finds the next focus target among the native views under root, for both sequential moves
 * (forward and backward) and arrow-key moves. For sequential moves, search collects visible
 * attached descendants in pre-order, filters them through canFocus and walks them past the source.
 * For arrow moves, it hands candidates to a shared directional chooser, starting in the source's
 * nearest focusable ancestor and widening toward root. requestTarget gates entry into settings
 * content and then requests focus. While root is attached, a global focus listener keeps
 * state.active as the source for later moves. close unregisters the listener for good.
 */
package app.garravan.reverb

import android.graphics.Matrix
import android.graphics.RectF
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.ReverbHomeScaffoldView
import garravan.ui.common.DropdownGroupKt
import garravan.ui.input.phase.nativeViewMatrixToWindow
import garravan.ui.components.blob.AudioReactiveBlobView
import garravan.ui.focus.FocusDirection
import garravan.ui.geometry.Rect

// Focus search over the native views under root. Tracks the focused descendant as the source
// for directional moves and keeps focus out of ancestors that block their descendants.
internal class NativeSourceFocusPolicy(
    val root: NativeActivityContentView,
    val takeOwnerFocus: () -> Boolean,
    val clearOwnerFocus: () -> Unit,
) : View.OnAttachStateChangeListener, AutoCloseable {
    /**
     * Shared between the focus listener, the attach and detach callbacks, and requestTarget, which
     * reads active as the source of the move.
     */
    val state = NativeSourceFocusState()
    /**
     * Scratch buffer reused by every pre-API-29 matrix computation in bounds.
     */
    val matrixLocation = IntArray(2)
    /**
     * Non-null exactly while globalFocus is registered, which lets onViewAttachedToWindow skip a
     * second registration.
     */
    var observer: ViewTreeObserver? = null
    /**
     * When true, the listener ignores focus moving onto root itself.
     */
    var parking = false
    /**
     * Reset to false whenever the source changes or is cleared, and on detach.
     */
    var invalidationLayoutRequested = false
    /**
     * Set only by close, after which later attaches no longer register the listener.
     */
    var closed = false

    /**
     * For example, focus moving to a button under root makes it the source. Focus moving outside
     * root, or to null, clears the source. Focus moving to root while pendingOwnerInvalidation is
     * true keeps the previous source.
     */
    val globalFocus = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
        // While parking, the root itself taking focus is not a change of source.
        if (parking && newFocus == root) return@OnGlobalFocusChangeListener
        if (newFocus != null && newFocus != root && belongs(newFocus)) {
            state.active = newFocus
            state.pendingOwnerInvalidation = false
            invalidationLayoutRequested = false
        } else if (newFocus != root || !state.pendingOwnerInvalidation) {
            // Focus left the tree, unless the root holds it for a pending owner invalidation.
            state.active = null
            state.pendingOwnerInvalidation = false
            invalidationLayoutRequested = false
        }
    }

    init {
        // Registered first, so later attaches install the focus listener.
        root.addOnAttachStateChangeListener(this)
        // The attach callback does not fire for an attach that has already happened, so it is
        // called directly here.
        if (root.isAttachedToWindow) onViewAttachedToWindow(root)
    }

    /**
     * Root itself counts as belonging.
     */
    fun belongs(view: View): Boolean {
        var current: View? = view
        while (current != null) {
            if (current === root) return true
            // A non-ViewGroup parent means the walk reached the top without meeting root.
            val parent = current.parent as? ViewGroup ?: return false
            // A view that still points at a parent which no longer lists it counts as outside the
            // tree.
            if (parent.indexOfChild(current) < 0) return false
            current = parent
        }
        return false
    }

    /**
     * Root's own blocking setting is checked before the walk stops at root. A chain that never
     * reaches root yields true.
     */
    fun ancestorsAllowFocus(view: View): Boolean {
        var parent = view.parent
        while (parent is ViewGroup) {
            if (parent.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) return false
            if (parent === root) return true
            parent = parent.parent
        }
        return true
    }

    fun canFocus(view: View): Boolean = view !== root &&
        view.isAttachedToWindow &&
        view.visibility == View.VISIBLE &&
        view.isEnabled &&
        view.isFocusable &&
        ancestorsAllowFocus(view) &&
        (!root.isInTouchMode || view.isFocusableInTouchMode)

    // Bounds of the view in root coordinates, or null when it is not under root or not laid out.
    fun bounds(view: View): Rect? {
        if (!belongs(view) || !view.isLaidOut) return null
        // Builds the view-to-window matrix, then multiplies it by the inverse of root's window
        // matrix, which gives a view-to-root transform.
        val source = if (Build.VERSION.SDK_INT >= 29) {
            Matrix().also(view::transformMatrixToGlobal)
        } else {
            Matrix().also { nativeViewMatrixToWindow(it, view, matrixLocation) }
        }
        val rootMatrix = if (Build.VERSION.SDK_INT >= 29) {
            Matrix().also(root::transformMatrixToGlobal)
        } else {
            Matrix().also { nativeViewMatrixToWindow(it, root, matrixLocation) }
        }
        val inverse = Matrix()
        // A non-invertible root transform, such as a zero scale, yields no bounds.
        if (!rootMatrix.invert(inverse)) return null
        source.postConcat(inverse)
        // For example, a 100x40 view offset by (20,30) from root maps to Rect(20,30,120,70). Under
        // rotation, mapRect returns the axis-aligned box.
        val rect = RectF(0f, 0f, view.width.toFloat(), view.height.toFloat())
        source.mapRect(rect)
        return Rect(rect.left, rect.top, rect.right, rect.bottom)
    }

    /**
     * Adds each visible attached child before its own descendants, so view groups appear in the
     * list too. Invisible or detached subtrees are skipped entirely, and a group that blocks
     * descendants is listed but not entered.
     */
    fun searchCollect(
        hierarchical: Boolean,
        descendants: ArrayList<View>,
        parent: ViewGroup,
    ) {
        for (index in 0 until parent.childCount) {
            val child = if (hierarchical && parent is ReverbHomeScaffoldView) {
                // With a body present, the scaffold's first two children are visited swapped.
                parent.getChildAt(if (parent.body != null && parent.childCount > 1 && index < 2) 1 - index else index)
            } else {
                parent.getChildAt(index)
            }
            if (child.visibility != View.VISIBLE || !child.isAttachedToWindow) continue
            descendants += child
            if (child !is ViewGroup || child.descendantFocusability == ViewGroup.FOCUS_BLOCK_DESCENDANTS) continue
            searchCollect(hierarchical, descendants, child)
        }
    }

    /**
     * Returns true only when a focus request succeeded.
     */
    fun search(direction: Int, previouslyFocused: android.graphics.Rect?, sourceView: View?): Boolean {
        val hierarchical = direction == View.FOCUS_FORWARD || direction == View.FOCUS_BACKWARD
        val descendants = ArrayList<View>()
        searchCollect(hierarchical, descendants, root)
        val assignable = descendants.filterTo(ArrayList(), ::canFocus)
        if (hierarchical) {
            // Forward and backward follow collection order, starting after the source view.
            val order = if (direction == View.FOCUS_FORWARD) descendants else descendants.asReversed()
            // indexOf gives -1 for a null or absent source, so the walk starts at 0. With order
            // [A,B,C] and source B, only C is tried. There is no wrap-around: reaching the end
            // returns false.
            for (index in order.indexOf(sourceView).coerceAtLeast(-1) + 1 until order.size) {
                val candidate = order[index]
                if (candidate in assignable &&
                    candidate.isAttachedToWindow &&
                    candidate.isLaidOut &&
                    candidate !== sourceView &&
                    requestTarget(candidate, direction)
                ) {
                    return true
                }
            }
            return false
        }

        val backendDirection = when (direction) {
            View.FOCUS_LEFT -> FocusDirection.Left
            View.FOCUS_RIGHT -> FocusDirection.Right
            View.FOCUS_UP -> FocusDirection.Up
            View.FOCUS_DOWN -> FocusDirection.Down
            else -> return false
        }
        // The reference rectangle is previouslyFocused if given, otherwise the source's bounds in
        // root coordinates.
        val fallback = when {
            previouslyFocused != null -> Rect(
                previouslyFocused.left.toFloat(),
                previouslyFocused.top.toFloat(),
                previouslyFocused.right.toFloat(),
                previouslyFocused.bottom.toFloat(),
            )
            sourceView != null && belongs(sourceView) -> bounds(sourceView)
            else -> null
        } ?: run {
            val far = when (direction) {
                View.FOCUS_RIGHT, View.FOCUS_DOWN -> Rect.Zero
                View.FOCUS_LEFT -> Rect(
                    root.width.toFloat(),
                    root.height.toFloat(),
                    root.width.toFloat(),
                    root.height.toFloat(),
                )
                View.FOCUS_UP -> Rect(
                    root.width.toFloat(),
                    root.height.toFloat(),
                    root.width.toFloat(),
                    root.height.toFloat(),
                )
                else -> return false
            }
            // Collects only the topmost assignable views: an assignable group's children are not
            // visited.
            val filtered = ArrayList<View>().also { accessibleChildrenVisit(assignable, it, root) }
            if (filtered.size > 1) return requestBest(filtered, far, backendDirection, direction)
            return filtered.firstOrNull()?.let { requestTarget(it, direction) } ?: false
        }
        // The search scope starts at the source's nearest focusable ancestor, falling back to
        // root.
        var search: ViewGroup? = sourceView?.parent as? ViewGroup
        while (search != null && search !== root && !canFocus(search)) {
            search = search.parent as? ViewGroup
        }
        var selectedSearch: ViewGroup = search ?: root
        while (true) {
            val filtered = ArrayList<View>().also { accessibleChildrenVisit(assignable, it, selectedSearch) }
            // Widen the search one focusable ancestor at a time, up to the root.
            if (requestBest(
                    filtered.filterTo(ArrayList()) { it !== sourceView },
                    fallback,
                    backendDirection,
                    direction,
                )
            ) {
                return true
            }
            if (selectedSearch === root) return false
            var next = selectedSearch.parent as? ViewGroup
            while (next != null && next !== root && !canFocus(next)) {
                next = next.parent as? ViewGroup
            }
            selectedSearch = next ?: root
        }
    }

    /**
     * Drops detached or not-yet-laid-out views. The chooser then measures the remaining views in
     * root coordinates through bounds, and a null choice yields false.
     */
    fun requestBest(
        views: ArrayList<View>,
        fallback: Rect,
        direction: FocusDirection,
        androidDirection: Int,
    ): Boolean {
        val reachable = ArrayList<View>()
        for (view in views) {
            if (view.isAttachedToWindow && view.isLaidOut) reachable += view
        }
        return DropdownGroupKt.nativeBestDirectionalFocusCandidate_NQiwlyk(reachable, fallback, direction.value, ::bounds)
            ?.let { requestTarget(it, androidDirection) } ?: false
    }

    fun requestTarget(view: View, androidDirection: Int): Boolean {
        // The settings gate below applies to the target and to each of its ancestors.
        if (!ancestorsAllowFocus(view)) return false
        var current: View? = view
        while (current != null) {
            // Settings content that refuses entry is only reachable from focus already inside it.
            if (current is NativeSettingsScreenContent && !current.sourceFocusEntryAllowed) {
                // Climbs from the current source, and reaches null when there is no source or the
                // source is not inside this content; the content itself counts as inside.
                var inside = state.active as View?
                while (inside != null && inside !== current) {
                    inside = inside.parent as? View
                }
                if (inside == null) return false
            }
            current = current.parent as? View
        }
        // Null when there is no source, or the source is outside root or not laid out.
        val sourceRect = (state.active as View?)?.let(::bounds)
        // Only targets inside a wheel, curve or blob view receive the previous rectangle; other
        // targets get null.
        val previouslyInWindow = if (retainedAndroidView(view) != null && sourceRect != null) {
            // Source bounds translated from root coordinates into the target's coordinates.
            val rootLocation = IntArray(2).also(root::getLocationOnScreen)
            val target = IntArray(2).also(view::getLocationOnScreen)
            // For example, a source at (10,20)-(60,50) in root, with root on screen at (0,100) and
            // the target at (40,120), gives (-30,0)-(20,30).
            android.graphics.Rect(
                sourceRect.left.toInt() + rootLocation[0] - target[0],
                sourceRect.top.toInt() + rootLocation[1] - target[1],
                sourceRect.right.toInt() + rootLocation[0] - target[0],
                sourceRect.bottom.toInt() + rootLocation[1] - target[1],
            )
        } else {
            null
        }
        return view.requestFocus(androidDirection, previouslyInWindow)
    }

    /**
     * Returns the nearest view of one of these three types, starting from view itself and stopping
     * below root, or null.
     */
    fun retainedAndroidView(view: View?): View? {
        var current = view
        while (current != null && current !== root) {
            if (current is RangeDurationWheelView || current is SilenceCurveView || current is AudioReactiveBlobView) {
                return current
            }
            current = current.parent as? View
        }
        return null
    }

    /**
     * A child found in reachable is added without searching inside it; otherwise, visible groups
     * are searched in child order.
     */
    fun accessibleChildrenVisit(reachable: ArrayList<View>, destination: ArrayList<View>, parent: ViewGroup) {
        for (index in 0 until parent.childCount) {
            val child = parent.getChildAt(index)
            if (child in reachable) destination += child
            else if (child is ViewGroup && child.visibility == View.VISIBLE) {
                accessibleChildrenVisit(reachable, destination, child)
            }
        }
    }

    override fun onViewAttachedToWindow(attachedView: View) {
        // Does nothing after close or while already registered.
        if (closed || observer != null) return
        observer = root.viewTreeObserver.also { it.addOnGlobalFocusChangeListener(globalFocus) }
        // Adopts any focus already inside root as the source, so the first move has a starting
        // point.
        root.findFocus()?.takeIf { it !== root }?.let {
            state.active = it
            state.pendingOwnerInvalidation = false
        }
    }

    override fun onViewDetachedFromWindow(detachedView: View) {
        invalidationLayoutRequested = false
        // Removing a listener from a dead ViewTreeObserver throws, so only a live observer is
        // touched.
        observer?.takeIf { it.isAlive }?.removeOnGlobalFocusChangeListener(globalFocus)
        observer = null
        state.active = null
        state.pendingOwnerInvalidation = false
    }

    override fun close() {
        // Repeated calls return here, which makes close idempotent.
        if (closed) return
        closed = true
        // Reuses the detach cleanup, then stops listening for attach events.
        onViewDetachedFromWindow(root)
        root.removeOnAttachStateChangeListener(this)
    }
}
