/*
 * Keeps the scroll position of a three-page horizontal pager in whole pixels and turns drags,
 * flings and programmatic page changes into that position. Movement enters through
 * ScrollScope.scrollBy, which clamps to zero through two page widths and either shifts the offset
 * in place or re-derives page, first visible page and fraction via measureFromAbsolute;
 * updateLayout re-derives them the same way after a width change. The scroll wrapper waits for the
 * first updateLayout, serialises work through scrollMutex and flags isScrollInProgress, so
 * updateLayout must run before any scroll starts. animateScrollToPage and fling record their
 * destination in programmaticTarget, which targetPage reports, and onChanged is invoked after
 * state changes so observers can redraw.
 */
package app.garravan.reverb

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.animation.core.AnimationState
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.animate
import garravan.ui.animation.core.animateTo
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex
import garravan.ui.unit.DensityWithConverter

/**
 * ownerScope only hosts the empty scroll launched by requestScrollToPage; density is replaced on
 * each updateLayout.
 */
class NativeOnboardingPager(
    private val ownerScope: CoroutineScope,
    private var density: DensityWithConverter,
    private val onChanged: () -> Unit,
) {

    /**
     * Page nearest the scroll position: a remainder of more than half a page rounds up.
     */
    var currentPage: Int = 0

    /**
     * Signed offset from the start of currentPage in page widths, kept within -0.5..0.5 by
     * measureFromAbsolute.
     */
    var currentPageOffsetFraction: Float = 0f

    var isScrollInProgress: Boolean = false

    val canScrollBackward: Boolean
        get() = firstVisiblePage != 0 || layoutAbsoluteOffsetPx > 0L

    val canScrollForward: Boolean
        get() = layoutAbsoluteOffsetPx < maxScrollAbsolutePx

    val settledPage: Int
        get() = if (isScrollInProgress) settledPageState else currentPage

    val targetPage: Int
        get() = (
            if (!isScrollInProgress) {
                currentPage
            } else {
                val targetFromProgress = programmaticTarget
                if (targetFromProgress != -1) {
                    targetFromProgress
                } else {
                    // Without a programmatic target, the page is chosen from how far the drag has
                    // moved. Example: density 2 and width 400 give min(112, 200) / 400 = 0.28, so
                    // a fraction of 0.3 moves to the neighbour in the last scroll direction.
                    val distanceToTarget =
                        abs(currentPageOffsetFraction)
                    val distanceToNearestTarget =
                        abs(min(56f * density.density, pageWidthPx / 2f) / pageWidthPx)
                    if (distanceToTarget >= distanceToNearestTarget) {
                        if (lastScrolledForward) firstVisiblePage + 1 else firstVisiblePage
                    } else {
                        currentPage
                    }
                }
            }
            ).coerceIn(0, PageCount - 1)

    /**
     * Completed by the first updateLayout; scroll and animateScrollToPage suspend on it so no
     * scroll runs before a page width exists.
     */
    private val firstLayout = CompletableDeferred<Unit>()
    private val scrollMutex = MutatorMutex()
    private val scrollScope = ScrollScope()

    /**
     * Total scroll distance in pixels from the start of page 0, in 0..maxScrollAbsolutePx.
     */
    internal var layoutAbsoluteOffsetPx = 0L

    /**
     * Page containing the left edge of the viewport, i.e. the floor of the absolute offset divided
     * by the width, unlike the rounded currentPage.
     */
    private var firstVisiblePage = 0

    internal var pageWidthPx = 0

    /**
     * -1 means no target; set by animatePage and updateFlingTarget, cleared when scroll returns
     * normally.
     */
    private var programmaticTarget = -1

    /**
     * Direction of the last nonzero consumed scroll, used by targetPage to pick the neighbour
     * page.
     */
    private var lastScrolledForward = false

    /**
     * Sub-pixel remainder carried between scrollBy calls so fractional deltas are not lost to
     * rounding.
     */
    private var accumulator = 0f

    private var settledPageState = 0

    /**
     * When both are zero after truncation, fling falls back to the velocity sign for the launch
     * direction.
     */
    private var downUpX = 0f

    private var downUpY = 0f

    internal var rtl = false

    /**
     * Set by requestScrollToPage, whose direct page change leaves layoutAbsoluteOffsetPx stale;
     * the next scrollBy then does a full measure instead of an incremental update.
     */
    private var needsRemeasure = false

    suspend fun animateScrollToPage(page: Int, spec: SpringSpec<Float>) {
        // Returns before waiting for layout when the pager already rests exactly on the page.
        if (page == currentPage && currentPageOffsetFraction == 0f) return
        firstLayout.await()
        val targetPage = page.coerceIn(0, PageCount - 1)
        // This evaluates to zero, so the animation ends at the start of the page.
        val targetOffset = pageWidthPx * 0f
        scroll { animatePage(targetPage, targetOffset, spec) }
    }

    private suspend fun ScrollScope.animatePage(page: Int, targetOffset: Float, spec: SpringSpec<Float>) {
        val targetPage = page.coerceIn(0, PageCount - 1)
        if (programmaticTarget != targetPage) {
            programmaticTarget = targetPage
            onChanged()
        }
        // Example: width 400, currentPage 0, fraction 0.25, page 2 gives totalDelta 800 - 100 =
        // 700, current 100, endValue 800 and an animation from 0 to 700.
        val totalDelta =
            (page - currentPage) * pageWidthPx - currentPageOffsetFraction * pageWidthPx
        val current =
            currentPage.toLong() * pageWidthPx + (currentPageOffsetFraction * pageWidthPx).roundToLong()
        val endValue = (current + totalDelta.roundToInt())
            .coerceIn(0L, maxScrollAbsolutePx)
        // previous sums what scrollBy actually consumed, so a frame blocked at a bound is retried
        // as part of the next delta.
        var previous = 0f
        animate(
            initialValue = 0f,
            targetValue = endValue - current + targetOffset,
            animationSpec = spec,
        ) { value, _ ->
            previous += scrollBy(value - previous)
        }
    }

    suspend fun fling(velocity: Float, deliverLogicalDelta: (ScrollScope, Float) -> Float): Float {
        // Negating is its own inverse, so the same call maps the remaining velocity back at the
        // end.
        val logicalVelocity = physicalToLogicalDelta(velocity)
        var remainingVelocity = 0f
        scroll {
            remainingVelocity = withContext(PinnedPagerFlingDurationScale.INSTANCE) {
                // Resets programmaticTarget to currentPage before the real target is known.
                updateFlingTarget(0f)
                val downUpDistance = if (downUpX.toInt() == 0 && downUpY.toInt() == 0) {
                    -logicalVelocity
                } else {
                    downUpX
                }
                val launchedRightwards = downUpDistance > 0f
                val absolute = layoutAbsoluteOffsetPx
                val size = pageWidthPx
                val hasForwardBound = canScrollForward
                val hasBackwardBound = canScrollBackward
                // The bounds are the pixel distances to the start of the current page and of the
                // next one. Example: width 400 and offset 500 give page 1, 100 px into it, so -100
                // and 300; at a page start both are 0 unless a missing scroll direction zeroes one
                // side.
                val bounds =
                    if (size == 0) {
                        NativePagerSnapBounds(0f, 0f)
                    } else {
                        val sizeLong = size.toLong()
                        val page = (absolute / sizeLong).toInt().coerceIn(0, PageCount - 1)
                        val inPageDistanceToPageStart = (absolute % sizeLong).toInt()
                        var absMinPx = -inPageDistanceToPageStart.toFloat()
                        var absMaxPx = if (inPageDistanceToPageStart != 0 && page != PageCount - 1) {
                            (size - inPageDistanceToPageStart).toFloat()
                        } else {
                            absMinPx
                        }
                        if (!hasForwardBound) {
                            absMaxPx = 0f
                            if (!launchedRightwards) absMinPx = 0f
                        }
                        if (!hasBackwardBound) {
                            absMinPx = 0f
                            if (launchedRightwards) absMaxPx = 0f
                        }
                        NativePagerSnapBounds(absMinPx, absMaxPx)
                    }
                val absMinPx = bounds.lower
                val absMaxPx = bounds.upper
                val forward = if (rtl) launchedRightwards else !launchedRightwards
                val pos = if (pageWidthPx == 0) 0f else downUpX / pageWidthPx
                // A velocity of at least 400 px per unit density picks the bound in the velocity
                // direction; slower flings defer to pickSnapTarget.
                val desiredTarget =
                    if (abs(logicalVelocity) >= 400f * density.density) {
                        if (logicalVelocity > 0f) absMaxPx else absMinPx
                    } else if (
                        pickSnapTarget(
                            pos = pos,
                            pageAvailableSize = pageWidthPx,
                            lowerBound = absMinPx,
                            upperBound = absMaxPx,
                            forward = forward,
                            density = density.density,
                        )
                    ) {
                        absMaxPx
                    } else {
                        absMinPx
                    }
                val targetOffsetPx = desiredTarget
                var remainingOffsetPx = targetOffsetPx
                updateFlingTarget(targetOffsetPx)
                var consumedPx = 0f

                // Settle onto the chosen snap bound with a fixed spring, starting from the fling velocity.
                val animationState = AnimationState(initialValue = 0f, initialVelocity = logicalVelocity)
                val spec = spring<Float>(
                    stiffness = 400f,
                    visibilityThreshold = 1f,
                )
                // Overshoot is not allowed: frames past the target are clamped to it, and a
                // clamped frame or a consumer taking more than half a pixel less than offered
                // stops the spring.
                animationState.animateTo(
                    targetValue = targetOffsetPx,
                    animationSpec = spec,
                    sequentialAnimation = logicalVelocity != 0f,
                ) {
                    var floatValue = value
                    if (targetOffsetPx == 0f) {
                        floatValue = 0f
                    } else if (
                        if (targetOffsetPx > 0f) {
                            floatValue > targetOffsetPx
                        } else {
                            floatValue < targetOffsetPx
                        }
                    ) {
                        floatValue = targetOffsetPx
                    }
                    val delta = floatValue - consumedPx
                    val consumed = try {
                        deliverLogicalDelta(this@scroll, delta)
                    } catch (e: CancellationException) {
                        cancelAnimation()
                        0f
                    }
                    remainingOffsetPx -= consumed
                    updateFlingTarget(remainingOffsetPx)
                    if (abs(delta - consumed) > 0.5f || floatValue != value) {
                        cancelAnimation()
                    }
                    consumedPx += consumed
                }
                // The returned velocity never exceeds the initial fling velocity in its own
                // direction, and is zero when the target was fully consumed.
                val damped = animationState.velocity
                val velocityLeft = if (logicalVelocity == 0f) {
                    0f
                } else {
                    val wrongDirection = if (logicalVelocity > 0f) {
                        damped > logicalVelocity
                    } else {
                        damped < logicalVelocity
                    }
                    if (wrongDirection) {
                        logicalVelocity
                    } else {
                        damped
                    }
                }
                return@withContext if (targetOffsetPx - consumedPx != 0f) velocityLeft else 0f
            }
            updateFlingTarget(0f)
            // A residue below 0.001 of a page is snapped to an exact page start.
            if (currentPageOffsetFraction != 0f &&
                abs(currentPageOffsetFraction) < 0.001f
            ) {
                requestScrollToPage(0f, currentPage)
            }
        }
        return physicalToLogicalDelta(remainingVelocity)
    }

    private fun pickSnapTarget(
        pos: Float,
        pageAvailableSize: Int,
        lowerBound: Float,
        upperBound: Float,
        forward: Boolean,
        density: Float,
    ): Boolean {
        // Returns true to choose upperBound. Past half a page, or beyond the 56 dp threshold used
        // by targetPage, the fling direction decides.
        val start = pos.toInt().toFloat()
        val diff = pos - start // progression within page
        if (abs(diff) > 0.5f) return forward
        val pageSize = pageAvailableSize.toFloat()
        val positionThreshold = abs(min(56f * density, pageSize / 2f) / pageSize)
        if (abs(pos) >= positionThreshold) {
            return forward
        }
        // otherwise snap to whichever bound is not the closer lower one
        return !(abs(lowerBound) < abs(upperBound))
    }

    /**
     * Rounds the remaining distance to whole pages. Example: 250 px left at width 400 is 0.625, so
     * one page beyond currentPage; onChanged fires only when the result differs.
     */
    fun updateFlingTarget(remainingOffsetPx: Float) {
        val pageSize = pageWidthPx
        val pageDelta = if (pageSize == 0) {
            0f
        } else {
            remainingOffsetPx / pageSize
        }
        val target = (pageDelta.roundToInt() + currentPage).coerceIn(0, PageCount - 1)
        if (programmaticTarget == target) return
        programmaticTarget = target
        onChanged()
    }

    fun physicalToLogicalDelta(physical: Float): Float {
        return if (rtl) {
            physical
        } else {
            -physical
        }
    }

    /**
     * Example: width 400 and offset 650 give quotient 1 and remainder 250, which is over half, so
     * page 2, first visible page 1 and fraction (650 - 800) / 400 = -0.375; offset 600 stays on
     * page 1 with fraction 0.5.
     */
    fun measureFromAbsolute(absolutePx: Long) {
        layoutAbsoluteOffsetPx = absolutePx
        val size = pageWidthPx
        currentPage =
            if (size == 0) {
                // Without a measured width, the current page is kept.
                currentPage
            } else {
                val sizeLong = size.toLong()
                val quotient = absolutePx / sizeLong
                val remainder = absolutePx % sizeLong
                (quotient.toInt() + if (remainder * 2 > sizeLong) 1 else 0)
                    .coerceIn(0, PageCount - 1)
            }
        val anchor = pageWidthPx
        firstVisiblePage = if (anchor == 0) currentPage else (absolutePx / anchor).toInt()
        currentPageOffsetFraction =
            if (anchor == 0) {
                0f
            } else {
                val offsetInPage = (absolutePx - currentPage.toLong() * anchor).toFloat()
                (offsetInPage / anchor).coerceIn(-0.5f, 0.5f)
            }
    }

    fun requestScrollToPage(pageOffsetFraction: Float, page: Int) {
        // An empty scroll launched on ownerScope contends for scrollMutex with the one running.
        if (isScrollInProgress) {
            ownerScope.launch {
                scroll { }
            }
        }
        currentPage = page
        currentPageOffsetFraction = pageOffsetFraction
        // Only page and fraction change here; layoutAbsoluteOffsetPx is refreshed on the next
        // scrollBy or updateLayout.
        needsRemeasure = true
        onChanged()
    }

    suspend fun scroll(
        priority: MutatePriority = MutatePriority.Default,
        block: suspend ScrollScope.() -> Unit,
    ) {
        firstLayout.await()
        // Only the outermost scroll records the starting page, so nested or overlapping scrolls
        // keep the original settled page.
        if (!isScrollInProgress) settledPageState = currentPage
        scrollMutex.mutateWith(scrollScope, priority) {
            isScrollInProgress = true
            onChanged()
            try {
                block()
            } finally {
                isScrollInProgress = false
                onChanged()
            }
        }
        // The target set during this scroll no longer applies once it completes.
        programmaticTarget = -1
    }

    fun updateLayout(pageSizePx: Int, density: DensityWithConverter) {
        // Negative widths throw IllegalArgumentException.
        require(pageSizePx >= 0)
        this.density = density
        pageWidthPx = pageSizePx

        // The pixel position is rebuilt from page and fraction at the new width, so the fraction
        // survives a resize. Example: page 1, fraction 0.25, new width 600 gives 600 + 150 = 750,
        // measured back as page 1 at 0.25.
        val oldValue = currentPage.toLong() * pageSizePx
        val newAbsoluteScroll =
            oldValue - (-currentPageOffsetFraction * pageSizePx).roundToInt()
        val newPageAbsoluteScroll = newAbsoluteScroll.coerceIn(0L, maxScrollAbsolutePx)
        measureFromAbsolute(newPageAbsoluteScroll)

        needsRemeasure = false
        // Later calls leave the already completed deferred unchanged.
        firstLayout.complete(Unit)
        onChanged()
    }

    private val PageCount: Int
        get() = 3

    private val maxScrollAbsolutePx: Long
        get() = (PageCount - 1).toLong() * pageWidthPx

    inner class ScrollScope {

        /**
         * Returns the full request when nothing was clamped, otherwise only the whole pixels
         * actually moved.
         */
        fun scrollBy(pixels: Float): Float {
            if (pixels.isNaN()) return 0f

            val scrollFloat = currentPage.toLong() *
                pageWidthPx + (currentPageOffsetFraction * pageWidthPx).roundToLong()
            // Example: accumulator 0.3 plus 2.4 px gives 2.7, moves 3 px and keeps -0.3 for the
            // next call.
            val newAbsoluteScroll = accumulator + pixels
            val diff = newAbsoluteScroll.roundToLong()
            accumulator = newAbsoluteScroll - diff
            val newScrollFloat = scrollFloat + diff

            val posY = newScrollFloat
            // Tiny requests report themselves consumed without moving, though the accumulator has
            // already absorbed them.
            if (abs(pixels) < 0.0001f) return pixels
            val targetPos = posY.coerceIn(0L, maxScrollAbsolutePx)
            val consumed = targetPos - scrollFloat
            if (consumed != 0L) lastScrolledForward = consumed > 0
            val consumedFloat = consumed.toFloat()

            val pageSizeScrolled = pageWidthPx
            if (pageSizeScrolled == 0 || needsRemeasure) {
                measureFromAbsolute(targetPos)
            } else {
                val scrollLong = layoutAbsoluteOffsetPx
                val oldSizeModulo = (scrollLong % pageSizeScrolled).toInt()
                val newSizeModulo = oldSizeModulo + consumed.toInt()
                val validNewSizeModulo = newSizeModulo in 0 until pageSizeScrolled
                val newOffset = consumedFloat / pageSizeScrolled + currentPageOffsetFraction
                // Distance to the next page boundary from the current in-page offset; at a page
                // start, or when the first visible page is the last one, it is minus that offset.
                val highMaxFirstPageScrollOffset =
                    if (oldSizeModulo != 0 && firstVisiblePage != PageCount - 1) {
                        pageSizeScrolled - oldSizeModulo
                    } else {
                        -oldSizeModulo
                    }
                // The in-place update keeps currentPage fixed, so it is valid only while the
                // fraction stays inside -0.5..0.5 and the offset stays within the current page.
                // Example: width 400 at offset 100 consuming 50 stays in place at 0.375; consuming
                // 120 reaches 0.55 and re-measures 220 as page 1 at -0.45.
                val needsRecalibration = (newOffset >= 0.5f || newOffset <= -0.5f) ||
                    // if we're going to pass this offset we need a recalibration
                    !validNewSizeModulo ||
                    if (consumed > 0) {
                        min(
                            -oldSizeModulo + pageSizeScrolled,
                            highMaxFirstPageScrollOffset,
                        ) <= consumed
                    } else {
                        min(
                            +oldSizeModulo,
                            pageSizeScrolled - highMaxFirstPageScrollOffset,
                        ) <= -consumed
                    }
                if (needsRecalibration) {
                    measureFromAbsolute(targetPos)
                } else {
                    layoutAbsoluteOffsetPx += consumed
                    currentPageOffsetFraction += (consumedFloat / pageWidthPx)
                }
            }

            onChanged()

            // posY is the unclamped position, so a difference means a bound stopped part of the
            // scroll.
            if (targetPos != posY) return consumedFloat

            return pixels
        }
    }
}
