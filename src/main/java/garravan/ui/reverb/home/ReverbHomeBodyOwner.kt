/*
 * Drives a two-buffer card that flips between the one-shot and looping buffers, either by a
 * horizontal swipe or by a selection callback. Both inputs write into one shared
 * ReverbHomeBufferMotion, which holds the displayed buffer, a target, a pending commit and an
 * animated progress. render() turns that motion into a flip angle, a depth scale and the buffer
 * whose content to show, then binds the view. ViewFrameLoop repeats render while the progress
 * animates or a released target is still pending. close() stops frames and pointer input before
 * closing the view.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.view.View
import android.view.ViewConfiguration
import app.garravan.reverb.MaterialAppearanceRef
import app.garravan.reverb.NativeInputRoot
import app.garravan.reverb.ReverbService
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.common.NativeVerticalDrag
import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragAxis
import garravan.ui.input.phase.PhasePointerRoot
import garravan.ui.reverb.ReverbEnvironment

class ReverbHomeBodyOwner(
  context: Context,
  private var environment: ReverbEnvironment,
  private var state: ReverbHomeBodyState,
  persistedBuffer: ReverbService.BufferSlot,
  private var actions: ReverbHomeActions,
  scope: CoroutineScope,
  private val nativeInputRoot: NativeInputRoot,
  cache: ReverbHomeReadoutCache,
  appearance: MaterialAppearanceRef,
) : AutoCloseable {

  private var closed = false

  internal val motion = ReverbHomeBufferMotion(persistedBuffer)
  private val flipFrame = ReverbHomeFlipFrame()
  /**
   * Only the first callback differs from the plain actions: selecting a buffer starts an animated
   * flip, and only when nothing is saving, being dragged or already switching and the buffer is
   * not the one shown.
   */
  private val presentationActions = ReverbHomeActions(
    { buffer ->
      val durationScale = frames.durationScale
      if (!motion.saving && !motion.dragging && motion.target == null && buffer != motion.displayedBuffer) {
        motion.target = buffer
        motion.pendingCommit = buffer
        motion.animateTo(1f, durationScale)
      }
      render()
      requestFrame()
    },
    { this.actions.activateBuffer(it) },
    { this.actions.openBufferSettings(it) },
    { this.actions.exportFull(it) },
    { this.actions.exportCustom(it) },
    { this.actions.clearBuffer(it) },
    { this.actions.openLibrary() },
  )
  /**
   * The displayed buffer and saving flag as of the last render; a change in either aborts the
   * current drag.
   */
  private var pointerBuffer = persistedBuffer
  private var pointerSaving = state.saving

  internal val detector = NativeVerticalDrag(
    NativeDragAxis.HORIZONTAL,
    { ViewConfiguration.get(context).scaledTouchSlop.toFloat() },
    { _: Offset ->
      motion.dragPixels = 0f
      if (!motion.saving && motion.target == null) {
        // A drag always heads for the buffer that is not shown.
        motion.dragging = true
        motion.dragProgress = 0f
        motion.progressTarget = 0f
        motion.pendingCommit = null
        motion.target = if (motion.displayedBuffer == ReverbService.BufferSlot.ONE_SHOT) {
          ReverbService.BufferSlot.LOOPING
        } else {
          ReverbService.BufferSlot.ONE_SHOT
        }
        motion.progress.snap(0f)
      }
      render()
    },
    { delta: Float ->
      val width = view.swipeSurface.width.toFloat()
      if (motion.dragging) {
        motion.dragPixels += delta
        val fromOneShot = motion.displayedBuffer == ReverbService.BufferSlot.ONE_SHOT
        val dragPixels = motion.dragPixels
        // The surface width is 400 px. From ONE_SHOT, a drag of -100 px gives 100/400 = 0.25. A
        // rightward drag gives a negative value, which clamps to 0. So only a left swipe advances
        // from one-shot, and only a right swipe from looping.
        val progress = if (width <= 0f) {
          0f
        } else {
          ((if (fromOneShot) -dragPixels else dragPixels) / width).coerceIn(0f, 1f)
        }
        motion.dragProgress = progress
        motion.progress.snap(progress)
      }
      render()
    },
    {
      val durationScale = frames.durationScale
      if (motion.dragging) {
        val target = motion.target
        // Commit once the drag has covered enough of the surface.
        val commit = target != null && motion.dragProgress.coerceIn(0f, 1f) >= 0.16f
        motion.dragging = false
        if (commit) {
          motion.pendingCommit = target
          motion.animateTo(1f, durationScale)
        } else if (motion.dragProgress <= 0.001f) {
          motion.pendingCommit = null
          motion.target = null
          motion.progressTarget = 0f
          motion.progress.snap(0f)
        } else {
          motion.pendingCommit = null
          motion.animateTo(0f, durationScale)
        }
      }
      render()
      requestFrame()
    },
  ) {
    // A cancelled drag never commits. Its target is kept unless the drag barely moved, so the
    // return animation still has a buffer to flip away from.
    val durationScale = frames.durationScale
    if (motion.dragging) {
      motion.dragging = false
      motion.pendingCommit = null
      if (motion.dragProgress <= 0.001f) {
        motion.target = null
      }
      motion.animateTo(0f, durationScale)
    }
    render()
    requestFrame()
  }
  private val view = ReverbHomeBodyView(
    context,
    environment,
    nativeInputRoot,
    {
      // The view's pointer input passes through the detector first and is then dispatched to
      // nativeInputRoot.
      detector.withTransientPointerInput(
        interceptVerticalGestures = true,
        block = this.nativeInputRoot::dispatch,
      )
    },
    scope,
    cache,
    { value ->
      val durationScale = frames.durationScale
      if (!motion.saving && !motion.dragging && motion.target == null && value != motion.displayedBuffer) {
        motion.target = value
        motion.pendingCommit = value
        motion.animateTo(1f, durationScale)
        requestFrame()
      }
      render()
    },
    appearance,
  )
  internal val frames = ViewFrameLoop(view, scope, {
    // After close this is false, so no further frames run even if an animation was in flight.
    !closed && (motion.progress.running || (!motion.dragging && motion.target != null))
  }) {
    render()
  }

  private val attachment = object : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
      requestFrame()
    }

    // Resetting the detector on detach keeps a half-finished gesture from carrying over to the
    // next attach.
    override fun onViewDetachedFromWindow(v: View) {
      frames.cancel()
      detector.restart()
    }
  }

  init {
    view.addOnAttachStateChangeListener(attachment)
    // The motion is seeded with the persisted buffer before the first render, so the card starts
    // unflipped on that buffer.
    motion.bind(persistedBuffer, pointerSaving, frames.durationScale)
    render()
  }

  fun render() {
    if (closed) return
    val displayedBuffer = motion.displayedBuffer
    val progress = motion.progress
    val saving = state.saving
    // A new displayed buffer or saving flag ends a drag in the same way a cancel does.
    if (displayedBuffer != pointerBuffer || saving != pointerSaving) {
      pointerBuffer = displayedBuffer
      pointerSaving = saving
      val durationScale = frames.durationScale
      if (motion.dragging) {
        motion.dragging = false
        motion.pendingCommit = null
        if (motion.dragProgress <= 0.001f) {
          motion.target = null
        }
        motion.animateTo(0f, durationScale)
      }
      detector.restart()
    }
    val target = motion.target
    // Half-turn flip: turns away up to the midpoint, then comes in from the other side.
    flipFrame.degrees = if (target != null && motion.displayedBuffer != target) {
      val fraction = progress.value.coerceIn(0f, 1f)
      val direction = if (target == ReverbService.BufferSlot.ONE_SHOT) 1f else -1f
      // Target is LOOPING, so the direction is -1. At fraction 0.25 the angle is -45°. At 0.75 it
      // is (0.75-1)·(-1)·180 = 45°. The angle sweeps 0 to -90, jumps to 90, then returns to 0.
      if (fraction < 0.5f) direction * fraction * 180f else (fraction - 1f) * direction * 180f
    } else {
      0f
    }
    flipFrame.depthScale = if (target == null) {
      1f
    } else {
      // The depth scale is 1 at both ends and 0.94 at the midpoint. At a fraction of 0.25 it is
      // 0.5·0.06 + 0.94 = 0.97.
      abs(progress.value.coerceIn(0f, 1f) * 2f - 1f) * (1f - 0.94f) + 0.94f
    }
    // Content switches to the target at the midpoint, when the card is edge-on, so the swap is
    // hidden.
    val arrivalBuffer = motion.target?.takeIf { progress.value.coerceIn(0f, 1f) >= 0.5f }
      ?: motion.displayedBuffer
    view.bind(
      state = state,
      arrivalBuffer = arrivalBuffer,
      flipFrame = flipFrame,
      actions = presentationActions,
    )
  }

  fun requestFrame() {
    // After close this is a no-op, so late callbacks cannot restart the frame loop.
    if (!closed) frames.request()
  }

  override fun close() {
    // Repeated calls return here. Frames and the attach listener are removed before the pointer
    // input is cancelled and the drag is unwound, and the view is closed last.
    if (closed) return
    closed = true
    frames.cancel()
    view.removeOnAttachStateChangeListener(attachment)
    (view.swipeSurface as PhasePointerRoot).cancelPointerInput()
    val durationScale = frames.durationScale
    if (motion.dragging) {
      motion.dragging = false
      motion.pendingCommit = null
      if (motion.dragProgress <= 0.001f) {
        motion.target = null
      }
      motion.animateTo(0f, durationScale)
    }
    detector.restart()
    view.close()
  }
}
