/*
 * Holds the objects and callbacks that sheet buttons need, stored as plain Any and Function values
 * and cast back to concrete function types where they are used. Either constructor can fill the
 * fields, but each method works only if the stored value has the function shape it casts to. The
 * companion functions move keyboard focus across a list of page integers. For each page,
 * sourceProvider receives the page and a search block, textGeometry lists that page's views, and
 * the search for the next page starts from inside that same block.
 */
package garravan.ui.reverb

import android.view.View
import garravan.ui.common.SlotHolder4
import garravan.ui.common.DropdownGroupKt
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.PhasePointerRoot
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

/**
 * The casts are unchecked because the fields keep only erased Function types.
 */
@Suppress("UNCHECKED_CAST")
open class ReverbSheetButtonHost {
    val theme: Any
    val inputRoot: Any
    val interestedParent: Function<*>
    val registerTextClip: Function<*>
    val textWindow: Any
    val textGeometry: Any
    val sourceFacts: Function<*>
    val createHit: Function<*>
    val admitChildren: Function<*>
    val sourceProvider: Function<*>

    constructor(
        theme: ReverbTheme,
        inputRoot: PhasePointerRoot,
        interestedParent: Function1<*, *>,
        textWindow: PlainTextAccessibilityWindowScope,
        textGeometry: SlotHolder4,
        sourceFacts: (View, Float) -> NativeSourceAccessibilityNode,
        registerTextClip: Function1<*, *>,
        createHit: (View, List<View>, () -> List<NativeViewPointerHitLayout>, (Offset) -> Boolean) -> NativeViewPointerHitLayout,
        admitChildren: Function<*>,
        sourceProvider: NativeSourceAccessibilityNodeProvider
    ) {
        this.theme = theme
        this.inputRoot = inputRoot
        this.interestedParent = interestedParent
        this.textWindow = textWindow
        this.textGeometry = textGeometry
        this.sourceFacts = sourceFacts
        this.registerTextClip = registerTextClip
        this.createHit = createHit
        this.admitChildren = admitChildren
        this.sourceProvider = sourceProvider
    }

    constructor(
        theme: Any,
        inputRoot: Function<*>,
        interestedParent: Function<*>,
        registerTextClip: Function<*>,
        textWindow: Function1<*, *>,
        textGeometry: (Int) -> Iterable<View>,
        sourceFacts: Function<*>,
        createHit: Function1<*, *>,
        admitChildren: (View) -> Rect?,
        sourceProvider: (Int, () -> Boolean) -> Boolean
    ) {
        this.theme = theme
        this.inputRoot = inputRoot
        this.interestedParent = interestedParent
        this.registerTextClip = registerTextClip
        this.textWindow = textWindow
        this.textGeometry = textGeometry
        this.sourceFacts = sourceFacts
        this.createHit = createHit
        this.admitChildren = admitChildren
        this.sourceProvider = sourceProvider
    }

    /**
     * Forwards to sourceFacts, which must hold a (View, Float) function like the one the first
     * constructor receives.
     */
    open fun sourceNode(view: View, semanticSpacing: Float): NativeSourceAccessibilityNode =
        (sourceFacts as (View, Float) -> NativeSourceAccessibilityNode).invoke(view, semanticSpacing)

    /**
     * Forwards to createHit with the defaults filled in: no child hits, and every point admitted.
     */
    open fun hit(
        view: View,
        children: List<View>,
        childHits: () -> List<NativeViewPointerHitLayout> = { emptyList() },
        admitPoint: (Offset) -> Boolean = { true }
    ): NativeViewPointerHitLayout = (createHit as (View, List<View>, () -> List<NativeViewPointerHitLayout>, (Offset) -> Boolean) -> NativeViewPointerHitLayout)
        .invoke(view, children, childHits, admitPoint)

    companion object {
        // The checks run in order and stop at the first failure, so requestFocus is only called on
        // a view that is attached, visible, enabled and focusable.
        fun moveAccept(view: View, direction: Int): Boolean = view.isAttachedToWindow &&
                view.visibility == View.VISIBLE &&
                view.isEnabled &&
                view.isFocusable &&
                view.requestFocus(direction)

        // Tries the listed pages one after another until a view on one of them takes focus.
        fun moveGenerate(
            pages: ArrayList<Int>,
            host: ReverbSheetButtonHost,
            current: View,
            forward: Boolean,
            direction: Int,
            index: Int
        ): Boolean {
            // Running out of pages ends the chain with false, and an empty list returns false at
            // once.
            if (index >= pages.size) return false
            val page = pages[index]
            // The result is whatever sourceProvider returns for this page, so each later page's
            // search runs nested inside the earlier page's callback. Example: with pages [3, 7],
            // index 0 checks page 3's views, then index 1 checks page 7, then index 2 returns
            // false.
            return (host.sourceProvider as (Int, () -> Boolean) -> Boolean)
                .invoke(page) {
                    val pageViews = (host.textGeometry as (Int) -> Iterable<View>).invoke(page)
                    // Backward moves scan each page's views in reverse order. The current view is
                    // skipped so focus cannot stay where it is.
                    val ordered = if (forward) pageViews else pageViews.reversed()
                    ordered.any { it !== current && moveAccept(it, direction) } ||
                        moveGenerate(pages, host, current, forward, direction, index + 1)
                }
        }

        fun moveDirectionalGenerate(
            pages: ArrayList<Int>,
            host: ReverbSheetButtonHost,
            current: View,
            searchArea: Rect,
            direction: Int,
            focusDirection: Int,
            index: Int
        ): Boolean {
            // Uses the same page chain as moveGenerate, but searches each page by geometry instead
            // of list order.
            if (index >= pages.size) return false
            val page = pages[index]
            return (host.sourceProvider as (Int, () -> Boolean) -> Boolean)
                .invoke(page) {
                    moveDirectionalSearchPage(host, searchArea, direction, focusDirection, current, page) ||
                        moveDirectionalGenerate(pages, host, current, searchArea, direction, focusDirection, index + 1)
                }
        }

        fun moveDirectionalSearchPage(
            host: ReverbSheetButtonHost,
            searchArea: Rect,
            direction: Int,
            focusDirection: Int,
            current: View,
            page: Int
        ): Boolean {
            val pageViews = (host.textGeometry as (Int) -> Iterable<*>).invoke(page)
            val candidates = ArrayList<View>()
            for (item in pageViews) {
                // Every item on a page must be a View, or this cast throws.
                val child = item as View
                if (child !== current && child.isAttachedToWindow && child.visibility == View.VISIBLE &&
                    child.isEnabled && child.isFocusable
                ) {
                    candidates.add(child)
                }
            }
            // direction and admitChildren choose the candidate relative to searchArea, while
            // focusDirection is only passed to requestFocus. If there is no candidate, the
            // function returns false and no focus request is made.
            val target = DropdownGroupKt.nativeBestDirectionalFocusCandidate_NQiwlyk(
                candidates,
                searchArea,
                direction,
                host.admitChildren as (View) -> Rect?
            ) as View? ?: return false
            return target.requestFocus(focusDirection)
        }
    }
}
