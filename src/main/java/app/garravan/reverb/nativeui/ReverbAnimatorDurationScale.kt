/*
 * The device's animator duration scale as the toolkit caches it (see
 * Matrix.readCachedAnimatorDurationScale), read from a context either as an extension or with the
 * context passed in.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import garravan.ui.graphics.Matrix

fun Context.reverbAnimatorDurationScale(): Float = Matrix.readCachedAnimatorDurationScale(this)

@JvmName("reverbAnimatorDurationScaleOf")
fun reverbAnimatorDurationScale(context: Context): Float = Matrix.readCachedAnimatorDurationScale(context)
