/*
 * Groups the palette, density, touch slop, frame clock, coroutine scope and input view used for
 * fine seeking. parentInterested takes a drag pointer change and returns a Boolean for that
 * change.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.components.NativeColorScheme

import android.view.View
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter

data class SpringFineSeekEnvironment(
    val palette: NativeColorScheme,
    val density: DensityWithConverter,
    val touchSlop: Float,
    val frameClock: MonotonicFrameClock,
    val scope: CoroutineScope,
    val inputRoot: View,
    val parentInterested: (NativeDragPointerChange) -> Boolean,
)
