/*
 * Dispatches on classId. Id 0 writes the skip-silence toggle into the owner's draft under the
 * open-and-idle guards, cancelling a running calibration while keeping its result; because
 * SilenceCalibrationMatcher copies skipSilence into the gate it compares, this edit also changes
 * which calibrations match. Other ids apply window insets to an action-sheet dialog's root.
 */
package app.garravan.reverb

import androidx.core.view.WindowInsetsCompat

import app.garravan.reverb.nativeui.ReverbActionSheetDialog

private class SkipSilenceOrInsetsCallback(
    private val target: Any,
    private val classId: Byte,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any = when (classId.toInt()) {
0 -> (target as NativeOnboardingScreenOwner).let { owner ->
    val enabled = p1 as Boolean
    if (
        !owner.closed &&
        owner.showingOnboarding &&
        owner.finishState == OnboardingFinishState.IDLE
    ) {
        owner.draft?.let { settings ->
            if (owner.calibrationBinding.controller.running) {
                owner.calibrationBinding.controller.cancel(clearResult = false)
            }
            settings.skipSilence = enabled
            owner.editRevision += 1L
            owner.publish()
        }
    }
    Unit
}
else -> (target as ReverbActionSheetDialog).let { dialog ->
    val insets = p1 as WindowInsetsCompat
    dialog.root.apply {
        // Only the bottom edge of the IME inset is kept.
        imeBottom = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
        // Combined inset type mask for the sheet's safe area
        safe = insets.getInsets(655)
        // Content insets are recomputed from the new values before requestLayout, so the next
        // layout pass sees them.
        updateContentInsets()
        requestLayout()
    }
    Unit
}
    }
}
