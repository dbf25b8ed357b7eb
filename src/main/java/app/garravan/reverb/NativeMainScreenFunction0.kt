/*
 * A no-argument callback for the main screen view whose result is chosen by classId. Case 0 ends a
 * panel drag by turning drag progress into open or closed state. The last branch abandons a drag
 * and leaves panel visibility unchanged. Many branches only call navigate with a fixed argument
 * and return Unit. Others read state such as input order, the settings-panel flag, permission hit
 * layouts or the motion scale, or close a resource.
 */
package app.garravan.reverb

import garravan.ui.MotionDurationScale

class NativeMainScreenFunction0(
    private val view: NativeMainScreenView,
    private val classId: Byte,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (classId.toInt()) {
            0 -> {
                // Finish a panel drag: the panel stays open past 12% progress.
                val navigation = view.navigation
                when (navigation.dragTarget) {
                    NativeMainPanel.SETTINGS -> {
                        navigation.showSettings =
                            navigation.settingsDragProgress.coerceIn(0f, 1f) >= .12f
                        if (!navigation.showSettings) {
                            // Closing settings clears its buffer target, matching the reset made
                            // when a settings drag starts.
                            navigation.settingsBufferTargetCode = -1
                        }
                    }
                    NativeMainPanel.LIBRARY ->
                        navigation.showLibrary =
                            navigation.libraryDragProgress.coerceIn(0f, 1f) >= .12f
                    null -> Unit
                }
                // The drag target is cleared only after the panel state is applied, so the next
                // drag begins with no target.
                navigation.dragTarget = null
                view.requestRender()
                Unit
            }
            1 -> {
                // These navigate branches differ only in the fixed argument they pass.
                view.navigate(DurablePcmPinsUnaryLambda(19))
                Unit
            }
            2 -> view.inputOrder
            3 -> {
                view.invalidate()
                Unit
            }
            4 -> {
                view.libraryToolbarText?.close()
                Unit
            }
            5 -> {
                view.permissionContent?.close()
                Unit
            }
            6 -> {
                view.navigate(DurablePcmPinsUnaryLambda(18))
                Unit
            }
            7 -> {
                view.navigate(DurablePcmPinsUnaryLambda(23))
                Unit
            }
            8 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(2))
                Unit
            }
            9 -> {
                view.navigate(DurablePcmPinsUnaryLambda(27))
                Unit
            }
            10 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(1))
                Unit
            }
            11 -> view.navigation.settingsPanelActive
            12 -> {
                view.navigate(DurablePcmPinsUnaryLambda(29))
                Unit
            }
            13 -> view.permissionContent?.hitLayouts.orEmpty()
            14 -> {
                view.navigate(DurablePcmPinsUnaryLambda(24))
                Unit
            }
            15 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(7))
                Unit
            }
            16 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(5))
                Unit
            }
            17 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(6))
                Unit
            }
            18 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(4))
                Unit
            }
            19 -> {
                view.navigate(DurablePcmPinsUnaryLambda(25))
                Unit
            }
            20 -> {
                view.navigate(DurablePcmPinsUnaryLambda(26))
                Unit
            }
            // Uses the motion scale from the scope's coroutine context, or 1 when none is
            // installed.
            21 -> view.scope.coroutineContext[MotionDurationScale.Key]?.scaleFactor ?: 1f
            22 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(3))
                Unit
            }
            23 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(9))
                Unit
            }
            24 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(12))
                Unit
            }
            25 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(13))
                Unit
            }
            26 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(11))
                Unit
            }
            27 -> {
                view.navigate(`RecordingFilesKt$$ExternalSyntheticLambda17`(10))
                Unit
            }
            else -> {
                // Unlike case 0, this leaves showSettings and showLibrary exactly as they were.
                view.navigation.dragTarget = null
                view.requestRender()
                Unit
            }
        }
}
