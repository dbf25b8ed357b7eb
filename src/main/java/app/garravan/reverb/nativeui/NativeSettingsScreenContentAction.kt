/*
 * Supplies the settings screen's input root, the view that owns pointer input for the screen's
 * controls; read at every call, so controls follow the screen's current root.
 */
package app.garravan.reverb.nativeui

import android.view.View

class NativeSettingsScreenContentAction(private val content: NativeSettingsScreenContent) : () -> View {
    override fun invoke(): View = content.inputRoot
}
