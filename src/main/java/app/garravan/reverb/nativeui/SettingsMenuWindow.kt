/*
 * The popup window of a settings or action menu, shown below its anchor. It is the touch root of
 * the menu, so the menu's pointer binding dispatches every touch inside it, and it animates the
 * content in and out with SettingsMenuTransition: scale from 80% at the top edge and fade.
 * A touch outside the menu or Back asks the owner to dismiss (onDismissRequest); once a collapse
 * has finished, the popup is hidden and onGone runs.
 */
package app.garravan.reverb.nativeui

import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.garravan.reverb.NativePagerTouchRoot
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SettingsMenuWindow(
    private val anchor: View,
    private val content: SettingsMenuContent,
    private val density: DensityWithConverter,
    private val frameClock: MonotonicFrameClock,
    private val scope: CoroutineScope,
    pointerInput: SettingsMenuPointerBinding,
    private val onDismissRequest: () -> Unit,
    private val onGone: () -> Unit,
) : NativePagerTouchRoot(
    anchor.context,
    pointerInput.geometry::rootToScreen,
    pointerInput.geometry::coordinates,
    pointerInput.layout,
    pointerInput.geometry::begin,
    true,
), AutoCloseable {
    private val layer = SettingsMenuAnimationLayer(content)
    private val transition = SettingsMenuTransition()
    private val popup = PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
    private var animation: Job? = null
    private var restartClock = false
    private var hiding = false
    private var closed = false

    init {
        pointerInput.root = this
        clipChildren = false
        isFocusableInTouchMode = true
        addView(layer)
        applyTransition()
        popup.isOutsideTouchable = true
        popup.setBackgroundDrawable(null)
        popup.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        popup.setTouchInterceptor { _, event ->
            if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                onDismissRequest()
                true
            } else {
                false
            }
        }
        // The platform hides the popup itself on Back; the menu then counts as gone.
        popup.setOnDismissListener {
            if (!hiding) finishGone()
        }
    }

    fun show() {
        if (closed || popup.isShowing) return
        popup.showAsDropDown(anchor, 0, 0, Gravity.TOP or Gravity.START)
        expanded(true)
    }

    /** Animates towards the open or the collapsed pose; a finished collapse hides the window. */
    fun expanded(value: Boolean) {
        if (closed) return
        transition.retarget(value)
        if (animation?.isActive == true) return
        restartClock = true
        animation = scope.launch {
            while (true) {
                val running = frameClock.withFrameNanos { frameTime ->
                    if (restartClock) {
                        // Animations retargeted while idle start counting at this frame.
                        restartClock = false
                        transition.scaleChild.delay = frameTime
                        transition.alphaChild.delay = frameTime
                    }
                    transition.playTime = frameTime
                    transition.scaleChild.frame(frameTime, false)
                    transition.alphaChild.frame(frameTime, false)
                    applyTransition()
                    transition.scaleChild.animation != null || transition.alphaChild.animation != null
                }
                if (!running) break
            }
            transition.currentExpanded = transition.targetExpanded
            if (!transition.targetExpanded) hide()
        }
    }

    private fun applyTransition() {
        layer.pivotX = if (layoutDirection == LAYOUT_DIRECTION_RTL) layer.width.toFloat() else 0f
        layer.pivotY = 0f
        layer.scaleX = transition.scaleChild.value
        layer.scaleY = transition.scaleChild.value
        layer.alpha = transition.alphaChild.value
    }

    private fun hide() {
        hiding = true
        try {
            if (popup.isShowing) popup.dismiss()
        } finally {
            hiding = false
        }
        finishGone()
    }

    private fun finishGone() {
        animation?.cancel()
        animation = null
        if (!closed) onGone()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onDismissRequest()
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun close() {
        if (closed) return
        closed = true
        animation?.cancel()
        animation = null
        cancelPointerInput()
        hiding = true
        try {
            if (popup.isShowing) popup.dismiss()
        } finally {
            hiding = false
        }
    }
}
