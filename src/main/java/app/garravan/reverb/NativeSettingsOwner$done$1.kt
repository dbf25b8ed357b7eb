/*
 * Back coroutine bodies chosen by classId: 8 finishes an onboarding screen's committed back
 * motion; 18 eases a library predictive back's progress to 0 over 160 ms, publishing each frame,
 * and then finishes the gesture as not committed.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.NativeLibraryPredictiveBack
import garravan.ui.animation.core.FastOutSlowInEasing
import garravan.ui.animation.core.tween
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class `NativeSettingsOwner$done$1`(
    private val owner: Any?,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (classId == 8) {
            (owner as NativeOnboardingScreenView).finishBackCommit()
        } else {
            val animation = owner as NativeLibraryPredictiveBack
            animation.progress.animateTo(0f, tween(160, easing = FastOutSlowInEasing)) { animation.publish() }
            animation.finishGesture(scope.coroutineContext[Job], committed = false)
        }
    }
}
