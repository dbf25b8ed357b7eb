/*
 * Shows a modal layer inside a host FrameLayout and undoes its effects on close. The overlay's
 * state fields hold what must be restored: each sibling's accessibility and focus settings, the
 * layer's translationZ, the previously focused view, and a closure that removes the back handler.
 * registerBack returns that closure, choosing an AndroidX dispatcher first, then the platform's on
 * API 33 and newer, or null when neither is found. close runs only once, and it does no undo work
 * if the overlay was never shown.
 */
package garravan.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcherOwner
import androidx.core.viewtree.getParentOrViewTreeDisjointParent

import app.garravan.reverb.R

/**
 * Modal layer over [host]. Closing unregisters back handling, removes the layer,
 * restores the siblings' accessibility and focus state, and returns focus.
 */
internal class NativeModalOverlay(
  val host: FrameLayout,
  val layer: View,
  val onBack: () -> Unit,
) : AutoCloseable {
  val siblings = ArrayList<SiblingState>()
  var shown = false
  var closed = false
  var unregisterBack: (() -> Unit)? = null
  var previousFocus: View? = null

  var previousTranslationZ = 0f

  // Makes the layer fill the host's padded bounds while it is attached to the host.
  fun relayout() {
    // Nothing is laid out after close or while the layer is outside the host. Size is floored at
    // 0: a 100 px host with 60 px of side padding on each side gives width 0.
    if (closed || layer.parent !== host) return
    val left = host.paddingLeft
    val top = host.paddingTop
    val width = (host.width - left - host.paddingRight).coerceAtLeast(0)
    val height = (host.height - top - host.paddingBottom).coerceAtLeast(0)
    layer.measure(
      View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY),
    )
    layer.layout(left, top, left + width, top + height)
  }

  override fun close() {
    if (closed) return
    // Setting closed before any other step makes repeat calls return at once, even if a step below
    // throws.
    closed = true
    if (!shown) return
    // The nested finally blocks make sure the layer removal, the restores and the focus return all
    // still run if unregistering or removal throws.
    try {
      unregisterBack?.invoke()
    } finally {
      unregisterBack = null
      try {
        if (layer.parent === host) host.removeView(layer)
      } finally {
        layer.translationZ = previousTranslationZ
        for (sibling in siblings) sibling.restore()
        siblings.clear()
        val oldFocus = previousFocus
        previousFocus = null
        // Return focus only to a view that is still attached, shown, and on the
        // host's window.
        if (oldFocus != null &&
          oldFocus.isAttachedToWindow &&
          oldFocus.isShown &&
          oldFocus.windowToken == host.windowToken
        ) {
          oldFocus.requestFocus()
        }
      }
    }
  }

  fun registerBack(): (() -> Unit)? {
    val convertedOnBack = onBack
    var activation: Context? = layer.context
    var activity: Activity? = null
    // This loop unwraps ContextWrapper layers until it reaches an Activity. It stops when
    // baseContext is null or returns itself, so it cannot spin forever.
    while (activation is ContextWrapper) {
      if (activation is Activity) {
        activity = activation
        break
      }
      val next = activation.baseContext
      if (next === activation || next == null) break
      activation = next
    }
    val callback = object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() = convertedOnBack()
    }
    var view: View? = layer
    var compatOwner: OnBackPressedDispatcherOwner? = null
    // The walk climbs parents through disjoint view trees and uses the first dispatcher owner
    // found in a view tag, so the nearest owner wins over the Activity.
    while (view != null) {
      compatOwner = view.getTag(R.id.view_tree_on_back_pressed_dispatcher_owner)
        as? OnBackPressedDispatcherOwner
      if (compatOwner != null) break
      view = view.getParentOrViewTreeDisjointParent() as? View
    }
    val backOwner = compatOwner ?: activity as? OnBackPressedDispatcherOwner
    if (backOwner != null) {
      val dispatcher = backOwner.onBackPressedDispatcher
      dispatcher.addCallback(callback)
      return callback::remove
    }
    // Below API 33 there is no platform dispatcher, so null means no back handling was registered.
    if (Build.VERSION.SDK_INT < 33) return null
    val dispatcher = layer.findOnBackInvokedDispatcher()
      ?: activity?.onBackInvokedDispatcher
      ?: return null
    val callback33 = OnBackInvokedCallback(convertedOnBack)
    dispatcher.registerOnBackInvokedCallback(
      OnBackInvokedDispatcher.PRIORITY_DEFAULT,
      callback33,
    )
    return { dispatcher.unregisterOnBackInvokedCallback(callback33) }
  }

  /**
   * Captures the view's settings at construction, so it must be built before the overlay changes
   * that sibling. restore then writes them back.
   */
  class SiblingState(val view: View) {
    val importance = view.importantForAccessibility
    val descendantFocusability = (view as? ViewGroup)?.descendantFocusability
    val focusableInTouchMode = view.isFocusableInTouchMode
    val focusable = view.focusable

    fun restore() {
      view.importantForAccessibility = importance
      if (view is ViewGroup) {
        view.descendantFocusability = checkNotNull(descendantFocusability)
      }
      view.isFocusableInTouchMode = focusableInTouchMode
      view.focusable = focusable
    }
  }

}
