/*
 * Adds a drag delta to the progress of the panel chosen at drag start. Progress is stored as a
 * fraction of home height, clamped to 0..1.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda16(private val screen: NativeMainScreenView) : Function1<Float, Unit> {

    override fun invoke(amountPx: Float): Unit {
        val height = screen.home.height.toFloat()
        when (screen.navigation.dragTarget) {
            NativeMainPanel.SETTINGS -> {
                // For example, height 1000, progress 0.2 and amount 150 give 350/1000 = 0.35.
                val distance = screen.navigation.settingsDragProgress * height + amountPx
                // A height of zero or less would divide by zero, so progress is pinned to 0.
                screen.navigation.settingsDragProgress = if (height <= 0F) {
                    0F
                } else {
                    (distance / height).coerceIn(0F, 1F)
                }
            }
            NativeMainPanel.LIBRARY -> {
                // The delta is subtracted here, so library progress grows on negative amounts. For
                // example, progress 0.2 with amount -150 gives 0.35.
                val distance = screen.navigation.libraryDragProgress * height - amountPx
                screen.navigation.libraryDragProgress = if (height <= 0F) {
                    0F
                } else {
                    (distance / height).coerceIn(0F, 1F)
                }
            }
            null -> Unit
        }
        screen.requestRender()
    }
}
