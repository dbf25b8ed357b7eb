/*
 * Tracks one host View's touch, key, hover and focus gestures and turns them into press, release
 * and cancel calls and state enter and exit calls on the indication, plus onClick and onLongClick
 * on the current binding. Indication calls are not made directly: they are queued, each stamped
 * with the current generation, and run by a single drain Runnable posted on the main looper, which
 * skips stale or detached work. retireInteractions raises the generation, clears the queue and at
 * once cancels every delivered press and exits every delivered state except a retained focus; bind
 * and detached both go through it. deliveredPresses and deliveredStates record what the indication
 * has actually received, so release, cancel and exit fire only for those tokens. Tap-timeout and
 * long-press timers are posted on the same Handler and removed when their gesture ends.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeStateToken

import garravan.ui.interaction.view.NativePressToken

import garravan.ui.interaction.view.NativeClickIndication

import garravan.ui.interaction.view.NativeClickEnvironment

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
import java.util.ArrayDeque
import kotlin.math.max

/** Per-View click state machine that forwards press, hover and focus changes to the indication. */
class ReverbClickController(
  private val host: View,
  private val environment: NativeClickEnvironment,
  private val indication: NativeClickIndication,
) {
  /**
   * Drain runs the action only while its generation still equals the controller's generation.
   */
  data class QueuedInteraction(
    val generation: Long,
    val action: () -> Unit,
  )

  /**
   * enabledAtDown stores binding.enabled at ACTION_DOWN, so a gesture that began disabled never
   * presses or clicks even if the binding is enabled by ACTION_UP.
   */
  class PointerGesture(
    val generation: Long,
    val press: NativePressToken,
    val enabledAtDown: Boolean,
  ) {
    /**
     * Set once the press has been enqueued; release or cancel is enqueued only when this is true.
     */
    var pressQueued = false
    var longTriggered = false
    /**
     * Non-null only while the tap-timeout press is still posted; ACTION_UP uses this to enqueue
     * press and release together.
     */
    var delayedPress: Runnable? = null
    var longPress: Runnable? = null
  }

  /**
   * One held activation key, stored in keys under its key code; longTriggered suppresses onClick
   * on key up.
   */
  class KeyGesture(
    val generation: Long,
    val press: NativePressToken,
  ) {
    var longTriggered = false
    var longPress: Runnable? = null
  }

  private val main = Handler(Looper.getMainLooper())
  /**
   * At most one gesture per key code, so auto-repeat downs are refused rather than replacing the
   * held gesture.
   */
  private val keys = HashMap<Int, KeyGesture>()
  private val pendingInteractions = ArrayDeque<QueuedInteraction>()
  /**
   * Tokens whose press reached the indication and has not yet been released or cancelled;
   * insertion order sets the order in which retireInteractions cancels them.
   */
  private val deliveredPresses = LinkedHashSet<NativePressToken>()
  private val deliveredStates = LinkedHashSet<NativeStateToken>()
  /**
   * Raised only by retireInteractions; gestures and queued actions carry the value current when
   * they were created.
   */
  private var generation = 0L
  /**
   * Keeps at most one drain posted at a time.
   */
  private var drainPosted = false
  /** Set by the host when it attaches; queued work and new gestures run only while true. */
  var attached = false
  private var binding: NativeClickBinding? = null
  private var hover: NativeStateToken? = null
  private var focus: NativeStateToken? = null
  @JvmField internal var pointer: PointerGesture? = null
  /**
   * True from an admitted ACTION_DOWN until UP, CANCEL or cancel(); touch returns it for the rest
   * of the stream.
   */
  private var ownsTouchStream = false
  /**
   * Refreshed to the host centre by touch and hover with integer division (width 101 gives 50f);
   * key presses use it as their press position, 0f before any refresh.
   */
  @JvmField internal var pointerCenterX = 0f
  @JvmField internal var pointerCenterY = 0f
  /**
   * The loop re-checks the queue, so actions enqueued by a running action are handled in the same
   * pass.
   */
  private val drain = Runnable {
    drainPosted = false
    while (pendingInteractions.isNotEmpty()) {
      val interaction = pendingInteractions.removeFirst()
      // Work queued before the last retirement, or while detached, is dropped.
      if (
        interaction.generation == generation &&
          attached
      ) {
        interaction.action()
      }
    }
  }

  init {
    // Focus is shown through the indication's FOCUS state rather than the platform's default focus
    // highlight.
    host.defaultFocusHighlightEnabled = false
  }

  /**
   * Retires when enabled flips, onLongClick appears or disappears, or ownerKey changes; focus is
   * kept only if the owner is the same and the binding is enabled both before and after. Binding
   * from null always differs in enabled, so it retires without keeping focus.
   */
  fun bind(next: NativeClickBinding?) {
    val previous = binding
    val sameOwner = previous?.ownerKey == next?.ownerKey
    if (
      previous?.enabled != next?.enabled ||
        (previous?.onLongClick == null) != (next?.onLongClick == null) ||
        !sameOwner) {
      retireInteractions(sameOwner && previous?.enabled == true && next?.enabled == true)
    }
    binding = next
  }

  /**
   * Retiring with enabled false exits focus as well, and does so before attached drops so nothing
   * stale can drain.
   */
  fun detached() {
    retireInteractions(enabled = false)
    attached = false
    binding = null
  }

  /**
   * Returns whether this event is consumed. admittedModal gets false at down and up and true for
   * events after a long press; classification comes from the event on API 29 and later.
   */
  fun touch(
    event: MotionEvent,
    cancelled: Boolean = false,
    admittedModal: ((Boolean) -> Unit)? = null,
    interestedParentOverride: Boolean? = null,
    classification: Int = if (Build.VERSION.SDK_INT >= 29) event.classification else 0,
  ): Boolean {
    val current = binding ?: return false
    if (!attached || !host.isAttachedToWindow) return false
    val enabled = current.enabled
    if (event.actionMasked != MotionEvent.ACTION_CANCEL) {
      pointerCenterX = (host.width / 2).toFloat()
      pointerCenterY = (host.height / 2).toFloat()
    }
    // A deep-press classification on any event but DOWN or CANCEL fires the long press at once
    // instead of waiting for the timeout.
    if (
      event.actionMasked != MotionEvent.ACTION_DOWN &&
      event.actionMasked != MotionEvent.ACTION_CANCEL &&
      Build.VERSION.SDK_INT >= 29 &&
      classification == MotionEvent.CLASSIFICATION_DEEP_PRESS
    ) {
      pointer?.let(::triggerPointerLongPress)
    }

    when (event.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A new DOWN drops any earlier gesture; a cancel is enqueued only if its press was queued.
        cancelPointer()
        ownsTouchStream = false
        // On rejection ownsTouchStream stays false, so the rest of the stream returns false until
        // the next DOWN.
        if (cancelled || event.pointerCount != 1 || !environment.admitDown(event)) return false
        admittedModal?.invoke(false)
        ownsTouchStream = true
        // A gesture is created even when disabled so the stream is still consumed, but it never
        // presses or clicks.
        val gesture = PointerGesture(generation, NativePressToken(event.x, event.y), enabled)
        pointer = gesture
        if (enabled) {
          // Ancestor check walks up from nativeInputRoot, or the host if that is null, and stops
          // at the first ViewGroup whose shouldDelayChildPressedState() is true.
          val hasRegisteredAncestor =
            (interestedParentOverride ?: environment.interestedParent(event)) ||
              run {
                var parent: ViewParent? = (environment.nativeInputRoot ?: host).parent
                var interested = false
                while (parent is ViewGroup) {
                  if (parent.shouldDelayChildPressedState()) {
                    interested = true
                    break
                  }
                  parent = parent.parent
                }
                interested
              }
          // Without such an ancestor the press is enqueued at once; otherwise it waits the tap
          // timeout, so a scroll that starts within it can cancel before anything shows.
          if (!hasRegisteredAncestor) {
            gesture.pressQueued = true
            enqueue(gesture.generation) {
              deliveredPresses.add(gesture.press)
              indication.press(gesture.press)
            }
          } else {
            val delayed = Runnable {
              // A late timer does nothing once the gesture was replaced, retired, detached or
              // disabled.
              if (!owns(gesture)) return@Runnable
              gesture.delayedPress = null
              if (!gesture.pressQueued) {
                gesture.pressQueued = true
                enqueue(gesture.generation) {
                  deliveredPresses.add(gesture.press)
                  indication.press(gesture.press)
                }
              }
            }
            gesture.delayedPress = delayed
            main.postDelayed(delayed, ViewConfiguration.getTapTimeout().toLong())
          }
          if (current.onLongClick != null) {
            val longPress = Runnable { triggerPointerLongPress(gesture) }
            gesture.longPress = longPress
            main.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
          }
        }
        return true
      }
      MotionEvent.ACTION_UP -> {
        // Captured first because ownsTouchStream is reset below.
        val owned = ownsTouchStream
        val gesture = pointer
        if (gesture != null) {
          // A cancelled UP acts as a cancel, unless a long press already fired; then it finishes
          // normally so long-press ownership is released.
          if (cancelled && !gesture.longTriggered) {
            cancelPointer()
          } else {
            val wasModal = gesture.longTriggered
            admittedModal?.invoke(false)
            pointer = null
            val longPress = gesture.longPress
            val gestureGeneration = gesture.generation
            if (longPress != null) main.removeCallbacks(longPress)
            gesture.longPress = null
            // Example: enabled at down, but bind retired since then, so the generation differs and
            // neither release nor click happens here.
            val currentEnabled =
              gesture.enabledAtDown &&
                gestureGeneration == generation &&
                binding?.enabled == true
            if (currentEnabled) {
              val delayed = gesture.delayedPress
              // UP within the tap timeout: press and release are queued together so a quick tap
              // still shows feedback.
              if (delayed != null) {
                main.removeCallbacks(delayed)
                gesture.delayedPress = null
                enqueue(gestureGeneration) {
                  deliveredPresses.add(gesture.press)
                  indication.press(gesture.press)
                  if (deliveredPresses.remove(gesture.press)) indication.release(gesture.press)
                }
              } else if (gesture.pressQueued) {
                enqueue(gestureGeneration) {
                  if (deliveredPresses.remove(gesture.press)) indication.release(gesture.press)
                }
              }
            }
            if (wasModal) environment.longPressOwnershipChanged(false)
            // onClick is skipped once a long press fired.
            if (currentEnabled && !wasModal) binding?.onClick?.invoke()
          }
        }
        ownsTouchStream = false
        return owned
      }
      MotionEvent.ACTION_CANCEL -> {
        val owned = ownsTouchStream
        // CANCEL also ends hover.
        cancelPointer()
        cancelHover()
        ownsTouchStream = false
        return owned
      }
      // Pointer changes and moves fall through to the long-press and bounds checks below.
      MotionEvent.ACTION_POINTER_DOWN,
      MotionEvent.ACTION_POINTER_UP -> Unit
      MotionEvent.ACTION_MOVE -> Unit
      else -> return ownsTouchStream
    }

    // After a long press every later event is consumed and reported as modal.
    val gesture = pointer ?: return ownsTouchStream
    if (gesture.longTriggered) {
      admittedModal?.invoke(true)
      return true
    }
    if (cancelled) {
      cancelPointer()
      return ownsTouchStream
    }
    // Cancel once any pointer leaves the view; finger bounds are widened to the minimum touch size.
    for (index in 0 until event.pointerCount) {
      val x = event.getX(index)
      val y = event.getY(index)
      val finger = event.getToolType(index) == MotionEvent.TOOL_TYPE_FINGER
      val leftSlop = if (finger) max(0f, environment.minimumTouchWidthPx - host.width) / 2f else 0f
      val topSlop = if (finger) max(0f, environment.minimumTouchHeightPx - host.height) / 2f else 0f
      if (
        x < -leftSlop ||
          x > host.width + leftSlop ||
          y < -topSlop ||
          y > host.height + topSlop) {
        cancelPointer()
        break
      }
    }
    return ownsTouchStream
  }

  /**
   * The centre is refreshed even without a binding; disabled or unbound returns false without
   * ending an active hover.
   */
  fun hover(event: MotionEvent): Boolean {
    if (attached && host.isAttachedToWindow) {
      pointerCenterX = (host.width / 2).toFloat()
      pointerCenterY = (host.height / 2).toFloat()
    }
    val current = binding
    if (!attached || current == null || !current.enabled) return false
    when (event.actionMasked) {
      MotionEvent.ACTION_HOVER_ENTER -> {
        // A repeated enter keeps the existing token.
        if (hover == null) {
          val token = NativeStateToken(NativeStateToken.Kind.HOVER)
          hover = token
          enqueue(generation) {
            deliveredStates.add(token)
            indication.stateEnter(token)
          }
        }
        return true
      }
      MotionEvent.ACTION_HOVER_EXIT -> {
        // True only if a hover was active.
        val consumed = hover != null
        cancelHover()
        return consumed
      }
      else -> return false
    }
  }

  /**
   * Focus gained while disabled or detached is handled as focus loss, which also cancels held
   * keys.
   */
  fun focusChanged(focused: Boolean) {
    if (focused && attached && binding?.enabled == true) {
      if (focus == null) {
        val token = NativeStateToken(NativeStateToken.Kind.FOCUS)
        focus = token
        enqueue(generation) {
          deliveredStates.add(token)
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
   * Only DPAD_CENTER, ENTER, NUMPAD_ENTER and SPACE activate; other key actions return false.
   */
  fun key(event: KeyEvent): Boolean {
    val current = binding ?: return false
    if (!attached || !host.isAttachedToWindow || !current.enabled) return false
    val supported =
      event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
        event.keyCode == KeyEvent.KEYCODE_ENTER ||
        event.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
        event.keyCode == KeyEvent.KEYCODE_SPACE
    if (!supported) return false
    val code = event.keyCode
    when (event.action) {
      KeyEvent.ACTION_DOWN -> {
        if (keys.containsKey(code)) return false
        val gesture =
          KeyGesture(generation, NativePressToken(pointerCenterX, pointerCenterY))
        keys[code] = gesture
        enqueue(generation) {
          deliveredPresses.add(gesture.press)
          indication.press(gesture.press)
        }
        if (current.onLongClick != null) {
          val longPress = Runnable {
            val currentGesture = keys[code]
            // The timer acts only for the same held gesture in the same generation while attached
            // and enabled.
            if (currentGesture !== gesture || gesture.generation != generation || !attached) {
              return@Runnable
            }
            val active = binding ?: return@Runnable
            if (!active.enabled) return@Runnable
            // Unlike the pointer long press, no haptic feedback or long-press ownership change
            // happens here.
            gesture.longPress = null
            gesture.longTriggered = true
            active.onLongClick?.invoke()
          }
          gesture.longPress = longPress
          main.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
        }
      }
      KeyEvent.ACTION_UP -> {
        // Key up without a matching down is not consumed.
        val gesture = keys.remove(code) ?: return false
        gesture.longPress?.let(main::removeCallbacks)
        enqueue(gesture.generation) {
          if (deliveredPresses.remove(gesture.press)) indication.release(gesture.press)
        }
        if (!gesture.longTriggered) binding?.onClick?.invoke()
      }
      else -> return false
    }
    return true
  }

  /**
   * Ends every gesture and hover but leaves focus as it is.
   */
  fun cancel() {
    cancelPointer()
    ownsTouchStream = false
    cancelKeys()
    cancelHover()
  }

  fun cancelHover() {
    val token = hover
    hover = null
    if (token != null) {
      enqueue(generation) {
        if (deliveredStates.remove(token)) indication.stateExit(token)
      }
    }
  }

  /**
   * Held keys end with indication.cancel and no onClick.
   */
  fun cancelKeys() {
    val current = keys.values.toList()
    current.forEach { gesture ->
      gesture.longPress?.let(main::removeCallbacks)
      enqueue(gesture.generation) {
        if (deliveredPresses.remove(gesture.press)) indication.cancel(gesture.press)
      }
    }
    keys.clear()
  }

  /**
   * ownsTouchStream is left to callers; long-press ownership is handed back if the long press
   * fired.
   */
  fun cancelPointer() {
    val gesture = pointer ?: return
    pointer = null
    gesture.delayedPress?.let(main::removeCallbacks)
    gesture.longPress?.let(main::removeCallbacks)
    if (gesture.pressQueued) {
      enqueue(gesture.generation) {
        if (deliveredPresses.remove(gesture.press)) indication.cancel(gesture.press)
      }
    }
    if (gesture.longTriggered) environment.longPressOwnershipChanged(false)
  }

  /**
   * Presses and states are ended synchronously rather than queued, because the queue is cleared
   * and the new generation would drop queued exits. With enabled true the focus token stays
   * delivered and is not exited.
   */
  fun retireInteractions(enabled: Boolean) {
    val retainedFocus: NativeStateToken? = focus.takeIf { enabled }
    cancelPointer()
    val currentKeys = keys.values.toList()
    currentKeys.forEach { it.longPress?.let(main::removeCallbacks) }
    keys.clear()
    ownsTouchStream = false
    hover = null
    focus = retainedFocus
    generation++
    main.removeCallbacks(drain)
    drainPosted = false
    pendingInteractions.clear()
    val activePresses = deliveredPresses.toList()
    activePresses.forEach(indication::cancel)
    deliveredPresses.clear()
    val activeStates = deliveredStates.toList()
    activeStates.forEach { token ->
      if (token !== retainedFocus) {
        deliveredStates.remove(token)
        indication.stateExit(token)
      }
    }
    val currentFocus = retainedFocus
    // A retained focus that is not currently shown is delivered again.
    if (currentFocus != null && currentFocus !in deliveredStates) {
      enqueue(generation) {
        deliveredStates.add(currentFocus)
        indication.stateEnter(currentFocus)
      }
    }
  }

  /**
   * Owned means the gesture is still current and the controller is attached with an enabled
   * binding.
   */
  fun owns(gesture: PointerGesture): Boolean {
    val gestureCurrent = pointer === gesture && gesture.generation == generation
    val accessibilityCurrent = attached && (binding?.enabled == true)
    return gestureCurrent && accessibilityCurrent
  }

  /**
   * Called by the long-press timer or a deep press; owns is checked again after the environment
   * call so onLongClick and haptics are skipped if ownership was lost during it.
   */
  fun triggerPointerLongPress(gesture: PointerGesture) {
    if (!owns(gesture) || gesture.longTriggered || binding?.onLongClick == null) return
    gesture.longPress?.let(main::removeCallbacks)
    gesture.longPress = null
    gesture.longTriggered = true
    environment.longPressOwnershipChanged(true)
    if (owns(gesture)) {
      binding?.onLongClick?.invoke()
      host.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    }
  }

  /**
   * Posts the drain only when none is pending; drain resets the flag before running.
   */
  fun enqueue(generation: Long, action: () -> Unit) {
    pendingInteractions.addLast(QueuedInteraction(generation, action))
    if (!drainPosted) {
      drainPosted = true
      main.post(drain)
    }
  }
}
