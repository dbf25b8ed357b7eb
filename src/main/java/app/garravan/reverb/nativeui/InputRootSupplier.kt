/*
 * Reads the context's input root on every call instead of holding one captured view.
 */
package app.garravan.reverb.nativeui

import android.view.View

import garravan.ui.components.NativeActionSheetContentContext

internal class InputRootSupplier(
    private val context: NativeActionSheetContentContext,
) : () -> View {
    override fun invoke() = context.inputRoot
}
