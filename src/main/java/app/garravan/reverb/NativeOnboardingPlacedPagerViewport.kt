/*
 * Shows exactly three onboarding pages side by side and keeps attached as children only the pages
 * the current scroll offset shows, plus any page that holds focus or is listed for focus search.
 * onMeasure syncs layout direction and width into the pager, then reconcilePlaced decides which
 * pages to attach. onLayout positions each attached page by its index times the page width minus
 * the pager's absolute offset, mirrored for RTL, and draw renders the horizontal overscroll glow
 * or stretch around the content. Focus changes and rectangle requests launch coroutines in a scope
 * that exists only while attached; these coroutines both scroll this pager and forward the request
 * to the nearest bring-into-view ancestor.
 */
package app.garravan.reverb

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo

import garravan.ui.scroll.NativeBringIntoViewParent
import garravan.ui.scroll.NativeContentInViewOwner
import app.garravan.reverb.nativeui.NativeHorizontalOverscroll
import app.garravan.reverb.nativeui.NativeHorizontalStretchRenderer
import app.garravan.reverb.nativeui.nativeBringIntoViewLocalRect
import app.garravan.reverb.nativeui.nativeBringIntoViewSpec

import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.dp

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

internal class NativeOnboardingPlacedPagerViewport(
    context: Context,
    private val pager: NativeOnboardingPager,
    private val density: DensityWithConverter,
    private val pages: ArrayList<View>,
    private val overscroll: NativeHorizontalOverscroll,
    clock: MonotonicFrameClock,
    private val parentScope: CoroutineScope,
    private val placementChanged: () -> Unit,
) : ViewGroup(context), NativeBringIntoViewParent {
    /**
     * The scope lambda throws if attachedScope is null, so anything launched through contentInView
     * must start between attach and detach; focusedBounds supplies the rect of the currently
     * focused descendant.
     */
    private val contentInView =
        NativePagerContentInViewOwner(
            pager = pager,
            clock = clock,
            coroutineScope = { requireNotNull(attachedScope) },
            focusedBounds = ::focusedBounds,
            spec =
                NativePagerBringIntoViewSpec(
                    pager = pager,
                    defaultSpec = nativeBringIntoViewSpec(context),
                ),
        )

    // Bit i set means pages[i] is currently attached as a child.
    private var attachedPageMask = 0
    /**
     * Holds only the visible range; attachedPageMask can also include focused or focus-search
     * pages outside it.
     */
    var placedPages: IntRange = IntRange.EMPTY
        private set
    private var measuring = false
    /**
     * Created in onAttachedToWindow and cancelled and nulled on detach, so each
     * `attachedScope?.launch` silently does nothing while detached.
     */
    private var attachedScope: CoroutineScope? = null
    /**
     * Last view reported by requestChildFocus; cleared on clearChildFocus and on detach so
     * focusedBounds stops reporting it.
     */
    private var focusedDescendant: View? = null
    var sourceAccessibility: NativeOnboardingPagerAccessibility? = null
    /**
     * Page indices in this set stay attached even when off screen, because reconcilePlaced adds
     * them to the candidate mask.
     */
    private val focusSearchPages = linkedSetOf<Int>()

    init {
        // The bit-mask loops use `0 until 3` and the range is coerced to 0..2, so any other page
        // count would be silently mishandled.
        require(pages.size == 3)
        // Pages are laid out partly outside this view while scrolling; dispatchDraw applies its
        // own clip instead of the default one.
        clipChildren = false
        clipToPadding = false
        isFocusable = false
    }

    private fun focusedBounds(): Rect? {
        val descendant = focusedDescendant ?: return null
        // Returns null when either view is detached, so contentInView then has no focused rect to
        // keep visible.
        if (!isAttachedToWindow || !descendant.isAttachedToWindow) return null
        return nativeBringIntoViewLocalRect(
            descendant,
            Rect(0f, 0f, descendant.width.toFloat(), descendant.height.toFloat()),
        )
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
        // Only an explicit false hides the node; a null sourceAccessibility falls through to the
        // default node.
        if (sourceAccessibility?.isNodePresent() == false) return null
        return super.createAccessibilityNodeInfo()
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    /**
     * The parent must pass EXACTLY for both dimensions or check throws. The order matters:
     * direction is synced before updateLayout, contentInView learns the viewport width before any
     * bring-into-view math, and pages are attached before the attached ones are measured.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val activePager = pager
        check(
            MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY &&
                MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY,
        )
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        measuring = true
        try {
            val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
            // A direction change is written to the pager and announced before updateLayout, so the
            // new layout already uses the new direction.
            if (activePager.rtl != rtl) {
                activePager.rtl = rtl
                activePager.onChanged()
            }
            activePager.updateLayout(width, density)
            contentInView.measured(width)
            reconcilePlaced(width, height)
            forEachAttachedPage { page ->
                pages[page].measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
                )
            }
        } finally {
            // Reset in finally so an exception thrown during measurement does not leave the flag
            // set.
            measuring = false
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        place(width = right - left, height = bottom - top)
        // Accessibility hears of a layout change only when bounds changed; place reports a scroll
        // change on every layout.
        if (changed) sourceAccessibility?.layoutChanged()
    }

    private fun place(width: Int, height: Int) {
        val activePager = pager
        forEachAttachedPage { page ->
            val position = page.toLong() * activePager.pageWidthPx - activePager.layoutAbsoluteOffsetPx
            val x = (position * if (activePager.rtl) -1f else 1f).toInt()
            pages[page].layout(x, 0, x + width, height)
        }
        sourceAccessibility?.scrollChanged()
    }

    private fun reconcilePlaced(width: Int, height: Int) {
        val activePager = pager
        val range =
            if (width == 0) {
                // With zero width the range is fixed to page 2 alone, which also avoids dividing
                // by zero below.
                2..2
            } else {
                val pageWidth = width.toLong()
                // first is the offset divided by the width, rounded down, and last is rounded up.
                // With width 1000 and offset 1500 the range is 1..2; at offset 2000, exactly on a
                // page boundary, it is 2..2.
                val first =
                    (activePager.layoutAbsoluteOffsetPx / pageWidth).toInt()
                        .coerceIn(0, 2)
                val last =
                    ((activePager.layoutAbsoluteOffsetPx + pageWidth - 1L) / pageWidth)
                        .toInt()
                        .coerceIn(first, 2)
                first..last
            }
        // The page that holds focus stays attached so scrolling it off screen does not remove the
        // focused view.
        val focusedPage = pages.indexOfFirst { page -> page.hasFocus() }.takeIf { page -> page >= 0 }
        var candidateMask = 0
        for (page in range) candidateMask = candidateMask or (1 shl page)
        for (page in focusSearchPages) candidateMask = candidateMask or (1 shl page)
        if (focusedPage != null) candidateMask = candidateMask or (1 shl focusedPage)
        // Returns early when nothing changed, so placementChanged fires only on a real change.
        if (candidateMask == attachedPageMask && range == placedPages) return
        // Pages that are no longer candidates are removed first, so the index count below sees
        // only pages that stay.
        forEachAttachedPage { page -> if ((candidateMask and (1 shl page)) == 0) removeView(pages[page]) }
        for (page in 0 until 3) {
            if ((candidateMask and (1 shl page)) == 0 || pages[page].parent === this) continue
            // Keep children ordered by page index.
            val index = (0 until childCount).count { slot -> pages.indexOf(getChildAt(slot)) < page }
            addView(pages[page], index, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            // A page that is newly added is measured at once, so it has a size even if it is added
            // outside the measure loop.
            pages[page].measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
        }
        placedPages = range
        attachedPageMask = candidateMask
        // Called only after placedPages and attachedPageMask are updated, so the callback sees the
        // new state.
        placementChanged()
    }

    private inline fun forEachAttachedPage(action: (Int) -> Unit) {
        for (page in 0 until 3) if ((attachedPageMask and (1 shl page)) != 0) action(page)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Horizontally the clip is this view's width, which hides neighbouring pages laid out
        // outside it. Vertically it extends 30dp above and below, matching the padding used for
        // the stretch render node in draw.
        val overscroll = with(density) { 30.dp.roundToPx() }.toFloat()
        val save = canvas.save()
        try {
            canvas.clipRect(0f, -overscroll, width.toFloat(), height + overscroll)
            super.dispatchDraw(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    override fun draw(canvas: Canvas) {
        val width = width
        val height = height
        // geometryUnset marks the first draw, so the effects are released only when an earlier
        // size is replaced.
        val geometryUnset = overscroll.width == 0 && overscroll.height == 0
        val sizeChanged = overscroll.width != width || overscroll.height != height
        overscroll.width = width
        overscroll.height = height
        if (sizeChanged) {
            // Width and height are swapped because every edge effect is drawn on a canvas rotated
            // by 90 or 270 degrees.
            overscroll.left?.setSize(height, width)
            overscroll.right?.setSize(height, width)
            overscroll.leftNegation?.setSize(height, width)
            overscroll.rightNegation?.setSize(height, width)
        }
        if (!geometryUnset && sizeChanged) overscroll.release()
        // With zero size there is nothing to draw effects on, so the content is drawn plainly.
        if (overscroll.width <= 0 || overscroll.height <= 0) {
            super.draw(canvas)
            return
        }
        // Below API 31 the glow is painted after the content. The left edge rotates 270° and
        // shifts by -height, and the right edge rotates 90° and shifts by -width, so each effect's
        // top edge lies along that side; a true return means still animating and triggers
        // invalidate.
        if (Build.VERSION.SDK_INT < 31) {
            super.draw(canvas)
            var needsInvalidate = false
            if (NativeHorizontalOverscroll.getAnimating(overscroll.left)) {
                val save = canvas.save()
                try {
                    canvas.rotate(270f)
                    canvas.translate(-overscroll.height.toFloat(), 0f)
                    if (overscroll.leftEffect().draw(canvas)) needsInvalidate = true
                } finally {
                    canvas.restoreToCount(save)
                }
            }
            if (NativeHorizontalOverscroll.getAnimating(overscroll.right)) {
                val save = canvas.save()
                try {
                    canvas.rotate(90f)
                    canvas.translate(0f, -overscroll.width.toFloat())
                    if (overscroll.rightEffect().draw(canvas)) needsInvalidate = true
                } finally {
                    canvas.restoreToCount(save)
                }
            }
            if (needsInvalidate) overscroll.invalidate()
            return
        }
        // On API 31 and later, with hardware acceleration and any active effect, the content is
        // recorded into a render node that is taller by twice the padding. The stretch transform
        // is applied first, then the content is drawn shifted down by the padding, and the node is
        // drawn shifted up by the same amount, so the content lands where it normally sits.
        if (
            canvas.isHardwareAccelerated &&
                (
                    NativeHorizontalOverscroll.getAnimating(overscroll.left) ||
                        NativeHorizontalOverscroll.getStretched(overscroll.leftNegation) ||
                        NativeHorizontalOverscroll.getAnimating(overscroll.right) ||
                        NativeHorizontalOverscroll.getStretched(overscroll.rightNegation)
                    )
        ) {
            val render = overscroll.stretchRenderer ?: NativeHorizontalStretchRenderer().also { overscroll.stretchRenderer = it }
            val verticalPadding = overscroll.density.density * 30f
            val node = render.node
            node.setPosition(0, 0, canvas.width, verticalPadding.roundToInt() * 2 + canvas.height)
            val recordingCanvas = node.beginRecording()
            try {
                overscroll.drawStretchEffects(recordingCanvas)
                recordingCanvas.save()
                try {
                    recordingCanvas.translate(0f, verticalPadding)
                    super.draw(recordingCanvas)
                } finally {
                    recordingCanvas.restore()
                }
            } finally {
                node.endRecording()
            }
            val save = canvas.save()
            try {
                canvas.translate(0f, -verticalPadding)
                canvas.drawRenderNode(render.node)
            } finally {
                canvas.restoreToCount(save)
            }
        } else {
            // drawRenderNode needs a hardware-accelerated canvas, so on a software canvas the
            // effects are finished instead of staying stuck mid-animation.
            if (!canvas.isHardwareAccelerated) {
                overscroll.left?.finish()
                overscroll.right?.finish()
                overscroll.leftNegation?.finish()
                overscroll.rightNegation?.finish()
            }
            super.draw(canvas)
        }
    }

    override fun onAttachedToWindow() {
        val parentContext = parentScope.coroutineContext
        // A SupervisorJob that is a child of the parent's Job means one failing request does not
        // cancel its siblings, and cancelling parentScope cancels this scope. It is created before
        // super so that children attaching in super can already launch.
        attachedScope =
            CoroutineScope(
                parentContext + SupervisorJob(parentContext[Job]),
            )
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Cancelling the scope drops every pending bring-into-view request and suspended animation
        // along with the scope.
        focusedDescendant = null
        attachedScope?.cancel()
        attachedScope = null
        overscroll.left?.finish()
        overscroll.right?.finish()
        overscroll.leftNegation?.finish()
        overscroll.rightNegation?.finish()
        if (Build.VERSION.SDK_INT >= 31) {
            // Only the API 31 path creates stretchRenderer, and its display list is discarded
            // before the reference is dropped.
            overscroll.stretchRenderer?.node?.discardDisplayList()
        }
        overscroll.stretchRenderer = null
        super.onDetachedFromWindow()
    }

    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        val descendant = focused
        // Repeated focus on the same view does not start another scroll.
        if (focusedDescendant === descendant) return
        focusedDescendant = descendant
        var parent = descendant.parent
        // If a bring-into-view parent sits between the focused view and this viewport, that nearer
        // parent handles the request, so it returns here. The walk starts at the focused view's
        // parent, so the focused view itself never counts.
        while (parent is View && parent !== this) {
            if (parent is NativeBringIntoViewParent) return
            parent = parent.parent
        }
        attachedScope?.launch {
            bringDescendantIntoView(descendant) {
                // Bounds are re-read on each call and become null once the descendant detaches,
                // which drops the request.
                if (descendant.isAttachedToWindow) {
                    Rect(
                        left = 0f,
                        top = 0f,
                        right = descendant.width.toFloat(),
                        bottom = descendant.height.toFloat(),
                    )
                } else {
                    null
                }
            }
        }
    }

    override fun clearChildFocus(child: View?) {
        super.clearChildFocus(child)
        focusedDescendant = null
        // A relayout lets reconcilePlaced detach the formerly focused page if it is no longer
        // visible.
        requestLayout()
    }

    override fun requestChildRectangleOnScreen(child: View, rectangle: android.graphics.Rect, immediate: Boolean): Boolean {
        val requested =
            Rect(
                rectangle.left.toFloat(),
                rectangle.top.toFloat(),
                rectangle.right.toFloat(),
                rectangle.bottom.toFloat(),
            )
        attachedScope?.launch { bringDescendantIntoView(child) { requested } }
        // The request is always reported as handled; forwarding to ancestors happens through
        // bringDescendantIntoView instead of the default propagation.
        return true
    }

    /**
     * Runs two child coroutines at once and returns when both finish. The first scrolls this pager
     * until the rect is fully visible, and the second asks the nearest ancestor to show this
     * viewport's area for the rect, placed where it will be after this pager scrolls.
     */
    override suspend fun bringDescendantIntoView(
        descendant: View,
        boundsBlock: () -> Rect?,
    ) {
        val view = this

        // Re-evaluated on every call, and requires this viewport to have been measured. Example:
        // for a rect at 1200..1500 and a spec distance of 420, the ancestor is asked for
        // 780..1080.
        fun pagerRect(): Rect? {
            val childRect =
                if (view.isAttachedToWindow && view.isLaidOut) {
                    boundsBlock()
                } else {
                    null
                }
            val localRect =
                childRect?.let { rect ->
                    nativeBringIntoViewLocalRect(descendant, rect)
                } ?: return null
            val viewportSize = view.contentInView.viewportWidth
            check(viewportSize != null)
            val spec = view.contentInView.spec
            return localRect.translate(
                Offset(
                    -spec.calculateScrollDistance(
                        offset = localRect.left - 0f,
                        size = localRect.width,
                        containerSize = viewportSize,
                    ),
                    0f,
                ),
            )
        }
        coroutineScope {
            launch {
                val contentInView = view.contentInView
                // Kept as a lambda inside the Request so contentInView can re-read the bounds as
                // layout changes during the animation.
                val localRect = {
                    if (view.isAttachedToWindow && view.isLaidOut) {
                        boundsBlock()?.let { bounds ->
                            nativeBringIntoViewLocalRect(descendant, bounds)
                        }
                    } else {
                        null
                    }
                }
                localRect()?.let { bounds ->
                    if (!contentInView.isMaxVisible(bounds)) {
                        suspendCancellableCoroutine { continuation ->
                            if (
                                contentInView.requests.enqueue(NativeContentInViewOwner.Request(localRect, continuation)) &&
                                !contentInView.isAnimationRunning
                            ) {
                                contentInView.launchAnimation(0)
                            }
                        }
                    }
                }
            }
            launch {
                var ancestor = view.parent
                // Finds the nearest bring-into-view ancestor; plain views in between are skipped.
                while (ancestor is View && ancestor !is NativeBringIntoViewParent) {
                    ancestor = ancestor.parent
                }
                if (ancestor is NativeBringIntoViewParent) {
                    ancestor.bringDescendantIntoView(view, ::pagerRect)
                } else {
                    // Without such an ancestor, the rect is truncated to Int and passed to the
                    // platform request as non-immediate.
                    pagerRect()?.let { bounds ->
                        requestRectangleOnScreen(
                            android.graphics.Rect(
                                bounds.left.toInt(),
                                bounds.top.toInt(),
                                bounds.right.toInt(),
                                bounds.bottom.toInt(),
                            ),
                            false,
                        )
                    }
                }
            }
        }
    }

    /**
     * Supplies this viewport as the view that the bring-into-view interface works on.
     */
    override val bringIntoViewView: View
        get() = this
}
