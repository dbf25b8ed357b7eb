/*
 * Turns touch, key, hover and focus events for one host view into click and long-click callbacks,
 * and into press and state signals for an indication. Every indication call is queued with the
 * generation it belongs to and run later on the main looper by one drain runnable, which drops
 * entries whose generation has since been retired. bind and detached go through
 * retireInteractions, which bumps the generation, withdraws timers and cancels or exits at once
 * whatever was already delivered. deliveredPresses and deliveredStates record what the indication
 * has actually received, so release, cancel and exit go only to tokens that were entered.
 */
package garravan.ui.interaction.view

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.ViewParent

import app.garravan.reverb.CaptureControlMailbox

import java.util.ArrayDeque

import kotlin.math.max

import garravan.ui.graphics.Matrix

class ViewClickController(
  val host: View,
  val environment: NativeClickEnvironment,
  val indication: NativeClickIndication
) {
  /**
   * Tap-timeout, long-press and drain runnables are all posted here, so removeCallbacks on this
   * handler is how each is withdrawn.
   */
  val main = Handler(Looper.getMainLooper())
  /**
   * Keyed by key code; a down for a code already held is refused until its up removes the entry.
   */
  val keys = HashMap<Int, KeyGesture>()
  val pendingInteractions = ArrayDeque<QueuedInteraction>()
  /**
   * Insertion-ordered, so retireInteractions cancels presses in the order they were shown.
   */
  val deliveredPresses = linkedSetOf<NativePressToken>()
  val deliveredStates = linkedSetOf<NativeStateToken>()
  var binding: NativeClickBinding? = null
  var pointer: CaptureControlMailbox? = null
  /**
   * True from an admitted ACTION_DOWN until up or cancel; most returns from touch report it to the
   * caller.
   */
  var ownsTouchStream = false
  /**
   * Queued actions, pointer models and key gestures carry the value current when they were made;
   * incrementing it turns all of them stale.
   */
  var generation = 0L
  var attached = false
  /**
   * Keeps at most one drain posted, however many actions are enqueued before it runs.
   */
  var drainPosted = false
  var hover: NativeStateToken? = null
  var focus: NativeStateToken? = null
  /**
   * Recentred on each touch and hover; key presses use this point as their press position.
   */
  var pointerCenterX = 0f
  var pointerCenterY = 0f

  // Runs queued interactions, skipping those from a retired generation.
  val drain = Runnable {
    // Cleared before running, so an action that enqueues more work posts a fresh drain; the loop
    // runs to empty, so that drain may find nothing left.
    drainPosted = false
    while (pendingInteractions.isNotEmpty()) {
      val task = pendingInteractions.removeFirst()
      if (task.generation == generation) {
        task.action()
      }
    }
  }

  init {
    // Focus is shown through indication.stateEnter rather than the platform highlight.
    host.setDefaultFocusHighlightEnabled(false)
  }

  /**
   * Retires only when owner key, enabled flag or presence of a long-click callback changes. Focus
   * survives only when the owner key is the same and both bindings are enabled, e.g. an enabled
   * binding that only drops its long-click callback.
   */
  fun bind(value: NativeClickBinding?) {
    val old = binding
    if (
      old?.ownerKey != value?.ownerKey ||
      old?.enabled != value?.enabled ||
      (old?.onLongClick == null) != (value?.onLongClick == null)
    ) {
      retireInteractions(
        keepFocus = old?.ownerKey == value?.ownerKey && old?.enabled == true && value?.enabled == true
      )
    }
    binding = value
  }

  fun detached() {
    retireInteractions(keepFocus = false)
    attached = false
    binding = null
  }

  fun touch(
    event: MotionEvent,
    intercepted: Boolean = false,
    onOwnershipChanged: ((Boolean) -> Unit)? = null,
    parentInterested: Boolean? = null,
    classification: Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      event.classification
    } else 0
  ): Boolean {
    val current = binding ?: return false
    val enabled = current.enabled
    if (!attached || !host.isAttachedToWindow) return false
    if (event.actionMasked != MotionEvent.ACTION_CANCEL) {
      // A cancel keeps the last recorded centre.
      pointerCenterX = (host.width / 2).toFloat()
      pointerCenterY = (host.height / 2).toFloat()
    }
    // On Q and later a deep-press classification on any event after the down fires the long press
    // early, through the same checks as the timer.
    if (event.actionMasked != MotionEvent.ACTION_DOWN &&
      event.actionMasked != MotionEvent.ACTION_CANCEL &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      classification == MotionEvent.CLASSIFICATION_DEEP_PRESS
    ) {
      pointer?.let(::triggerPointerLongPress)
    }
    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // Any leftover pointer gesture is cancelled before a new down is judged.
        cancelPointer()
        ownsTouchStream = false
        // Intercepted, multi-pointer or environment-refused downs return false with
        // ownsTouchStream already cleared.
        if (intercepted || event.pointerCount != 1 || !environment.admitDown(event)) return false
        onOwnershipChanged?.invoke(false)
        ownsTouchStream = true
        // The model captures the current generation as its sequence, so a later retire makes owns
        // reject it.
        pointer = CaptureControlMailbox(
          generation,
          NativePressToken(event.x, event.y),
          enabled,
        )
        val model = pointer!!
        if (enabled) {
          val interestedParent = parentInterested ?: environment.interestedParent(event)
          // The press is shown at once unless an ancestor delays child pressed state.
          var delayPress = true
          if (!interestedParent) {
            val root = environment.nativeInputRoot ?: host
            // Walks ancestors from the root's parent upward; true if any ViewGroup asks to delay
            // its children's pressed state.
            fun descendantPending(value: ViewParent?): Boolean =
              (value as? ViewGroup)?.run {
                if (shouldDelayChildPressedState()) true else descendantPending(parent)
              } ?: false
            if (!descendantPending(root.parent)) {
              // failed marks that a press was enqueued: it prevents a second press and tells
              // cancelPointer and ACTION_UP that a cancel or release is due.
              if (!model.failed) {
                model.failed = true
                enqueue(model.sequence) {
                  deliveredPresses += (model.tickets as NativePressToken)
                  indication.press((model.tickets as NativePressToken))
                }
              }
              delayPress = false
            }
          }
          if (delayPress) {
            model.pending = Runnable {
              // The delayed press is shown only if this gesture is still owned after the tap
              // timeout.
              if (!owns(model)) return@Runnable
              model.pending = null
              if (!model.failed) {
                model.failed = true
                enqueue(model.sequence) {
                  deliveredPresses += (model.tickets as NativePressToken)
                  indication.press((model.tickets as NativePressToken))
                }
              }
            }
            main.postDelayed(model.pending as Runnable, ViewConfiguration.getTapTimeout().toLong())
          }
          // The long-press timer is armed only if a long-click callback exists at down time.
          if (current.onLongClick != null) {
            model.active = Runnable { triggerPointerLongPress(model) }
            main.postDelayed(model.active as Runnable, ViewConfiguration.getLongPressTimeout().toLong())
          }
        }
        // A disabled view still claims the stream, so it sees up and cancel, but shows no press
        // and arms no timers.
        return true
      }
      MotionEvent.ACTION_MOVE,
      MotionEvent.ACTION_POINTER_DOWN,
      MotionEvent.ACTION_POINTER_UP -> {
        val model = pointer ?: return ownsTouchStream
        // Once a long press is accepted, movement and interception no longer cancel the gesture.
        if (model.terminalAccepted) {
          onOwnershipChanged?.invoke(true)
          return true
        }
        if (intercepted) {
          // cancelPointer leaves ownsTouchStream set, so the stream is still reported as owned.
          cancelPointer()
          return ownsTouchStream
        }
        for (index in 0 until event.pointerCount) {
          val finger = event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER
          val pointerX = event.getX(index)
          val pointerY = event.getY(index)
          if (finger) {
            environment.isWithinStandaloneFingerTarget()
          }
          // Fingers may stray within the minimum touch target around a small view.
          val slopX = if (finger) {
            max(0f, environment.minimumTouchWidthPx - host.width) / 2f
          } else 0f
          val slopY = if (finger) {
            max(0f, environment.minimumTouchHeightPx - host.height) / 2f
          } else 0f
          // Any single pointer outside the slopped bounds cancels the whole gesture.
          if (
            pointerX < -slopX ||
            pointerX > host.width + slopX ||
            pointerY < -slopY ||
            pointerY > host.height + slopY
          ) {
            cancelPointer()
            return ownsTouchStream
          }
        }
        return ownsTouchStream
      }
      MotionEvent.ACTION_UP -> {
        val control = ownsTouchStream
        val model = pointer
        if (model != null) {
          if (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) {
            environment.isWithinStandaloneFingerTarget()
          }
          // Interception before a long press cancels; after one, the up is still handled normally.
          if (intercepted && !model.terminalAccepted) {
            cancelPointer()
            ownsTouchStream = false
            return control
          }
          onOwnershipChanged?.invoke(false)
          pointer = null
          val active = model.active
          val accepted = model.sequence
          (active as Runnable?)?.let(main::removeCallbacks)
          model.active = null
          // A click needs the model closed, its generation unchanged and the binding still
          // enabled.
          val liveSource = model.closed && accepted == generation && binding?.enabled == true
          if (liveSource) {
            val pending = model.pending
            // A tap released before the tap timeout never showed its press, so press and release
            // are queued together to give visible feedback.
            if (pending != null) {
              main.removeCallbacks(pending as Runnable)
              model.pending = null
              enqueue(accepted) {
                deliveredPresses += (model.tickets as NativePressToken)
                indication.press((model.tickets as NativePressToken))
                if (deliveredPresses.remove((model.tickets as NativePressToken))) indication.release((model.tickets as NativePressToken))
              }
            } else if (model.failed) {
              enqueue(accepted) {
                if (deliveredPresses.remove((model.tickets as NativePressToken))) indication.release((model.tickets as NativePressToken))
              }
            }
          }
          if (model.terminalAccepted) {
            environment.longPressOwnershipChanged(false)
          }
          // An accepted long press suppresses the click.
          if (liveSource && !model.terminalAccepted) binding?.onClick?.invoke()
        }
        ownsTouchStream = false
        return control
      }
      MotionEvent.ACTION_CANCEL -> {
        val control = ownsTouchStream
        // cancelHover also runs, so a touch cancel clears hover state too.
        cancelPointer()
        cancelHover()
        ownsTouchStream = false
        return control
      }
      else -> return ownsTouchStream
    }
  }

  fun key(event: KeyEvent): Boolean {
    val current = binding ?: return false
    // Disabled or detached views pass key events through unconsumed.
    if (!attached || !host.isAttachedToWindow || !current.enabled) return false
    if (!Matrix.isNativeClickActivationKey(event.keyCode)) return false
    return when (event.action) {
      KeyEvent.ACTION_DOWN -> {
        // Repeats and a second down for a held key return false, leaving the existing gesture
        // untouched.
        if (event.repeatCount != 0 || event.keyCode in keys) return false
        val sequence = generation
        val key = event.keyCode
        val model = KeyGesture(
          generation = sequence,
          press = NativePressToken(pointerCenterX, pointerCenterY),
        )
        keys[key] = model
        enqueue(sequence) {
          deliveredPresses += model.press
          indication.press(model.press)
        }
        if (current.onLongClick != null) {
          model.longPress = Runnable {
            val liveBinding = binding
            // Fires only if this exact gesture is still held for the key and no retire happened
            // since.
            if (keys[key] != model || model.generation != generation || !attached) return@Runnable
            if (liveBinding?.enabled == true) {
              model.longPress = null
              model.longTriggered = true
              liveBinding.onLongClick?.invoke()
            }
          }
          main.postDelayed(model.longPress!!, ViewConfiguration.getLongPressTimeout().toLong())
        }
        true
      }
      KeyEvent.ACTION_UP -> {
        // An up with no recorded down is not consumed.
        val model = keys.remove(event.keyCode) ?: return false
        model.longPress?.let(main::removeCallbacks)
        val canceled = event.isCanceled
        enqueue(model.generation) {
          if (deliveredPresses.remove(model.press)) {
            if (canceled) indication.cancel(model.press) else indication.release(model.press)
          }
        }
        // A canceled up, or one after the long press fired, gives no click.
        if (!canceled && !model.longTriggered) binding?.onClick?.invoke()
        true
      }
      else -> false
    }
  }

  fun hover(event: MotionEvent): Boolean {
    if (attached && host.isAttachedToWindow) {
      pointerCenterX = (host.width / 2).toFloat()
      pointerCenterY = (host.height / 2).toFloat()
    }
    // Recentring happens even when disabled; hover events are then not consumed and hover state is
    // left as is.
    if (!attached || binding?.enabled != true) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_HOVER_ENTER -> {
        // A repeated enter while a hover token exists is consumed but adds nothing.
        if (hover == null) {
          val token = NativeStateToken(NativeStateToken.Kind.HOVER)
          hover = token
          enqueue(generation) {
            deliveredStates += token
            indication.stateEnter(token)
          }
        }
        return true
      }
      MotionEvent.ACTION_HOVER_EXIT -> {
        val controlled = hover != null
        cancelHover()
        return controlled
      }
      else -> return false
    }
  }

  /**
   * Any call that is not an enabled, attached focus gain exits focus and cancels held keys.
   */
  fun focusChanged(focused: Boolean) {
    if (focused && attached && binding?.enabled == true) {
      if (focus == null) {
        val token = NativeStateToken(NativeStateToken.Kind.FOCUS)
        focus = token
        enqueue(generation) {
          deliveredStates += token
          indication.stateEnter(token)
        }
      }
    } else {
      val token = focus
      focus = null
      if (token != null) {
        enqueue(generation) {
          if (deliveredStates.remove(token)) indication.stateExit(token)
        }
      }
      cancelKeys()
    }
  }

  /**
   * Identity check plus generation: a model replaced by a newer down or outlived by a retire is
   * rejected.
   */
  fun owns(model: CaptureControlMailbox): Boolean =
    pointer === model && model.sequence == generation && attached && binding?.enabled == true

  fun cancel() {
    cancelPointer()
    ownsTouchStream = false
    cancelKeys()
    cancelHover()
  }

  /**
   * owns is checked again after longPressOwnershipChanged, since that environment call runs before
   * the callback and could rebind or detach. onPointerLongClick, when set, takes the press
   * position in place of the plain callback.
   */
  fun triggerPointerLongPress(model: CaptureControlMailbox) {
    if (!owns(model) || model.terminalAccepted) return
    val liveBinding = binding ?: return
    if (liveBinding.onLongClick == null) return
    (model.active as Runnable?)?.let(main::removeCallbacks)
    model.active = null
    model.terminalAccepted = true
    environment.longPressOwnershipChanged(true)
    if (!owns(model)) return
    val current = binding ?: return
    val callback = current.onLongClick ?: return
    val pointer = current.onPointerLongClick
    if (pointer != null) pointer((model.tickets as NativePressToken).x, (model.tickets as NativePressToken).y) else callback()
    host.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
  }

  /**
   * Leaves ownsTouchStream alone; callers that end the stream clear it themselves.
   */
  fun cancelPointer() {
    val model = pointer ?: return
    pointer = null
    (model.pending as Runnable?)?.let(main::removeCallbacks)
    (model.active as Runnable?)?.let(main::removeCallbacks)
    if (model.failed) {
      enqueue(model.sequence) {
        if (deliveredPresses.remove((model.tickets as NativePressToken))) indication.cancel((model.tickets as NativePressToken))
      }
    }
    if (model.terminalAccepted) {
      environment.longPressOwnershipChanged(false)
    }
  }

  /**
   * Each held key's cancel is queued under its own generation, so a key from a retired generation
   * shows nothing.
   */
  fun cancelKeys() {
    keys.values.forEach { model ->
      model.longPress?.let(main::removeCallbacks)
      enqueue(model.generation) {
        if (deliveredPresses.remove(model.press)) indication.cancel(model.press)
      }
    }
    keys.clear()
  }

  fun cancelHover() {
    hover?.let { token ->
      hover = null
      enqueue(generation) {
        if (deliveredStates.remove(token)) indication.stateExit(token)
      }
    }
  }

  /**
   * Unlike the cancel helpers, delivered presses and states are cancelled or exited synchronously,
   * because the queue that would carry them is cleared here. A kept focus token skips the exit and
   * is re-entered through the queue only if it was never delivered.
   */
  fun retireInteractions(keepFocus: Boolean) {
    val keptFocus = if (keepFocus) focus else null
    cancelPointer()
    keys.values.forEach { model -> model.longPress?.let(main::removeCallbacks) }
    keys.clear()
    ownsTouchStream = false
    hover = null
    focus = keptFocus
    // Bumped before the queue is cleared; the cancel cancelPointer enqueued above is dropped, and
    // the synchronous loop below covers it.
    generation += 1L
    main.removeCallbacks(drain)
    drainPosted = false
    pendingInteractions.clear()
    deliveredPresses.toList().forEach(indication::cancel)
    deliveredPresses.clear()
    deliveredStates.toList().forEach { token ->
      if (token !== keptFocus) {
        deliveredStates.remove(token)
        indication.stateExit(token)
      }
    }
    if (keptFocus != null && keptFocus !in deliveredStates) {
      enqueue(generation) {
        deliveredStates += keptFocus
        indication.stateEnter(keptFocus)
      }
    }
  }

  /**
   * The generation passed in is the one the action belongs to, which may differ from the current
   * generation; drain compares them when it runs.
   */
  fun enqueue(generation: Long, action: () -> Unit) {
    pendingInteractions.addLast(QueuedInteraction(generation, action))
    if (!drainPosted) {
      drainPosted = true
      main.post(drain)
    }
  }

  /**
   * One held activation key; longPress is the pending timer and longTriggered stops the click on
   * up.
   */
  class KeyGesture(
    val generation: Long,
    val press: NativePressToken
  ) {
    var longPress: Runnable? = null
    var longTriggered = false
  }

  data class QueuedInteraction(
    val generation: Long,
    val action: () -> Unit
  )
}
