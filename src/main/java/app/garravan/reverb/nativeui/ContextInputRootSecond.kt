package app.garravan.reverb.nativeui

internal class ContextInputRootSecond(
    private val context: NativeActionSheetContentContext,
) : () -> NativeFixedInputRoot? {
    /**
     * Always returns the context's current input root, read at each call.
     */
    override fun invoke(): NativeFixedInputRoot = context.inputRoot
}
