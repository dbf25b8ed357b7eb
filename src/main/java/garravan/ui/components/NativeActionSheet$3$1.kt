/*
 * Sheet coroutine bodies: with a target first, it animates the scrim there and copies the alpha
 * onto the scrim view (the scrim collector); with the sheet first (id 2), it moves the predictive
 * back value to the gesture's progress and redraws the sheet's motion.
 */
package garravan.ui.components

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class `NativeActionSheet$3$1` private constructor(
    private val sheet: NativeActionSheet,
    private val value: Float,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(target: Float, sheet: NativeActionSheet, completion: Continuation<*>?) : this(sheet, target, 0)
    constructor(sheet: NativeActionSheet, progress: Float, completion: Continuation<*>?, classId: Int) : this(sheet, progress, classId)

    override suspend fun invoke(scope: CoroutineScope) {
        if (classId == 0) {
            sheet.scrimAnimation.animateTo(value)
            sheet.scrim.alpha = sheet.scrimAnimation.value
        } else {
            sheet.predictive.snapTo(value)
            sheet.applyMotion()
        }
    }
}
