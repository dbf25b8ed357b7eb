/*
 * Returns the context's current input root each time it is invoked; the override's return type is
 * non-null.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativePagerTouchRoot

internal class ContextInputRootSecond(
    private val context: NativeActionSheetContentContext,
) : () -> NativePagerTouchRoot? {
    override fun invoke(): NativePagerTouchRoot = context.inputRoot
}
