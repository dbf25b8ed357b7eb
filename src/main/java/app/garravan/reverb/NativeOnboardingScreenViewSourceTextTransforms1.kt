/*
 * Adapts the screen's text-transform method to NativeTextSemanticsTransformPolicy and fills a 4x4
 * matrix only for the screen's preview view. Equality and hashing go through a function reference
 * built fresh on each call, so two adapters over the same screen compare equal. Populate returns
 * false for any other view, and true once the preview is handled, even when the matrix is too
 * small to write.
 */
package app.garravan.reverb

import android.view.View

import app.garravan.reverb.nativeui.OnboardingPageContentView

import kotlin.jvm.internal.FunctionAdapter
import kotlin.jvm.internal.FunctionReferenceImpl

import garravan.ui.graphics.Matrix
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy

class NativeOnboardingScreenViewSourceTextTransforms1(
    @JvmField
    val screen: NativeOnboardingScreenView,
) : NativeTextSemanticsTransformPolicy, FunctionAdapter {
    override fun equals(other: Any?): Boolean {
        if (other is NativeTextSemanticsTransformPolicy && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun getFunctionDelegate(): Function<*> {
        return FunctionReferenceImpl(
            2,
            screen,
            NativeOnboardingScreenView::class.java,
            "populateSourceTextTransform",
            "populateSourceTextTransform-j3VH554(Landroid/view/View;[F)Z",
            0
        )
    }

    override fun hashCode(): Int {
        return getFunctionDelegate().hashCode()
    }

    // Fills the preview's scale about its center followed by its translation.
    override fun populate(view: View, matrix: Matrix): Boolean {
        if (view !== screen.preview) {
            return false
        }
        val page = view as OnboardingPageContentView
        val width = page.width
        val height = page.height
        val translationX = page.translationX
        val translationY = page.translationY
        val scaleX = page.scaleX
        val scaleY = page.scaleY
        val values = matrix.values
        // Fewer than 16 values cannot hold a 4x4 matrix, so nothing is written, yet true is still
        // returned.
        if (values.size < 16) {
            return true
        }
        // f and f2 are the pivot; with width 200, height 100, scale 2 and no translation,
        // values[12] is 2*-100 + 100 = -100 and values[13] is -2*50 + 50 = -50, so the center
        // point (100, 50) maps to itself.
        val f = width / 2.0f
        val f2 = height / 2.0f
        val f3 = scaleX * 0.0f
        val f4 = scaleY * 0.0f
        val f5 = translationY * 0.0f + 0.0f
        val f6 = f5 * 0.0f + translationX * 1.0f
        val f7 = translationY * 1.0f - 0.0f
        val f8 = f5 * 1.0f + -translationX * 0.0f
        values[0] = scaleX
        values[1] = f3
        values[2] = f3
        values[3] = 0.0f
        values[4] = f4
        values[5] = scaleY
        values[6] = f4
        values[7] = 0.0f
        values[8] = 0.0f
        values[9] = -0.0f
        values[10] = 1.0f
        values[11] = 0.0f
        val f9 = -f
        val f10 = f4 * f2
        values[12] = scaleX * f9 - f10 + f6 + f
        val f11 = f9 * f3
        values[13] = f11 - scaleY * f2 + f7 + f2
        values[14] = f11 - f10 + f8
        values[15] = 1.0f
        return true
    }
}
