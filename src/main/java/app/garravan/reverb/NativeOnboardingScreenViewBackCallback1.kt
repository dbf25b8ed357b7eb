/*
 * Feeds system back gestures into the onboarding view's backMotion. Start and progress events
 * record the swipe edge and progress, then redraw. Cancel hands off to cancelBack. A completed
 * press either commits at once or runs a per-frame loop until advanceBack reports done. The
 * callback is created disabled.
 */
package app.garravan.reverb

import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class NativeOnboardingScreenViewBackCallback1(private val view: NativeOnboardingScreenView) : OnBackPressedCallback(false) {
    override fun handleOnBackStarted(backEvent: BackEventCompat) {
        view.beginBack()
        view.backEdge = backEvent.swipeEdge
        view.applyMotion()
    }
    override fun handleOnBackProgressed(backEvent: BackEventCompat) {
        // Progress can arrive without a started motion, so the motion is begun here first.
        if (view.backMotion.active.not()) view.beginBack()
        view.backEdge = backEvent.swipeEdge
        // Clearing continuation stops any press-time frame loop, whose while condition needs it
        // non-null; the clamped event progress then drives the motion directly.
        view.backMotion.continuation = null
        view.backMotion.firstFrameNanos = Long.MIN_VALUE
        view.backMotion.progress = backEvent.progress.coerceIn(0.0f, 1.0f)
        view.backMotion.active = true
        view.applyMotion()
    }
    override fun handleOnBackCancelled() { view.cancelBack() }
    override fun handleOnBackPressed() {
        val motion = view.backMotion
        if (motion.active.not() || motion.continuation != null) view.beginBack()
        if (motion.committed()) {
            view.applyMotion()
            view.finishBackCommit()
            return
        }
        // Cancelling the earlier job keeps a single loop calling advanceBack.
        view.backFrameJob?.cancel()
        view.backFrameJob = view.scope.launch {
            while (isActive && view.backMotion.continuation != null) {
                val done = view.frames.withFrameNanos { view.advanceBack(it, start = true) }
                view.applyMotion()
                if (done) view.finishBackCommit()
            }
        }
    }
}
