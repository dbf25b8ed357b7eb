/*
 * Tracks the horizontal scroll position of a pager fixed at three pages (0 to 2) and keeps two
 * views of it in step: an absolute pixel offset, and a nearest page plus a fraction of a page.
 * updateLayout must run first, because every scroll waits for the first layout. All movement then
 * goes through scroll, which runs one block at a time under a mutex and whose ScrollScope.scrollBy
 * updates the offset and calls onChanged. fling and animateScrollToPage drive scrollBy from spring
 * animations. requestScrollToPage jumps straight to a page and marks the cached layout stale so
 * that the next scrollBy re-measures.
 */
package garravan.ui.reverb.onboarding

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import garravan.ui.MotionDurationScale
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.animate
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.ScrollPlayTime
import garravan.ui.unit.DensityWithConverter

/**
 * Scroll state of the three-page onboarding pager. All offset changes go through [scroll];
 * [fling] and [animateScrollToPage] settle the pager on a page.
 */
class NativeOnboardingPager(
  private val ownerScope: CoroutineScope,
  private var density: DensityWithConverter,
  internal val onChanged: () -> Unit,
) {
  /**
   * Completed by updateLayout; scroll and animateScrollToPage suspend on it. Later completions
   * have no further effect.
   */
  private val firstLayout = CompletableDeferred<Unit>()
  /**
   * Every scroll block runs through mutateWith on this mutex, so only one block changes the offset
   * at a time.
   */
  private val scrollMutex = MutatorMutex()

  /** Sub-pixel remainder carried between [ScrollScope.scrollBy] calls. */
  private var accumulator = 0f

  /** Absolute scroll offset in pixels, measured from the start of page 0. */
  var layoutAbsoluteOffsetPx: Long = 0L
    private set

  /**
   * Set only by updateLayout. The offset ranges from 0 to 2 * pageWidthPx, one page width per page
   * after the first.
   */
  var pageWidthPx: Int = 0
    private set

  /**
   * True only while a block passed to scroll is running; the finally block resets it even when the
   * block fails or is cancelled.
   */
  var isScrollInProgress: Boolean = false
    private set

  /** Read by [fling] to pick the snap direction. */
  var downUpX = 0f
  /**
   * fling only checks whether downUpY truncates to zero, together with downUpX, to decide whether
   * to use the pointer or the velocity for direction.
   */
  var downUpY = 0f

  /** Rounded to nearest page. */
  var currentPage: Int = 0
    /**
     * Ties round down: with a width of 1000, an offset of 1500 gives page 1 with fraction 0.5.
     */
    private set

  /**
   * Distance from the start of currentPage in pages. measureFromAbsolute keeps it within -0.5 to
   * 0.5.
   */
  internal var currentPageOffsetFraction: Float = 0f

  /** If not scrolling, return [currentPage] immediately; otherwise, return [settledPageState]. */
  val settledPage: Int
    get() = if (isScrollInProgress) settledPageState else currentPage

  /**
   * Captured when a scroll starts from rest, so it keeps the page the pager rested on for the
   * whole gesture.
   */
  private var settledPageState: Int = 0

  /** Page an ongoing fling or animation heads for; -1 when there is none. */
  var programmaticTarget: Int = -1
    /**
     * scroll resets it to -1 after its block returns; updateFlingTarget and animateScrollToPage
     * set it.
     */
    private set

  /** Left-most page currently drawn. */
  var firstVisiblePage = 0
    private set

  /**
   * Updated by scrollBy only when the offset really moves, so a clamped scroll keeps the previous
   * direction; targetPage reads it.
   */
  var lastScrolledForward = false
    private set

  /**
   * With a width of 1000, forward scrolling is possible while the offset is below 2000.
   */
  val canScrollForward: Boolean get() = layoutAbsoluteOffsetPx < 2L * pageWidthPx

  /**
   * True once the offset leaves 0 or a later page is drawn first.
   */
  val canScrollBackward: Boolean get() = firstVisiblePage != 0 || layoutAbsoluteOffsetPx > 0L

  /** In RTL, physical deltas and the snap direction flip. */
  var rtl: Boolean = false

  /**
   * Rebuilds the absolute offset from the current page and fraction at the new width. For example,
   * page 1 with fraction 0.25 at width 800 gives 800 - round(-200) = 1000, clamped to 0 to 1600. A
   * full measure follows, so the needsRemeasure flag is cleared. A negative width fails the
   * require check.
   */
  fun updateLayout(pageWidthPx: Int, density: DensityWithConverter) {
    require(pageWidthPx >= 0)
    this.density = density
    this.pageWidthPx = pageWidthPx
    measureFromAbsolute(
      (currentPage.toLong() * pageWidthPx - (-currentPageOffsetFraction * pageWidthPx).roundToInt())
        .coerceIn(0L, 2L * this.pageWidthPx),
    )
    needsRemeasure = false
    firstLayout.complete(Unit)
    onChanged()
  }

  /**
   * Derives page, first visible page and fraction from a pixel offset. For example, width 1000 and
   * offset 1600 give 1600 / 1000 = 1, plus 1 because 600 * 2 > 1000, so page 2 with fraction -0.4
   * and first visible page 1. A zero width keeps the current page, with fraction 0.
   */
  private fun measureFromAbsolute(layoutAbsoluteOffsetPx: Long) {
    this.layoutAbsoluteOffsetPx = layoutAbsoluteOffsetPx
    currentPage = if (pageWidthPx == 0) currentPage else {
      val roundedPage = (layoutAbsoluteOffsetPx / pageWidthPx).toInt() +
        if (layoutAbsoluteOffsetPx % pageWidthPx * 2 > pageWidthPx) 1 else 0
      roundedPage.coerceIn(0, 2)
    }
    firstVisiblePage = if (pageWidthPx == 0) currentPage else
      (layoutAbsoluteOffsetPx / pageWidthPx).toInt()
    currentPageOffsetFraction = if (pageWidthPx == 0) 0f else
      ((layoutAbsoluteOffsetPx - currentPage.toLong() * pageWidthPx).toFloat() / pageWidthPx)
        .coerceIn(-0.5f, 0.5f)
  }

  /** The settled page, or the page we're currently flinging to. */
  val targetPage: Int
    get() =
      (
        if (!isScrollInProgress) {
          // At rest the target is simply the nearest page.
          currentPage
        } else {
          // A running fling or animation names its target; otherwise a drag that has moved past
          // min(56 * density, half a page) picks a page by direction. With density 2 and width
          // 1000, that threshold is a fraction of 0.112.
          programmaticTarget.takeIf { it != -1 }
            ?: if (abs(currentPageOffsetFraction) >= abs(
                min(density.density * 56f, pageWidthPx / 2f) / pageWidthPx,
              )
            ) {
              // Dragging forward heads for the page after the first one drawn; dragging back stays
              // on the first one drawn.
              if (lastScrolledForward) firstVisiblePage + 1 else firstVisiblePage
            } else {
              currentPage
            }
        }
        ).coerceIn(0, 2)

  /** Converts a physical delta to layout space: negated unless in RTL. */
  fun physicalToLogicalDelta(delta: Float): Float = if (rtl) delta else -delta

  /** While this is set, [ScrollScope.scrollBy] re-measures instead of trusting the cached layout. */
  internal var needsRemeasure = false

  /**
   * One shared instance is handed to every scroll block.
   */
  private val scrollScope = ScrollScope()

  /** Waits for the first layout, then runs [block] exclusively under [scrollMutex]. */
  suspend fun scroll(
    priority: MutatePriority,
    block: suspend ScrollScope.() -> Unit,
  ) {
    // Scrolling before the first layout would use a page width of zero, so it waits.
    firstLayout.await()
    // Overlapping calls keep the page captured by the first one.
    if (!isScrollInProgress) {
      settledPageState = currentPage
    }
    scrollMutex.mutateWith(scrollScope, priority) {
      isScrollInProgress = true
      try {
        block()
      } finally {
        isScrollInProgress = false
      }
    }
    // Runs only after the block returns, so the target survives for the whole fling or animation.
    programmaticTarget = -1
  }

  inner class ScrollScope {
    /** Scrolls by [offset] pixels and returns the part that was consumed. */
    fun scrollBy(offset: Float): Float {
      // A NaN offset consumes nothing and leaves the state unchanged.
      if (offset.isNaN()) {
        return 0f
      }

      // Rebuilds the pixel offset from page and fraction rather than reading
      // layoutAbsoluteOffsetPx, which requestScrollToPage may have left stale.
      val oldAbsoluteOffsetPx =
        (currentPageOffsetFraction * pageWidthPx).roundToLong() + currentPage.toLong() * pageWidthPx
      // Whole pixels are applied and the rest carries over. A remainder of 0.3 plus an offset of
      // 0.4 makes 0.7, which applies 1 pixel and keeps -0.3.
      val newAccumulator = accumulator + offset
      val offsetAccumInt = newAccumulator.roundToLong()
      // Keep the sub-pixel remainder for the next call.
      accumulator = newAccumulator - offsetAccumInt

      // Offsets smaller than 0.0001 skip the layout work but are still reported as fully consumed.
      if (!(abs(offset) < 0.0001f)) {
        val absoluteTargetOffset = oldAbsoluteOffsetPx + offsetAccumInt
        val newLayoutInclusiveAbsoluteOffsetPx =
          absoluteTargetOffset.coerceIn(
            0L,
            2L * pageWidthPx,
          )
        val absoluteDelta = newLayoutInclusiveAbsoluteOffsetPx - oldAbsoluteOffsetPx
        if (absoluteDelta != 0L) {
          lastScrolledForward = absoluteDelta > 0L
        }
        // From here, the cheap path only adjusts the cached offset when the move stays inside the
        // current page slot and the nearest page does not change; every other case falls back to a
        // full measureFromAbsolute.
        val adjustedConsumed = absoluteDelta.toInt()
        val onePage = pageWidthPx
        // A zero width or a pending requestScrollToPage forces a full measure.
        if (onePage == 0 || needsRemeasure) {
          measureFromAbsolute(newLayoutInclusiveAbsoluteOffsetPx)
        } else {
          val offsetInPage = (layoutAbsoluteOffsetPx % onePage).toInt()
          val newOffsetInPage = offsetInPage + adjustedConsumed
          // The move crosses a page boundary, so the first visible page changes.
          if (newOffsetInPage !in 0 until onePage) {
            measureFromAbsolute(newLayoutInclusiveAbsoluteOffsetPx)
          } else {
            val newFraction = adjustedConsumed.toFloat() / onePage + currentPageOffsetFraction
            if (newFraction >= 0.5f || newFraction <= -0.5f) {
              // The nearest page changes, so re-measure.
              measureFromAbsolute(newLayoutInclusiveAbsoluteOffsetPx)
            } else {
              // Pixels back to the start of the first drawn page, and forward to the next one.
              // When the pager is aligned or on the last page, both gaps are the backward one.
              val gapBackward = -offsetInPage
              val gapForward =
                if (offsetInPage != 0 && firstVisiblePage != 2) onePage - offsetInPage else gapBackward
              // Only shift the cached layout when the scroll stays within the drawn pages.
              val fitsDrawnPages = if (adjustedConsumed > 0) {
                min(gapBackward + onePage, gapForward) > adjustedConsumed
              } else {
                min(-gapBackward, onePage - gapForward) > -adjustedConsumed
              }
              if (fitsDrawnPages) {
                // Fast path: shifts the offset and fraction in place, leaving currentPage and
                // firstVisiblePage as they are.
                layoutAbsoluteOffsetPx += absoluteDelta
                currentPageOffsetFraction =
                  adjustedConsumed.toFloat() / pageWidthPx + currentPageOffsetFraction
              } else {
                measureFromAbsolute(newLayoutInclusiveAbsoluteOffsetPx)
              }
            }
          }
        }
        onChanged()
        // When the move hits an end, only the pixels actually moved are reported, so the caller
        // can see the part left over; otherwise the full offset counts as consumed.
        if (newLayoutInclusiveAbsoluteOffsetPx != absoluteTargetOffset) {
          return absoluteDelta.toFloat()
        }
      }
      return offset
    }
  }

  /**
   * Snaps to a page with a spring, feeding every frame's delta to [deliverLogicalDelta].
   * Returns the velocity left over, in physical units.
   */
  suspend fun fling(
    perOrientationUnscaledVelocity: Float,
    deliverLogicalDelta: ScrollScope.(velocity: Float) -> Float,
  ): Float {
    // Converted once to layout space; the conversion is its own inverse, so the same call at the
    // end turns the result back.
    val velocity = physicalToLogicalDelta(perOrientationUnscaledVelocity)
    var remainingVelocity = 0f
    scroll(MutatePriority.Default) {
      // Stays null unless a frame runs with a duration scale of zero, which makes the snap
      // instant.
      var immediateSnapConsumed: Boolean? = null
      remainingVelocity = coroutineScope {
        // Points the target at currentPage before the snap distance is known.
        updateFlingTarget(0f)
        val negativeDirection =
          !((if (downUpX.toInt() == 0 && downUpY.toInt() == 0) -velocity else downUpX) > 0f)
        val offsetPx = layoutAbsoluteOffsetPx
        val widthPx = pageWidthPx
        val forwardAllowed = canScrollForward
        val backwardAllowed = canScrollBackward
        // lower is the distance back to the start of the current page, upper the distance forward
        // to the next one. For example, width 1000 and offset 1300 give page 1, lower -300 and
        // upper 700.
        val bounds = if (widthPx == 0) {
          NativePagerSnapBounds(0f, 0f)
        } else {
          val page = (offsetPx / widthPx).toInt().coerceIn(0, 2)
          val offsetInPage = (offsetPx % widthPx).toInt()
          var lower = (-offsetInPage).toFloat()
          var upper = if (offsetInPage != 0 && page != 2) (widthPx - offsetInPage).toFloat() else lower
          // At an end, the bound past that end is zeroed, and both bounds are zeroed when the
          // gesture also pushes past it.
          if (!forwardAllowed) {
            upper = 0f
            if (negativeDirection) {
              lower = 0f
            }
          }
          if (!backwardAllowed) {
            if (!negativeDirection) {
              upper = 0f
              lower = 0f
            } else {
              lower = 0f
            }
          }
          NativePagerSnapBounds(lower, upper)
        }

        val pointerX = downUpX
        val pointerY = downUpY
        val snapPageWidthPx = pageWidthPx
        val densityScale = density.density
        var logicalNegativeDirection =
          !((if (pointerX.toInt() == 0 && pointerY.toInt() == 0) -velocity else pointerX) > 0f)
        // In RTL the pointer's direction is mirrored before it is compared.
        if (rtl) {
          logicalNegativeDirection = !logicalNegativeDirection
        }
        val pointerPages = if (snapPageWidthPx == 0) 0f else pointerX / snapPageWidthPx
        val pointerPageFraction = pointerPages - pointerPages.toInt()
        val lower = bounds.lower
        val upper = bounds.upper
        // A velocity of at least 400 * density snaps by its sign. With density 2, a velocity of
        // 1000 passes 800 and picks upper, 700 in the example above.
        val snapTarget = if (abs(velocity) >= densityScale * 400f) {
          if (velocity > 0f) upper else lower
        } else if (abs(pointerPageFraction) > 0.5f) {
          if (logicalNegativeDirection) upper else lower
        } else {
          val pageWidth = snapPageWidthPx.toFloat()
          val passedThreshold =
            abs(pointerPages) >= abs(min(densityScale * 56f, pageWidth / 2f) / pageWidth)
          if (if (passedThreshold) !logicalNegativeDirection else abs(lower) < abs(upper)) lower else upper
        }

        // Counts down as pixels are delivered, so the target page follows the animation.
        var remainingDistance = snapTarget
        updateFlingTarget(snapTarget)
        var consumedDistance = 0f
        // A spring from 0 to the snap distance that starts at the fling velocity.
        val animation = TargetBasedAnimation(
          spring(stiffness = 400f, visibilityThreshold = 1f),
          FloatToVector,
          0f,
          snapTarget,
          AnimationVector1D(velocity),
        )
        // A frame clock is required in the coroutine context; checkNotNull throws without one.
        val frameClock = checkNotNull(coroutineContext[MonotonicFrameClock])
        val durationScale = coroutineContext[MotionDurationScale]
        durationScale?.scaleFactor
        // Advanced each frame by the duration scale, so the animation's time can run slower or
        // faster than the frames.
        val playTime = ScrollPlayTime()
        var lastVelocity = velocity
        var finished = false
        val onFrame: (Long) -> Unit = { frameTimeNanos ->
          val scaleFactor = durationScale?.scaleFactor ?: 1f
          val animationPlayTime = playTime.advance(scaleFactor, frameTimeNanos)
          val value = animation.getValueFromNanos(animationPlayTime)
          var delivered = 0f
          if (scaleFactor != 0f) {
            // With a scale of zero the animation time may not move, so the previous velocity is
            // kept.
            lastVelocity = animation.getVelocityVectorFromNanos(animationPlayTime).value
          }
          // Never run past the snap target.
          val clampedValue = when {
            // Clamping stops the spring from overshooting the target and coming back.
            snapTarget == 0f -> 0f
            if (snapTarget > 0f) value > snapTarget else value < snapTarget -> snapTarget
            else -> value
          }
          val delta = clampedValue - consumedDistance
          try {
            // Cancellation in the consumer ends the loop instead of propagating out of the frame
            // callback.
            delivered = deliverLogicalDelta(this@scroll, delta)
          } catch (e: CancellationException) {
            finished = true
          }
          if (scaleFactor == 0f) {
            // An instant snap counts as consumed only if the whole delta was taken without
            // cancellation.
            immediateSnapConsumed = !finished && delivered == delta
          }
          remainingDistance -= delivered
          updateFlingTarget(remainingDistance)
          consumedDistance += delivered
          finished = finished ||
            abs(delta - delivered) > 0.5f ||
            clampedValue != value ||
            animation.isFinishedFromNanos(animationPlayTime)
        }
        // The loop ends on cancellation, when more than half a pixel goes unconsumed, when the
        // value was clamped, or when the spring settles.
        while (!finished) {
          frameClock.withFrameNanos(onFrame)
        }

        // The leftover velocity is zero for a zero velocity and otherwise capped at the starting
        // velocity.
        var leftoverVelocity = lastVelocity
        if (velocity == 0f) {
          leftoverVelocity = 0f
        } else if (if (velocity > 0f) leftoverVelocity > velocity else leftoverVelocity < velocity) {
          leftoverVelocity = velocity
        }
        // Nothing is left over when the snap distance was fully consumed.
        if (immediateSnapConsumed ?: (snapTarget - consumedDistance == 0f)) 0f else leftoverVelocity
      }

      // Resets the target to currentPage.
      updateFlingTarget(0f)
      // Unless an instant snap failed, a fraction below 0.001 is snapped to exactly zero.
      if (immediateSnapConsumed != false) {
        val offsetFraction = currentPageOffsetFraction
        if (offsetFraction != 0f && abs(offsetFraction) < 0.001f) {
          requestScrollToPage(0f, currentPage)
        }
      }
    }
    return physicalToLogicalDelta(remainingVelocity)
  }

  /**
   * Sets page and fraction directly without clamping them; needsRemeasure makes the next scrollBy
   * rebuild the layout from them.
   */
  fun requestScrollToPage(pageOffsetFraction: Float, page: Int) {
    // An empty scroll at PreventUserInput priority goes through the mutex to interrupt the running
    // block.
    if (isScrollInProgress) {
      // Stop the running scroll.
      ownerScope.launch {
        scroll(MutatePriority.PreventUserInput) {}
      }
    }
    currentPage = page
    currentPageOffsetFraction = pageOffsetFraction
    needsRemeasure = true
    onChanged()
  }

  suspend fun animateScrollToPage(
    page: Int,
    animationSpec: SpringSpec<Float> = SpringSpec(),
  ) {
    // Returns at once when the pager already rests on the page, even before the first layout.
    if (page == currentPage && currentPageOffsetFraction == 0f) return
    firstLayout.await()
    page.coerceIn(0, 2).let {
      val currentPageOffset = 0f * pageWidthPx
      scroll(MutatePriority.Default) {
        val coercedTarget = it.coerceIn(0, 2)
        if (programmaticTarget != coercedTarget) {
          programmaticTarget = coercedTarget
          onChanged()
        }
        // Computes the pixel distance to the target page's start, clamped to the scroll range. For
        // example, width 1000, page 1 with fraction 0.2, going to page 0: round(-1000 - 200) =
        // -1200, from a base of 1200, so the distance is -1200.
        val delta = it - currentPage
        val convertLogicalDelta =
          (delta * pageWidthPx - currentPageOffsetFraction * pageWidthPx).roundToInt()
        val synchronizedSchedulingOffset =
          (currentPageOffsetFraction * pageWidthPx).roundToLong() +
            currentPage.toLong() * pageWidthPx
        val synchronizedInclusiveBaseLine =
          (synchronizedSchedulingOffset + convertLogicalDelta)
            .coerceIn(0L, 2L * pageWidthPx) - synchronizedSchedulingOffset
        val layoutDistanceRemainder = synchronizedInclusiveBaseLine + currentPageOffset
        var prevValue = 0f
        // Sums what scrollBy actually consumed, so a clamped frame does not put later frames off.
        animate(
          0f,
          layoutDistanceRemainder,
          0f,
          animationSpec,
        ) { value, _ ->
          prevValue += scrollBy(value - prevValue)
        }
      }
    }
  }

  /** Animates one page forward or back from the current page, as an accessibility scroll asks. */
  suspend fun animateScrollNative(forward: Boolean) {
    animateScrollToPage(if (forward) currentPage + 1 else currentPage - 1)
  }

  /** Moves [programmaticTarget] to the page [delta] pixels away from [currentPage]. */
  fun updateFlingTarget(delta: Float) {
    // For example, width 1000, currentPage 1 and delta 700 round to +1, giving page 2.
    val target =
      ((if (pageWidthPx == 0) 0f else delta / pageWidthPx).roundToInt() + currentPage).coerceIn(0, 2)
    // Skips onChanged when the target is unchanged.
    if (programmaticTarget == target) {
      return
    }
    programmaticTarget = target
    onChanged()
  }
}
