/*
 * Builds an identity map from onboarding views to accessibility node records (visible,
 * transparent, a third flag, screen bounds) by walking semantic views topmost first and carving
 * each opaque node's rectangle out of a shared Region, so views underneath lose the area already
 * claimed. capture() seeds that region with the root minus external occlusion rectangles,
 * semanticChildren() decides which descendants become nodes, and captureVisit() computes each
 * node's bounds through a clipped and an unclipped geometry before recursing. Merged-row hosts get
 * a minimum 48dp touch target, and when a viewport or pager clips them their children are measured
 * against the host's unclipped painted bounds.
 */
package app.garravan.reverb

import garravan.ui.text.view.ParagraphView

import android.graphics.Rect as AndroidRect
import android.graphics.Region
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.CompressionSliderView
import app.garravan.reverb.nativeui.NativeMergedRowAccessibilityHost
import app.garravan.reverb.nativeui.NativePlainTextViewGeometry
import garravan.ui.text.view.NativeSourceAccessibilityNode
import app.garravan.reverb.nativeui.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import app.garravan.reverb.nativeui.NativeVerticalViewport
import app.garravan.reverb.nativeui.OnboardingFooterView
import app.garravan.reverb.nativeui.OnboardingIconView
import app.garravan.reverb.nativeui.OnboardingPageContentView
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import app.garravan.reverb.nativeui.ReverbGroupLayout
import app.garravan.reverb.nativeui.SettingsCalibrationProgressView
import garravan.ui.components.NativeExpansionView
import garravan.ui.text.view.NativeTextSemanticsClip.Rectangle
import garravan.ui.unit.nativeTextSemanticsMatrix
import app.garravan.reverb.nativeui.nativeMergedRoleBoundsInScreen
import java.util.IdentityHashMap
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.geometry.Size
import garravan.ui.unit.roundToIntRect

/** Onboarding-owned reader behind the source semantics provider. */
class NativeOnboardingAccessibility(
    val root: NativeOnboardingScreenView,
    val pager: () -> View?,
    val preview: () -> OnboardingPageContentView?,
    val footer: OnboardingFooterView,
    val externalOcclusion: () -> Iterable<AndroidRect>,
    val transformPolicy: NativeOnboardingSourceTextTransforms,
) : NativeSourceAccessibilityNodeProvider {
    /**
     * Clipped geometry: applies clip() at each ancestor and limits results to the root's own size.
     */
    val geometry = NativePlainTextViewGeometry(
        root = root,
        clipPolicy = NativeTextSemanticsClipPolicy(::clip),
        bounds = { Rect(0f, 0f, root.width.toFloat(), root.height.toFloat()) },
        transformPolicy = transformPolicy,
    )
    /**
     * Same geometry with every clip disabled; its bounds are what a view would paint, used as the
     * fallback area for children of a clipped merged host.
     */
    val unclipped = NativePlainTextViewGeometry(
        root = root,
        clipPolicy = NativeTextSemanticsClipPolicy { NativeTextSemanticsClip.Unclipped },
        transformPolicy = transformPolicy,
    )
    override fun invoke(view: View): NativeSourceAccessibilityNode = node(view)
    /**
     * Each snapshot runs a fresh capture, so the map reflects layout and scroll at call time only.
     */
    override fun snapshotNodes(): IdentityHashMap<View, NativeSourceAccessibilityNode> =
        capture()

    /**
     * A full capture runs for every single lookup; views that are not semantic, hidden, fully
     * occluded or queried before layout get a record with every flag false and an empty rect.
     */
    fun node(view: View): NativeSourceAccessibilityNode =
        capture()[view] ?: NativeSourceAccessibilityNode(
            false,
            false,
            false,
            AndroidRect(),
        )

    fun capture(): IdentityHashMap<View, NativeSourceAccessibilityNode> {
        val output = IdentityHashMap<View, NativeSourceAccessibilityNode>()
        // Before attach or layout the sizes are zero, so an empty map is returned and node() falls
        // back to its default record.
        if (!root.isAttachedToWindow || !root.isLaidOut) return output
        val roots = semanticChildren(root)
        val roundedRegion = Region(0, 0, root.width, root.height)
        // Windows drawn above the application (dialogs, system windows)
        // are removed from the capture region up front.
        externalOcclusion().forEach { roundedRegion.op(it, Region.Op.DIFFERENCE) }
        // Reversed index order visits the last-drawn child first, so it claims region area before
        // the siblings drawn beneath it.
        for (index in roots.indices.reversed()) {
            // The same Region instance is mutated by every visit, which is how earlier nodes
            // occlude later ones.
            captureVisit(this, geometry, unclipped, output, roots[index], roundedRegion, inheritedClip = false)
        }
        return output
    }

    fun semanticChildren(parent: View): List<View> {
        // Merged rows expose their own ordered children.
        if (parent is NativeMergedRowAccessibilityHost) {
            val source = parent.mergedRowAccessibility.sourceState()
            return source.orderedChildren
        }
        val output = ArrayList<View>()
        // Recurses through plain containers in child index order and stops at the first view of a
        // semantic kind, so nested semantic views are reached only through that view's own
        // semanticChildren call.
        fun visit(view: View) {
            // A non-visible view or one hiding its descendants prunes its whole subtree.
            if (
                view.visibility != View.VISIBLE ||
                view.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            ) return
            // Any match becomes a node and is not descended into here; an OnboardingIconView
            // counts only with a non-empty content description, otherwise it is treated like an
            // ordinary view.
            if (
                view === pager() ||
                view is NativeVerticalViewport ||
                view is NativeMergedRowAccessibilityHost ||
                view is ParagraphView ||
                view is SilenceCurveView ||
                view is SettingsCalibrationProgressView ||
                view.parent is CompressionSliderView ||
                (view is OnboardingIconView && view.contentDescription.isNullOrEmpty() == false)
            ) {
                output += view
                return
            }
            if (view is ViewGroup) {
                for (index in 0 until view.childCount) {
                    visit(view.getChildAt(index))
                }
            }
        }
        // The parent itself is never included; a parent that is not a ViewGroup yields an empty
        // list.
        if (parent is ViewGroup) {
            for (index in 0 until parent.childCount) {
                visit(parent.getChildAt(index))
            }
        }
        return output
    }

    /**
     * Clip rectangles are in the view's own local coordinates, 0 to width and 0 to height; the
     * same answer drives both the clipped geometry and the merged-row touch-target walk.
     */
    fun clip(view: View): NativeTextSemanticsClip =
        if (
            view === pager() ||
            view is NativeVerticalViewport ||
            view is NativeExpansionView ||
            view.parent is ReverbGroupLayout ||
            view === footer.back.content ||
            view === footer.next.content
        ) {
            Rectangle(Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
        } else {
            NativeTextSemanticsClip.Unclipped
        }

    /**
     * Maps a local rect up one parent at a time: the view's transform matrix, then its offset
     * minus the parent's scroll. Example with an identity matrix: local (0,0,4,4) in a view at
     * left 10, top 20, whose parent has scrollY 5, becomes (10,15,14,19). Returns null if the
     * chain runs out before reaching ancestor.
     */
    fun boundsInAncestor(source: View, ancestor: View, local: Rect): Rect? {
        var current = source
        var bounds = local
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

    companion object {
        /**
         * True when any view from this one up to root inclusive has alpha at or below zero; a
         * chain that never reaches root returns false.
         */
        fun View.transparentInChain(root: View): Boolean {
            var current: View? = this
            while (current != null) {
                if (current.alpha <= 0f) return true
                if (current === root) return false
                current = current.parent as? View
            }
            return false
        }

        fun captureVisit(
            owner: NativeOnboardingAccessibility,
            geometry: NativePlainTextViewGeometry,
            unclippedGeometry: NativePlainTextViewGeometry,
            output: IdentityHashMap<View, NativeSourceAccessibilityNode>,
            view: View,
            inheritedRegion: Region,
            inheritedClip: Boolean,
        ) {
            // An empty region means everything above already covers this area, so the whole
            // subtree is skipped without entries.
            if (!view.isAttachedToWindow || view.visibility != View.VISIBLE || inheritedRegion.isEmpty) return
            // If either geometry cannot capture the view, its children are skipped as well.
            val sourceRecord = geometry.capture(view, Offset.Zero, localBounds(view)) ?: return
            val ancestorClip = sourceRecord.visibleBoundsInRoot
            val paintRecord = unclippedGeometry.capture(view, Offset.Zero, localBounds(view)) ?: return
            val isMergedHost = view is NativeMergedRowAccessibilityHost
            // Non-merged views use the clipped bounds as they are; only merged hosts replace them
            // below.
            var visibleBounds: Rect? = ancestorClip
            if (isMergedHost) {
                // Merged rows keep at least a 48dp touch target around the view,
                // clipped by every rectangular ancestor clip up to the root.
                val root = owner.root
                val minimumTouchSize = Size(
                    48f * root.resources.displayMetrics.density,
                    48f * root.resources.displayMetrics.density,
                )
                // Example at density 2: the target is 96px, so a 40px-wide view gets an inset of
                // 28 and spans -28 to 68, while a 120px-wide view gets no inset.
                val insetX = ((minimumTouchSize.width - view.width.toFloat()) / 2f).coerceAtLeast(0f)
                val insetY = ((minimumTouchSize.height - view.height.toFloat()) / 2f).coerceAtLeast(0f)
                var bounds = Rect(
                    -insetX,
                    -insetY,
                    view.width.toFloat() + insetX,
                    view.height.toFloat() + insetY,
                )
                // At each Rectangle-clipping ancestor the grown bounds pass through
                // nativeOnboardingClipTouchBounds before being mapped into the parent; an empty
                // result ends the walk with Rect.Zero, and a detached chain gives null, which
                // records nothing.
                var current: View = view
                while (true) {
                    if (current === root) {
                        visibleBounds = bounds.nativeOnboardingClipTouchBounds(
                            Size(root.width.toFloat(), root.height.toFloat()),
                            minimumTouchSize,
                        )
                        break
                    }
                    val parentView = current.parent as? View
                    if (parentView == null) {
                        visibleBounds = null
                        break
                    }
                    if (owner.clip(current) is Rectangle) {
                        bounds = bounds.nativeOnboardingClipTouchBounds(
                            Size(current.width.toFloat(), current.height.toFloat()),
                            minimumTouchSize,
                        )
                        if (bounds.isEmpty) {
                            visibleBounds = Rect.Zero
                            break
                        }
                    }
                    bounds = nativeTextSemanticsMatrix(current, owner.transformPolicy).map(bounds).translate(
                        Offset(
                            (current.left - parentView.scrollX).toFloat(),
                            (current.top - parentView.scrollY).toFloat(),
                        ),
                    )
                    current = parentView
                }
            }
            val clipBounds = visibleBounds ?: return
            // Only inside an entered host does an empty clipped rect fall back to the painted
            // bounds, so children scrolled out of a viewport still get a position in the host's
            // region.
            val destination = (if (inheritedClip && clipBounds.isEmpty) {
                paintRecord.visibleBoundsInRoot
            } else {
                clipBounds
            }).roundToIntRect()
            val nodeRect = AndroidRect(
                destination.left,
                destination.top,
                destination.right,
                destination.bottom,
            )
            val clippedRegion = Region(nodeRect)
            // An empty intersection means the view is fully occluded or outside the region; the
            // view and its children are skipped and the region is left unchanged.
            if (!clippedRegion.op(inheritedRegion, Region.Op.INTERSECT)) return
            // This is the bounding box of the intersection, so a region with holes can leave the
            // box larger than the area actually still free.
            val bounds = clippedRegion.bounds
            val clipped = PlainTextAccessibilityGeometry(
                sourceRecord.paragraphPositionInRoot,
                Rect(
                    bounds.left.toFloat(),
                    bounds.top.toFloat(),
                    bounds.right.toFloat(),
                    bounds.bottom.toFloat(),
                ),
                sourceRecord.rootToScreen,
            )
            // The preview's source viewport is always treated as transparent, as is any view under
            // a zero-alpha ancestor.
            val transparent =
                view === owner.preview()?.sourceVerticalViewport || view.transparentInChain(owner.root)
            // The third flag is false for transparent views and when the clipped bounds are empty.
            output[view] = NativeSourceAccessibilityNode(
                true,
                transparent,
                !transparent && !ancestorClip.isEmpty,
                nativeMergedRoleBoundsInScreen(clipped, true),
            )
            val children = owner.semanticChildren(view)
            // A host is entered only when not already inside another entered host and its nearest
            // viewport or pager clips it.
            val entered =
                !inheritedClip &&
                isMergedHost &&
                run {
                    // Whether the nearest viewport or pager above the host
                    // clips the host's bounds.
                    var clippedAtViewport = false
                    var current: View? = view.parent as? View
                    while (current != null && current !== owner.root) {
                        val parent = current
                        if (parent is NativeVerticalViewport || parent === owner.pager()) {
                            // If the viewport cannot be reached through the parent chain, the loop
                            // stops with clippedAtViewport still false.
                            var ordinary = owner.boundsInAncestor(view, parent, localBounds(view)) ?: break
                            val previewView = owner.preview()
                            // For the preview viewport the bounds continue up to the preview view
                            // and pick up that view's own transform as well.
                            if (previewView != null && parent === previewView.sourceVerticalViewport) {
                                val unmapped = owner.boundsInAncestor(parent, previewView, ordinary) ?: break
                                ordinary = nativeTextSemanticsMatrix(previewView, owner.transformPolicy)
                                    .map(unmapped)
                            }
                            // Clamping to the parent's 0..width/height changes the rect only when
                            // it overflows; for example top -10 in a 500px-tall viewport becomes
                            // 0, so the host counts as clipped.
                            clippedAtViewport = ordinary != Rect(
                                maxOf(ordinary.left, 0f),
                                maxOf(ordinary.top, 0f),
                                minOf(ordinary.right, parent.width.toFloat()),
                                minOf(ordinary.bottom, parent.height.toFloat()),
                            )
                            break
                        }
                        current = current.parent as? View
                    }
                    clippedAtViewport
                }
            if (entered) {
                // Children get a fresh region built from the host's painted bounds, so earlier
                // occlusion does not limit them and their own carving never reaches the shared
                // region.
                val childClip = paintRecord.visibleBoundsInRoot.roundToIntRect()
                val childRegion = Region(
                    childClip.left,
                    childClip.top,
                    childClip.right,
                    childClip.bottom,
                )
                // Children are visited topmost first so later-drawn views
                // occlude the ones below them.
                for (index in children.indices.reversed()) {
                    captureVisit(
                        owner,
                        geometry,
                        unclippedGeometry,
                        output,
                        children[index],
                        childRegion,
                        inheritedClip = true,
                    )
                }
            } else {
                // Otherwise children carve the same shared region, keeping the inherited clip
                // flag.
                for (index in children.indices.reversed()) {
                    captureVisit(
                        owner,
                        geometry,
                        unclippedGeometry,
                        output,
                        children[index],
                        inheritedRegion,
                        inheritedClip,
                    )
                }
            }
            // The subtraction happens after the children, so children are recorded before their
            // parent's area is taken; the pre-intersection rect is removed, and transparent views
            // never occlude.
            if (!transparent) {
                inheritedRegion.op(nodeRect, Region.Op.DIFFERENCE)
            }
        }

        /**
         * Paragraph and calibration-progress views supply their own semantic bounds; every other
         * view uses its full local size.
         */
        fun localBounds(view: View): Rect = when (view) {
            is ParagraphView -> view.originalAccessibilityBoundsInView()
            is SettingsCalibrationProgressView -> view.semanticsBoundsInView()
            else -> Rect(0f, 0f, view.width.toFloat(), view.height.toFloat())
        }
    }
}
