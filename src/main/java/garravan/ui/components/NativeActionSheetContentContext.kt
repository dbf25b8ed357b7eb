/*
 * Holds the sheet's shared collaborators for content code. hit turns an action view into a
 * NativeRetainedViewHitLayout that measures against the pointer owner's geometry.
 */
package garravan.ui.components

import android.view.View
import app.garravan.reverb.DurablePcmPinsUnaryLambda
import app.garravan.reverb.NativeDragPointerChange
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.runtime.LongCell

class NativeActionSheetContentContext(
    val inputRoot: SheetRoot,
    var style: NativeActionSheetStyle,
    val runtime: NativeModalWindowRuntime,
    marker: NativeDetailCardMarker,
    val pointer: SheetPointerOwner,
    val interestedParent: (NativeDragPointerChange) -> Boolean,
    val accessibility: NativeActionSheetAccessibility,
    choices: ReverbAudioChoices,
    val requestAnimatedDismiss: () -> Unit,
    val canAcceptAction: () -> Boolean
) {
    /**
     * The default minimum touch target is 48 times the style's density, with that float's raw bits
     * in both the high and low 32 bits. At density 2.0, both halves hold 96f. Because style is a
     * var, the density is read at each call.
     */
    fun hit(
        action: View,
        dependencies: List<*>,
        isEnabled: Function0<*> = NativeActionSheetLambda4(17.toByte()),
        // 48 density units packed as two equal floats (width and height)
        minimumTouchTarget: Long = (48.0f * style.textDensity.density).let { size ->
            (size.toRawBits().toLong() shl 32) or (size.toRawBits().toLong() and 0xffffffffL)
        },
        rejectedFeedback: Function1<*, *> = DurablePcmPinsUnaryLambda(28.toByte())
    ): NativeRetainedViewHitLayout = NativeRetainedViewHitLayout(
        action,
        pointer.geometry,
        LongCell(minimumTouchTarget),
        dependencies,
        isEnabled,
        rejectedFeedback
    )
}
