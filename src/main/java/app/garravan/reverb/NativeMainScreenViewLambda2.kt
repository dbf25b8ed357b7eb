/*
 * Ends a drag. The dragged panel stays shown only if its progress reached 0.12, and the drag
 * target is then cleared.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda2(private val screen: NativeMainScreenView) : Function0<Unit> {

    override fun invoke(): Unit {
        when (screen.navigation.dragTarget) {
            NativeMainPanel.SETTINGS -> {
                // For example, progress 0.15 keeps settings shown and 0.1 hides it. Coercion makes
                // out-of-range values compare as 0 or 1.
                screen.navigation.showSettings = screen.navigation.settingsDragProgress.coerceIn(0F, 1F) >= 0.12F
                // settingsBufferTargetCode is reset only when settings ends up hidden.
                if (!screen.navigation.showSettings) {
                    screen.navigation.settingsBufferTargetCode = -1
                }
            }
            NativeMainPanel.LIBRARY -> {
                screen.navigation.showLibrary = screen.navigation.libraryDragProgress.coerceIn(0F, 1F) >= 0.12F
            }
            null -> Unit
        }
        screen.navigation.dragTarget = null
        screen.requestRender()
    }
}
