/*
 * One callback serves two receiver types, chosen by classId. The closeable is cast to the type
 * that classId expects, so pairing a classId with the wrong receiver throws ClassCastException.
 */
package app.garravan.reverb.nativeui

class ReverbLibraryScreenContentExternalSyntheticLambda8(
    @JvmField val closeable: AutoCloseable,
    @JvmField val classId: Byte,
) : Function0<Any?> {

    // classId 0 refreshes the library; any other value reads the action sheet title's presence.
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                (closeable as ReverbLibraryScreenContent).owner.refresh(true)
                return Unit
            }
            else -> {
                val accessibility = closeable as NativeActionSheetAccessibility
                return accessibility.sourceNode(accessibility.app.titleView, 0.0f).present
            }
        }
    }
}
