/*
 * Reads the scaled touch slop for the context on every call, returned as a float in pixels.
 */
package app.garravan.reverb

import android.content.Context
import android.view.ViewConfiguration

final class NativeMainScreenViewLambda14(private val context: Context) : Function0<Float> {

    override fun invoke(): Float = ViewConfiguration.get(context).scaledTouchSlop.toFloat()
}
