/*
 * Ties view attachment to several owners chosen by classId. Attaching starts runtimes or requests
 * frames, and detaching stops them, cancels callbacks and resets drag or input state. The target
 * is cast to the owner type its classId expects, so a wrong pairing throws ClassCastException.
 */
package garravan.ui.components

import android.view.View
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import app.garravan.reverb.nativeui.LibraryPendingSaveRowPresentation
import app.garravan.reverb.nativeui.ReverbHomeBodyOwner
import garravan.ui.reverb.onboarding.OnboardingPermissionGroup

internal class NativeActionSheetAttachStateListener(private val target: Any, private val classId: Byte) : View.OnAttachStateChangeListener {
  override fun onViewAttachedToWindow(view: View) {
    when (classId) {
      0.toByte() -> (target as NativeActionSheet).apply {
        val lifecycle = anchorLifecycle
        // A null anchor lifecycle counts as started; otherwise the anchor must be at least
        // STARTED.
        runtime.setStarted(lifecycle == null || lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
      }
      1.toByte() -> (target as LibraryPendingSaveRowPresentation).updateMotion()
      2.toByte() -> Unit
      3.toByte() -> (target as NativeFloatingDialog).apply {
        runtime.setStarted(hostStarted())
        ViewCompat.requestApplyInsets(root)
        requestFrame()
      }
      4.toByte() -> (target as ReverbHomeBodyOwner).requestFrame()
    }
  }

  override fun onViewDetachedFromWindow(view: View) {
    when (classId) {
      0.toByte() -> (target as NativeActionSheet).runtime.setStarted(false)
      1.toByte() -> (target as LibraryPendingSaveRowPresentation).apply {
        // The driver is closed before it is set to null, so it does not keep running after detach.
        driver?.close()
        driver = null
        fill.snapTo(target)
        paint()
      }
      2.toByte() -> (target as NativeAnchoredDropdown.Session).retireFromDispatch()
      3.toByte() -> (target as NativeFloatingDialog).apply {
        runtime.setStarted(false)
        choreographer.removeFrameCallback(frameCallback)
        // The flag is reset after the frame callback is removed, so that a later attach can post a
        // new callback.
        callbackPosted = false
      }
      // The owner's own detach stops its frame loop and abandons any drag without committing it.
      4.toByte() -> (target as ReverbHomeBodyOwner).attachment.onViewDetachedFromWindow(view)
      else -> (target as OnboardingPermissionGroup).cancelPendingRowInput()
    }
  }
}
