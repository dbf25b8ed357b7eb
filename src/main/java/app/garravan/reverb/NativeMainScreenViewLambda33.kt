/*
 * Updates libraryExpandedRecordingActive and requests a render only on a real change. Passing the
 * current value returns early.
 */
package app.garravan.reverb

final class NativeMainScreenViewLambda33(private val screen: NativeMainScreenView) : Function1<Boolean, Unit> {

    override fun invoke(booleanValue: Boolean): Unit {
        if (screen.navigation.libraryExpandedRecordingActive == booleanValue) {
            return
        }
        screen.navigation.libraryExpandedRecordingActive = booleanValue
        screen.requestRender()
    }
}
