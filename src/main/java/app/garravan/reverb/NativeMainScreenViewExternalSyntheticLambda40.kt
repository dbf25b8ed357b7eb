/*
 * Selector 0 reads the MotionDurationScale from the screen's coroutine context and uses 1f when
 * none is installed. Any other selector returns the animator duration scale for the held Context.
 */
package app.garravan.reverb

import android.content.Context
import garravan.ui.MotionDurationScale
import app.garravan.reverb.nativeui.reverbAnimatorDurationScale

class NativeMainScreenViewExternalSyntheticLambda40(
    val t: Any,
    val id: Byte,
) : Function0<Any?> {
    override operator fun invoke(): Any? {
        when (id.toInt()) {
            0 -> {
                return (t as NativeMainScreenView).scope.coroutineContext
                    .get(MotionDurationScale)
                    ?.scaleFactor ?: 1f
            }
        }
        val context = t as Context
        return reverbAnimatorDurationScale(context)
    }
}
