/*
 * Implements one function whose behaviour depends on classId. Most cases only check the argument's
 * type with a cast, which throws ClassCastException on a wrong type, and return a fixed Boolean or
 * Unit. Case 2 builds a fresh drawable from a cached constant state. Cases 4 and 5 convert between
 * IntOffset and AnimationVector2D.
 */
package garravan.ui.reverb

import android.content.res.Resources
import android.view.MotionEvent
import app.garravan.reverb.R
import kotlin.math.roundToInt
import garravan.ui.animation.core.AnimationVector2D
import garravan.ui.geometry.Offset
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.unit.IntOffset

// One function object shared by several call sites; classId selects the behaviour.
class IncidentsAdapterLambda(val classId: Byte) : (Any?) -> Any? {

    override fun invoke(o: Any?): Any? {
        return when (classId.toInt()) {
            0 -> {
                o as MotionEvent
                true
            }
            1 -> {
                o as NativeDragPointerChange
                false
            }
            2 -> {
                val resources = o as Resources
                // Only when grainState is null is the drawable resolved and its constant state
                // stored. Later calls reuse it.
                var state = grainState
                if (state == null) {
                    // The grain drawable's constant state is loaded once and cached.
                    state = checkNotNull(
                        resources.getDrawable(R.drawable.reverb_brand_grain, null).constantState
                    )
                    grainState = state
                }
                // mutate gives each returned drawable its own state, so changing one does not
                // affect others made from the same constant state.
                state.newDrawable(resources).mutate()
            }
            3 -> {
                o as MotionEvent
                false
            }
            4 -> {
                // x sits in the high 32 bits and y in the low 32. For x=5 and y=-2, the low word
                // read back with toInt gives -2 again.
                val packedValue = (o as IntOffset).packedValue
                AnimationVector2D(
                    (packedValue shr 32).toInt().toFloat(),
                    (packedValue and 0xffffffffL).toInt().toFloat()
                )
            }
            5 -> {
                val vector = o as AnimationVector2D
                val x = vector.v1.roundToInt()
                // Both components are rounded. Masking y to 32 bits stops a negative y from
                // overwriting x. For example, v1=1.6 and v2=-0.4 give x=2 and y=0.
                IntOffset((vector.v2.roundToInt().toLong() and 0xffffffffL) or (x.toLong() shl 32))
            }
            6 -> {
                o as NativeDragPointerChange
                false
            }
            7 -> {
                o as NativeDragPointerChange
                false
            }
            8 -> {
                o as NativeDragPointerChange
                false
            }
            9 -> {
                o as NativeDragPointerChange
                false
            }
            10 -> {
                o as MotionEvent
                false
            }
            11 -> {
                o as Offset
                Unit
            }
            else -> {
                // Every classId other than 0 to 11 lands here and expects a Boolean.
                o as Boolean
                Unit
            }
        }
    }
}
