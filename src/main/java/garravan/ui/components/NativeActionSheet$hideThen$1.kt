/*
 * Sheet coroutine bodies for back: variant 1 (a cancelled gesture) eases the predictive value back
 * to rest while redrawing the motion; variant 2 (a completed back) hides the sheet, after which the
 * caller's completion delivers the owner's dismiss.
 */
package garravan.ui.components

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class `NativeActionSheet$hideThen$1`(
    private val sheet: NativeActionSheet,
    completion: Continuation<*>?,
    private val variant: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (variant == 1) sheet.predictive.animateTo(0f) { sheet.applyMotion() } else sheet.state.hide()
    }
}
