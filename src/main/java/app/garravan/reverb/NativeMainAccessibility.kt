/*
 * Computes accessibility nodes for the main screen by walking each layer's view tree and finding
 * each view's bounds in the root, then in screen coordinates. capture walks layers and children
 * from last to first and carries one Region of area not yet claimed. Each visible view with
 * semantics subtracts its bounds from that Region after its subtree is visited, so views visited
 * later and fully covered by it are skipped. Two capturers supply geometry: one applies the
 * caller's clip function, the other ignores all clips. No result is cached, so every public call
 * walks the whole tree again.
 */
package app.garravan.reverb

import android.graphics.Region
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import garravan.ui.common.SlotHolder4
import androidx.recyclerview.widget.RecyclerView
import java.util.IdentityHashMap
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.reverb.NativeRangeEndpointView
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.ParagraphView
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import garravan.ui.unit.nativeMergedRoleBoundsInScreen
import garravan.ui.unit.roundToIntRect

class NativeMainAccessibility internal constructor(
    internal val windowRoot: NativeActivityContentView,
    val root: NativeMainScreenView,
    val layersInDrawOrder: () -> List<View>,
    val ownNodeHidden: (View) -> Boolean,
    val clip: (View) -> NativeTextSemanticsClip,
    val minimumTouch: (View) -> Float,
    val inactiveLayer: (View) -> Boolean
) : NativeSourceAccessibilityNodeProvider {
    /**
     * Capturer that applies the caller-supplied clip per view. It gives the clipped bounds when a
     * view has no minimum touch size.
     */
    val geometry = SlotHolder4(windowRoot, NativeMainAccessibilityClipPolicy { clip(it) })
    /**
     * Capturer that ignores every clip. It supplies fallback bounds inside scroll containers and
     * the position and transform used with touch-size bounds.
     */
    val unclipped = SlotHolder4(
        windowRoot,
        NativeMainAccessibilityClipPolicy.Unclipped
    )

    /**
     * Each invocation runs a full capture just to answer for one view.
     */
    override fun invoke(view: View): NativeSourceAccessibilityNode = node(view)

    override fun snapshotNodes(): IdentityHashMap<View, NativeSourceAccessibilityNode> = capture(layersInDrawOrder())

    /**
     * A view under an inactive layer gets present=false and hidden=true. A view that was simply
     * not captured gets present=false and hidden=false, so callers can tell the two cases apart.
     */
    fun node(view: View): NativeSourceAccessibilityNode {
        if (inInactiveLayer(view)) {
            return NativeSourceAccessibilityNode(
                present = false,
                hidden = true,
                visibleToUser = false,
                boundsInScreen = android.graphics.Rect()
            )
        }
        return capture(layersInDrawOrder())[view] ?: NativeSourceAccessibilityNode(
            present = false,
            hidden = false,
            visibleToUser = false,
            boundsInScreen = android.graphics.Rect()
        )
    }

    /**
     * Compacts children in place from start and leaves earlier entries untouched. A child is kept
     * when it is outside any inactive layer and its descriptor is null or maps to a present node.
     * For example, [a,b,c,d] with start 1 and c dropped becomes [a,b,d].
     */
    fun retainPresentSemanticChildren(children: ArrayList<View>, start: Int, descriptor: (View) -> View?) {
        val nodes = capture(layersInDrawOrder())
        var retained = start
        for (index in start until children.size) {
            val child = children[index]
            val descriptor = descriptor(child)
            if (!inInactiveLayer(child) &&
                (descriptor == null || nodes[descriptor]?.present == true)
            ) {
                // retained never passes index, so this write never overwrites a child that has not
                // been read yet.
                children[retained++] = child
            }
        }
        if (retained != children.size) {
            children.subList(retained, children.size).clear()
        }
    }

    fun capture(collection: List<View>): IdentityHashMap<View, NativeSourceAccessibilityNode> {
        val result = IdentityHashMap<View, NativeSourceAccessibilityNode>()
        // Returns an empty map before the root is attached and laid out, or when the root's
        // geometry cannot be captured.
        if (!root.isAttachedToWindow || !root.isLaidOut) return result
        val captured = geometry.capture(
            root,
            0L,
            Rect(0f, 0f, root.width.toFloat(), root.height.toFloat())
        ) ?: return result
        // Starts the unclaimed Region as the root's clipped bounds rounded to ints. captureVisit
        // mutates it as covering views claim area.
        val visibleAncestors = captured.visibleBoundsInRoot.roundToIntRect().let {
            Region(it.left, it.top, it.right, it.bottom)
        }
        // Visiting the last layer first lets later layers in draw order claim their area before
        // the layers beneath them.
        for (index in collection.lastIndex downTo 0) {
            captureVisit(result, collection, collection[index], visibleAncestors, inScrollContainer = false)
        }
        return result
    }

    /**
     * [inScrollContainer] is set below a merged node that a scrolling ancestor partly hides; such
     * descendants fall back to their unclipped bounds when their clipped bounds are empty.
     */
    private fun captureVisit(
        result: IdentityHashMap<View, NativeSourceAccessibilityNode>,
        layers: List<View>,
        view: View,
        visibleAncestors: Region,
        inScrollContainer: Boolean
    ) {
        // An empty Region means everything is already covered, so the view and its whole subtree
        // are skipped.
        if (inactiveLayer(view) || !view.isAttachedToWindow || view.visibility != View.VISIBLE || visibleAncestors.isEmpty) {
            return
        }
        val touchSize = minimumTouch(view)
        val semanticBounds = when {
            view is ParagraphView -> view.originalAccessibilityBoundsInView()
            view is NativeMergedRowAccessibilityHost -> view.accessibilityBoundsInView
                ?: Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
            else -> Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
        }.let { bounds ->
            if (touchSize <= 0f) {
                bounds
            } else {
                // Pads small targets symmetrically. With touchSize 48, a 20x60 box gets extraX 14
                // and extraY 0 and becomes 48x60 around the same centre.
                val extraX = maxOf(0f, (touchSize - bounds.width) / 2f)
                val extraY = maxOf(0f, (touchSize - bounds.height) / 2f)
                Rect(
                    left = bounds.left - extraX,
                    top = bounds.top - extraY,
                    right = bounds.right + extraX,
                    bottom = bounds.bottom + extraY
                )
            }
        }
        // With a touch size, the position comes from the unclipped capture and the visible bounds
        // come from clipToWindowRoot with slack. If either returns null, the view is skipped.
        val requestedGeometry = if (touchSize > 0f) {
            unclipped.capture(view, 0L, semanticBounds)?.let { captured ->
                clipToWindowRoot(view, semanticBounds, touchSize)?.let {
                    PlainTextAccessibilityGeometry(
                        paragraphPositionInRoot = captured.paragraphPositionInRoot,
                        visibleBoundsInRoot = it,
                        rootToScreen = captured.rootToScreen
                    )
                }
            }
        } else {
            geometry.capture(view, 0L, semanticBounds)
        } ?: return
        val requestedBounds = requestedGeometry.visibleBoundsInRoot
        val accessibilityGeometry = if (touchSize > 0f) {
            requestedGeometry
        } else {
            // Without a touch size, the unclipped geometry is captured separately. It serves only
            // as the scroll-container fallback below.
            unclipped.capture(view, 0L, semanticBounds) ?: return
        }
        val accessibilityBounds = when {
            // Inside a partly scrolled merged node, a child whose clipped bounds are empty is
            // still reported, using its unclipped bounds.
            inScrollContainer && requestedBounds.isEmpty -> accessibilityGeometry.visibleBoundsInRoot
            else -> requestedBounds
        }
        val screenAccessibilityBounds = accessibilityBounds.roundToIntRect().let {
            android.graphics.Rect(it.left, it.top, it.right, it.bottom)
        }
        val visibleScreenAccessibilityBounds = Region(screenAccessibilityBounds)
        // op returns false when the intersection is empty. The view is then fully covered or
        // outside, and neither it nor its subtree is recorded.
        if (!visibleScreenAccessibilityBounds.op(visibleAncestors, Region.Op.INTERSECT)) return
        val intersectedBounds = visibleScreenAccessibilityBounds.bounds
        val intersectedGeometry = PlainTextAccessibilityGeometry(
            paragraphPositionInRoot = requestedGeometry.paragraphPositionInRoot,
            visibleBoundsInRoot = Rect(
                left = intersectedBounds.left.toFloat(),
                top = intersectedBounds.top.toFloat(),
                right = intersectedBounds.right.toFloat(),
                bottom = intersectedBounds.bottom.toFloat()
            ),
            rootToScreen = requestedGeometry.rootToScreen
        )
        // The view counts as hidden if its own node is hidden or if any view from it up to and
        // including windowRoot has alpha at or below zero.
        val hidden = ownNodeHidden(view) ||
            generateSequence(view) { it.takeIf { it !== windowRoot }?.parent as? View }
                .any { it.alpha <= 0f }
        // Uses the requested bounds rather than the fallback, so a child reported only through
        // unclipped bounds is never focusable.
        val focusable = !hidden && !requestedBounds.isEmpty
        result[view] = NativeSourceAccessibilityNode(
            present = true,
            hidden = hidden,
            visibleToUser = focusable,
            boundsInScreen = nativeMergedRoleBoundsInScreen(
                intersectedGeometry,
                true
            )
        )
        // The root's children are the layers themselves. Merged hosts supply their ordered
        // children, and other ViewGroups collect their nearest descendants that have semantics.
        val children = if (view === root) layers else when (view) {
            is NativeMergedRowAccessibilityHost -> view.mergedRowAccessibility.sourceState().orderedChildren
            else -> ArrayList<View>().apply {
                if (view is ViewGroup) repeat(view.childCount) { childrenCollect(layers, view.getChildAt(it)) }
            }
        }
        val descendantsMerged = (view is NativeMergedRowAccessibilityHost && view.mergesAccessibilityDescendants) ||
            (view is NativeClickPhaseHost && view !is NativeMergedRowAccessibilityHost)
        // Only the nearest scrolling ancestor decides whether the merged node is partly scrolled out of view.
        val clippedByScroller = descendantsMerged &&
            generateSequence(view.parent as? View) { it.parent as? View }
                .takeWhile { it !== windowRoot }
                .firstOrNull { it is NativeVerticalViewport || it is RecyclerView }
                ?.let { scroller ->
                    SlotHolder4(scroller, NativeMainAccessibilityClipPolicy.Unclipped)
                        .capture(view, 0L, Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
                        ?.visibleBoundsInRoot
                        ?.let {
                            // Compares the bounds inside the scroller with the same rect clamped
                            // to the scroller's size. With height 500 and a view spanning
                            // 450..550, the clamped bottom is 500, so they differ and the view is
                            // partly scrolled out.
                            it !=
                                Rect(
                                    left = maxOf(it.left, 0f),
                                    top = maxOf(it.top, 0f),
                                    right = minOf(it.right, scroller.width.toFloat()),
                                    bottom = minOf(it.bottom, scroller.height.toFloat())
                                )
                        }
                } == true
        // Only the outermost such merged node switches its subtree to a fresh Region built from
        // its unclipped bounds. Claims made inside that subtree then never reach the caller's
        // Region.
        if (!inScrollContainer && clippedByScroller) {
            val unclippedBounds = accessibilityGeometry.visibleBoundsInRoot.roundToIntRect()
            val scrollerVisibleBounds = Region(
                unclippedBounds.left,
                unclippedBounds.top,
                unclippedBounds.right,
                unclippedBounds.bottom
            )
            for (index in children.lastIndex downTo 0) {
                captureVisit(result, layers, children[index], scrollerVisibleBounds, true)
            }
        } else {
            for (index in children.lastIndex downTo 0) {
                captureVisit(result, layers, children[index], visibleAncestors, inScrollContainer)
            }
        }
        // This runs after the children are visited, so a parent never blocks its own children, but
        // it does block siblings visited after it.
        if (!hidden) {
            val hasSemantics = when {
                view is NativeMergedRowAccessibilityHost -> view.hasAccessibilitySemanticNode
                view is ParagraphView ||
                    view is NativeClickPhaseHost ||
                    view is NativeRangeEndpointView ||
                    view is TextView ||
                    view is NativeVerticalViewport ||
                    view is RecyclerView -> true
                else -> view.isScreenReaderFocusable() || !view.contentDescription.isNullOrEmpty()
            }
            if (hasSemantics) {
                // Mutates the Region the caller passed in, which is how coverage spreads to later
                // siblings and layers.
                visibleAncestors.op(screenAccessibilityBounds, Region.Op.DIFFERENCE)
            }
        }
    }

    /**
     * Maps [bounds] from [view] up to the window root, clipping it by every ancestor's clip while
     * keeping up to [touchSize] of slack. Returns null when the chain leaves the view hierarchy.
     */
    private fun clipToWindowRoot(view: View, bounds: Rect, touchSize: Float): Rect? {
        // Returns null if a non-View parent is reached before windowRoot. It returns Rect.Zero
        // when clipping empties the rect.
        var current = view
        var clipped = bounds
        while (current !== windowRoot) {
            val parent = current.parent as? View ?: return null
            val localClip = clip(current)
            // Only rectangular clips are applied here. Any other clip lets the rect pass through
            // unchanged.
            if (localClip is NativeTextSemanticsClip.Rectangle) {
                clipped = clipWithTouchSlack(clipped, localClip.bounds, touchSize)
                if (clipped.isEmpty) break
            }
            // Applies the view's transform matrix, then shifts by its position minus the parent's
            // scroll to move the rect into the parent's coordinates.
            val transform = Matrix()
            transform.setFrom(current.matrix)
            clipped = transform.map(clipped).translate(
                Offset(current.left.toFloat() - parent.scrollX, current.top.toFloat() - parent.scrollY)
            )
            if (clipped.isEmpty) break
            current = parent
        }
        return if (clipped.isEmpty) Rect.Zero else clipped
    }

    /**
     * Clips bounds to clipBounds in clip-local coordinates while allowing up to touchSize of
     * overhang. With a 100x100 clip, touchSize 48 and local (90,10,110,30), minLeft is 76,
     * maxRight is 124, minTop is -4 and maxBottom is 100, so the rect is kept whole.
     */
    private fun clipWithTouchSlack(bounds: Rect, clipBounds: Rect, touchSize: Float): Rect {
        val clipWidth = clipBounds.right - clipBounds.left
        val clipHeight = clipBounds.bottom - clipBounds.top
        val local = bounds.translate(Offset(-clipBounds.left, -clipBounds.top))
        // For a rect lying wholly beyond the clip, the lower limits fall back to the clip's own
        // edge, with no slack.
        val outside = local.right < 0f || local.left > clipWidth || local.bottom < 0f || local.top > clipHeight
        val extraX = (touchSize - (local.right - local.left)) / 2f
        val extraY = (touchSize - (local.bottom - local.top)) / 2f
        val minLeft = when {
            outside -> 0f
            extraX > 0f -> local.left - extraX
            // A rect already at least touchSize wide may overhang the left edge by at most half
            // the touch size.
            local.left < -touchSize / 2f -> -touchSize / 2f
            else -> local.left
        }
        val minTop = when {
            outside -> 0f
            extraY > 0f -> local.top - extraY
            local.top < -touchSize / 2f -> -touchSize / 2f
            else -> local.top
        }
        // The right limit is at least the clip edge, reaches far enough to span touchSize from
        // minLeft, and never goes past the edge by more than touchSize.
        val maxRight = minOf(clipWidth + touchSize, maxOf(clipWidth, minLeft + touchSize))
        val maxBottom = minOf(clipHeight + touchSize, maxOf(clipHeight, minTop + touchSize))
        val left = maxOf(local.left, minLeft)
        val top = maxOf(local.top, minTop)
        val right = minOf(local.right, maxRight)
        val bottom = minOf(local.bottom, maxBottom)
        // Inverted or zero-size results become Rect.Zero. Otherwise the rect is shifted back out
        // of clip-local coordinates.
        return if (left >= right || top >= bottom) {
            Rect.Zero
        } else {
            Rect(clipBounds.left + left, clipBounds.top + top, clipBounds.left + right, clipBounds.top + bottom)
        }
    }

    /**
     * Checks the view and its ancestors up to, but not including, root. The walk also stops at the
     * first parent that is not a View.
     */
    fun inInactiveLayer(view: View): Boolean = generateSequence(view) { it.parent as? View }
        .takeWhile { it !== root }
        .any { inactiveLayer(it) }

    /**
     * Flattens non-semantic ViewGroups and collects only the nearest descendants that have
     * semantics. It does not descend into those descendants, and it skips invisible views together
     * with their subtrees.
     */
    private fun ArrayList<View>.childrenCollect(layers: List<View>, view: View) {
        if (view.visibility != View.VISIBLE) return
        val hasSemantics = when (view) {
            is NativeMergedRowAccessibilityHost -> view.hasAccessibilitySemanticNode
            else -> view in layers ||
                view is ParagraphView ||
                view is NativeClickPhaseHost ||
                view is NativeRangeEndpointView ||
                view is TextView ||
                view.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_YES ||
                view is NativeVerticalViewport ||
                view is RecyclerView ||
                view.isScreenReaderFocusable() ||
                !view.contentDescription.isNullOrEmpty()
        }
        if (hasSemantics) add(view)
        else if (view is ViewGroup) repeat(view.childCount) {
            childrenCollect(layers, view.getChildAt(it))
        }
    }
}
