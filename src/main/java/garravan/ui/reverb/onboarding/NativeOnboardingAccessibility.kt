/*
 * Builds a map from each semantically relevant view on an onboarding screen to an accessibility
 * node holding visibility flags and screen bounds. It walks the view tree from the topmost
 * children down. Each capture starts from a region covering the root minus the external occlusion
 * rectangles, and every opaque visited view subtracts its target bounds from that shared region,
 * so views drawn beneath lose whatever is covered. Geometry comes from two
 * NativeTextPlainAccessibility helpers, one clipped by the rules in clip and one unclipped.
 * Nothing is cached: every lookup rebuilds the whole map.
 */
package garravan.ui.reverb.onboarding

import android.graphics.Region
import android.view.View
import android.view.ViewGroup
import android.graphics.Rect as AndroidRect
import app.garravan.reverb.NativeOnboardingScreenView
import app.garravan.reverb.NativeOnboardingTouchBoundsKt
import java.util.IdentityHashMap
import garravan.ui.components.NativeDeterminateLinearProgress
import garravan.ui.components.NativeDiscreteSliderView
import garravan.ui.components.NativeExpansionView
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.geometry.Size
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.NativeTextPlainAccessibility
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.ParagraphView
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import garravan.ui.unit.nativeMergedRoleBoundsInScreen
import garravan.ui.unit.nativeTextSemanticsMatrix
import garravan.ui.unit.roundToIntRect

/**
 * The pager and preview lambdas are called again on every use, so each capture sees their current
 * values; additionalSemanticLeaf lets callers mark extra views where semanticChildren stops
 * descending.
 */
internal class NativeOnboardingAccessibility(
    private val root: NativeOnboardingScreenView,
    internal val pager: () -> View?,
    private val preview: () -> ReverbOnboardingPageLayout?,
    private val footer: OnboardingFooterView,
    private val externalOcclusion: () -> List<AndroidRect>,
    private val transformPolicy: NativeTextSemanticsTransformPolicy,
    private val additionalSemanticLeaf: (View) -> Boolean,
) : NativeSourceAccessibilityNodeProvider {
    /**
     * Clipped helper: its clipping follows clip, and the source window is the root's full size.
     */
    internal val geometry = NativeTextPlainAccessibility(
        host = root,
        clip = ::clip,
        sourceWindowBounds = { Rect(0f, 0f, root.width.toFloat(), root.height.toFloat()) },
        transformPolicy = transformPolicy,
    )
    /**
     * Unclipped helper: gives a view's full bounds in the root, used as a fallback target and as
     * the region for children of container-clipped rows.
     */
    private val unclipped = NativeTextPlainAccessibility(
        host = root,
        clip = { NativeTextSemanticsClip.Unclipped },
        transformPolicy = transformPolicy,
    )

    override fun snapshotNodes(): IdentityHashMap<View, NativeSourceAccessibilityNode> = capture()

    override fun invoke(view: View): NativeSourceAccessibilityNode = node(view)

    /**
     * Runs a full capture for a single lookup. Views that were skipped get a node with all flags
     * false and an empty rect.
     */
    fun node(view: View): NativeSourceAccessibilityNode =
        capture()[view] ?: NativeSourceAccessibilityNode(false, false, false, AndroidRect())

    internal fun capture(): IdentityHashMap<View, NativeSourceAccessibilityNode> {
        val output = IdentityHashMap<View, NativeSourceAccessibilityNode>()
        // Before attach and layout, sizes are zero and mapping is meaningless, so the map stays
        // empty.
        if (!root.isAttachedToWindow || !root.isLaidOut) return output
        val visible = Region(0, 0, root.width, root.height)
        // Example: a 1080x2000 root with a hole at (0,1800,1080,2000) leaves only rows 0 to 1800
        // visible.
        externalOcclusion().forEach { hole -> visible.op(hole, Region.Op.DIFFERENCE) }
        // Topmost children first, so they occlude the ones drawn beneath them.
        semanticChildren(root).asReversed()
            .forEach { child -> captureVisit(child, visible, nearestScrollContainer = false, output) }
        return output
    }

    private fun captureVisit(
        view: View,
        remaining: Region,
        nearestScrollContainer: Boolean,
        output: IdentityHashMap<View, NativeSourceAccessibilityNode>,
    ) {
        // An empty remaining region means everything here is already covered, so neither this view
        // nor its subtree gets a node.
        if (!view.isAttachedToWindow || view.visibility != View.VISIBLE || remaining.isEmpty) return
        // A null result from either helper drops the view together with its subtree.
        val visibility = geometry.capture(view, localRect = view.localBounds()) ?: return
        val visibleBounds = visibility.visibleBoundsInRoot
        val unclippedBounds = unclipped.capture(view, localRect = view.localBounds())?.visibleBoundsInRoot
            ?: return
        val mergedRow = view is NativeMergedRowAccessibilityHost
        val hostVisibleBounds = if (mergedRow) {
            // Grow the row to the 48dp minimum touch target and clip it on the way up to the root.
            val density = root.resources.displayMetrics.density
            val minTouchSize = Size(density * 48f, density * 48f)
            val width = view.width.toFloat()
            val height = view.height.toFloat()
            // Example: at density 2.75 the target is 132px, so a 100px-tall row grows by 16px
            // above and below; dimensions already at or above 48dp grow by 0.
            val horizontal = ((minTouchSize.width - width) / 2f).coerceAtLeast(0f)
            val vertical = ((minTouchSize.height - height) / 2f).coerceAtLeast(0f)
            var mapped = Rect(-horizontal, -vertical, width + horizontal, height + vertical)
            var current: View = view
            var clipped: Rect? = null
            // Maps the grown rect up the parent chain with each view's matrix and its offset
            // (left/top minus the parent's scroll), clipping at Rectangle-clip ancestors and at
            // the root. If the chain ends before the root, clipped stays null and the view is
            // skipped.
            while (true) {
                if (current === root) {
                    clipped = NativeOnboardingTouchBoundsKt.nativeOnboardingClipTouchBounds_r1_QZck(
                        mapped,
                        Size(root.width.toFloat(), root.height.toFloat()).packedValue,
                        minTouchSize.packedValue,
                    )
                    break
                }
                val parent = current.parent as? View ?: break
                if (clip(current) is NativeTextSemanticsClip.Rectangle) {
                    mapped = NativeOnboardingTouchBoundsKt.nativeOnboardingClipTouchBounds_r1_QZck(
                        mapped,
                        Size(current.width.toFloat(), current.height.toFloat()).packedValue,
                        minTouchSize.packedValue,
                    )
                    // A fully clipped row is kept as Rect.Zero, not null. Inside a scroll
                    // container, the unclipped fallback below can still apply; otherwise the
                    // intersection comes out empty and the view is skipped.
                    if (mapped.isEmpty) {
                        clipped = Rect.Zero
                        break
                    }
                }
                mapped = nativeTextSemanticsMatrix(current, transformPolicy).map(mapped).translate(
                    Offset(
                        (current.left - parent.scrollX).toFloat(),
                        (current.top - parent.scrollY).toFloat(),
                    ),
                )
                current = parent
            }
            clipped
        } else {
            visibleBounds
        }
        hostVisibleBounds ?: return
        // Within a container-clipped row, a child whose clipped box is empty falls back to its
        // unclipped bounds, so children scrolled out of view still get nodes.
        val target = if (nearestScrollContainer && hostVisibleBounds.isEmpty) {
            unclippedBounds
        } else {
            hostVisibleBounds
        }.roundToIntRect()
        val targetRect = AndroidRect(target.left, target.top, target.right, target.bottom)
        val path = Region(targetRect)
        // Region.op returns false on an empty result; such views are skipped with their subtrees
        // and remove nothing from remaining.
        if (!path.op(remaining, Region.Op.INTERSECT)) return
        val bounds = path.bounds
        val nativeGeometry = PlainTextAccessibilityGeometry(
            paragraphPositionInRoot = visibility.paragraphPositionInRoot,
            visibleBoundsInRoot = Rect(
                bounds.left.toFloat(),
                bounds.top.toFloat(),
                bounds.right.toFloat(),
                bounds.bottom.toFloat(),
            ),
            rootToScreen = visibility.rootToScreen,
        )
        // The preview's viewport and views under a fully transparent ancestor don't occlude what lies beneath.
        val transparent = view === preview()?.sourceVerticalViewport || run {
            // Walks up to the root; any ancestor with alpha at or below zero makes the view
            // transparent. A chain that ends before reaching the root counts as not transparent.
            var current: View? = view
            while (current != null) {
                if (current.alpha <= 0f) return@run true
                if (current === root) return@run false
                current = current.parent as? View
            }
            false
        }
        // The flags mean captured, transparent, and visible. Visible is set only for opaque views
        // whose clipped bounds are non-empty. The bounds are the intersection's bounding box,
        // converted to screen coordinates.
        output[view] = NativeSourceAccessibilityNode(
            true,
            transparent,
            !transparent && !visibleBounds.isEmpty,
            nativeMergedRoleBoundsInScreen(nativeGeometry, true),
        )

        val children = semanticChildren(view)
        var clippedByContainer = false
        // Only merged rows visited outside a clipped row check their container; nested rows inside
        // such a subtree are not rechecked.
        if (!nearestScrollContainer && mergedRow) {
            var container = view.parent as? View
            while (container != null && container !== root) {
                // Climbs to the nearest vertical viewport or pager ancestor and checks only that
                // one.
                if (container !is NativeVerticalViewport && container !== pager()) {
                    container = container.parent as? View
                    continue
                }
                var containerBounds = boundsInAncestor(view, container, view.localBounds()) ?: break
                val nativePreview = preview()
                // For the preview's viewport, bounds are mapped on into the preview and through
                // the preview's own matrix before comparing.
                if (nativePreview != null && container === nativePreview.sourceVerticalViewport) {
                    val previewBounds = boundsInAncestor(container, nativePreview, containerBounds) ?: break
                    containerBounds = nativeTextSemanticsMatrix(nativePreview, transformPolicy).map(previewBounds)
                }
                val width = container.width.toFloat()
                val height = container.height.toFloat()
                // The row counts as clipped when any edge lies outside 0..width or 0..height.
                // Example: a top of -40 clamps to 0, which differs, so the result is true.
                clippedByContainer = containerBounds != Rect(
                    maxOf(containerBounds.left, 0f),
                    maxOf(containerBounds.top, 0f),
                    minOf(containerBounds.right, width),
                    minOf(containerBounds.bottom, height),
                )
                break
            }
        }
        if (clippedByContainer) {
            // Children of a clipped row are tested against the row's own unclipped area, not the
            // shared region. They still subtract their bounds from that private region, leaving
            // the shared one untouched.
            val scrollBounds = unclippedBounds.roundToIntRect()
            val scrollText = Region(scrollBounds.left, scrollBounds.top, scrollBounds.right, scrollBounds.bottom)
            children.asReversed()
                .forEach { child -> captureVisit(child, scrollText, nearestScrollContainer = true, output) }
        } else {
            children.asReversed()
                .forEach { child -> captureVisit(child, remaining, nearestScrollContainer, output) }
        }
        // Subtracting after the children are visited keeps a view from occluding its own
        // descendants; transparent views never occlude.
        if (!transparent) remaining.op(targetRect, Region.Op.DIFFERENCE)
    }

    /**
     * Pager, vertical viewports, expansion views, children of NativeGroupLayout and the footer
     * buttons' content clip to their own size; every other view is unclipped.
     */
    private fun clip(view: View): NativeTextSemanticsClip {
        val disclosure = view === pager() ||
            view is NativeVerticalViewport ||
            view is NativeExpansionView ||
            view.parent is NativeGroupLayout
        val action = view === footer.back.content || view === footer.next.content
        return if (disclosure || action) {
            NativeTextSemanticsClip.Rectangle(
                Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()),
            )
        } else {
            NativeTextSemanticsClip.Unclipped
        }
    }

    /**
     * Returns null when ancestor is not on descendant's parent chain; otherwise the rect is in
     * ancestor's coordinates, scroll included.
     */
    private fun boundsInAncestor(
        descendant: View,
        ancestor: View,
        localRect: Rect,
    ): Rect? {
        var current: View = descendant
        var bounds: Rect = localRect
        while (current !== ancestor) {
            val parent = current.parent as? View ?: return null
            bounds = nativeTextSemanticsMatrix(current, transformPolicy).map(bounds).translate(
                Offset(
                    (current.left - parent.scrollX).toFloat(),
                    (current.top - parent.scrollY).toFloat(),
                ),
            )
            current = parent
        }
        return bounds
    }

    /**
     * Merged rows supply their own ordered children. Any other view gets a depth-first walk that
     * collects the nearest leaf-like descendants in child order, skipping invisible and
     * hide-descendants subtrees.
     */
    internal fun semanticChildren(view: View): List<View> {
        if (view is NativeMergedRowAccessibilityHost) {
            return view.mergedRowAccessibility.sourceState().orderedChildren
        }
        val children = mutableListOf<View>()
        fun visit(current: View) {
            if (current.visibility != View.VISIBLE ||
                current.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            ) {
                return
            }
            // A matching view is collected and not descended into here; its own children are
            // reached only when captureVisit recurses into it.
            if (
                current === pager() ||
                current is NativeVerticalViewport ||
                current is NativeMergedRowAccessibilityHost ||
                current is ParagraphView ||
                additionalSemanticLeaf(current) ||
                current is NativeDeterminateLinearProgress ||
                current.parent is NativeDiscreteSliderView ||
                (current is ReverbGlyphView && !current.contentDescription.isNullOrEmpty())
            ) {
                children += current
                return
            }
            if (current is ViewGroup) {
                for (index in 0 until current.childCount) {
                    visit(current.getChildAt(index))
                }
            }
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                visit(view.getChildAt(index))
            }
        }
        return children
    }

    companion object {
        /**
         * ParagraphView and progress views report their own semantic bounds; all other views use
         * their full width and height.
         */
        private fun View.localBounds(): Rect = if (this is ParagraphView) {
            originalAccessibilityBoundsInView()
        } else if (this is NativeDeterminateLinearProgress) {
            semanticsBoundsInView()
        } else {
            Rect(0f, 0f, width.toFloat(), height.toFloat())
        }
    }
}
