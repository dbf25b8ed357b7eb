/*
 * Id 0 shows the library panel on an open screen. Any other id toggles looping on an onboarding
 * page.
 */
package app.garravan.reverb

import android.widget.FrameLayout
import app.garravan.reverb.nativeui.OnboardingPageActions
import app.garravan.reverb.nativeui.OnboardingPageContentView

final class NativeMainScreenViewLambda23(layout: FrameLayout, classId: Byte) : Function0<Unit> {

    private val layout: FrameLayout

    private val classId: Byte

    override fun invoke(): Unit {
        when (classId.toInt()) {
            0 -> {
                val layout = layout as NativeMainScreenView
                if (!layout.closed) {
                    layout.navigation.showLibrary = true
                    layout.requestRender()
                }
            }
            else -> {
                // If currentActions() returns null or has no loopingChanged callback, the click
                // does nothing.
                val actions: OnboardingPageActions? = (layout as OnboardingPageContentView).currentActions()
                // The callback gets the inverse of loopingEnabled, so true is sent as false. The
                // state itself is not written here.
                actions?.loopingChanged?.invoke(!layout.state.loopingEnabled)
            }
        }
    }

    init {
        this.layout = layout
        this.classId = classId
    }
}
