/*
 * Provides a view transform for the onboarding preview only, built from its current scale and
 * translation about its center. Every rotation angle is zero, so the result is a pure scale about
 * the view's midpoint followed by its translation, written as a 4x4 matrix.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeTextSemanticsTransformPolicy
import app.garravan.reverb.nativeui.OnboardingPageContentView
import kotlin.math.cos
import kotlin.math.sin

internal class OnboardingSourceTextTransformPolicy(
    private val screen: NativeOnboardingScreenView
) : NativeTextSemanticsTransformPolicy {
    // Writes the preview's scale/translation about its center into a 4x4 column-major matrix.
    override fun populate_j3VH554(
        view: View,
        matrix: FloatArray
    ): Boolean {
        // Returns false for any view other than the screen's preview and leaves the matrix
        // untouched; the preview must be an OnboardingPageContentView for the cast below to
        // succeed.
        if (view !== screen.preview) return false
        val content = view as OnboardingPageContentView
        val width = content.width.toFloat()
        val height = content.height.toFloat()
        val translationX = content.translationX
        val translationY = content.translationY
        val scaleX = content.scaleX
        val scaleY = content.scaleY
        val pivotX = width / 2f
        // With all three angles at zero, each sine is 0 and each cosine is 1. The rotation
        // products therefore reduce to scaleX at index 0, scaleY at index 5, 1 at index 10, and
        // zero elsewhere in the upper 3x3.
        var sinX = sin(Math.toRadians(0.0)).toFloat()
        var cosX = cos(Math.toRadians(0.0)).toFloat()
        val m10 = -sinX
        val yzM11 = translationY * cosX - 0f * sinX
        val yzM21 = 0f * cosX + translationY * sinX
        val pivotY = height / 2f
        val sinY = sin(Math.toRadians(0.0)).toFloat()
        val cosY = cos(Math.toRadians(0.0)).toFloat()
        val xzM10 = -sinY
        val xzM20 = sinX * sinY
        val xzM12 = sinX * cosY
        val xzM21 = cosX * sinY
        val xzM22 = cosX * cosY
        val xyM02 = yzM21 * sinY + translationX * cosY
        val xyM22 = yzM21 * cosY + -translationX * sinY
        val sinZ = sin(Math.toRadians(0.0)).toFloat()
        val cosZ = cos(Math.toRadians(0.0)).toFloat()
        val xyM10 = -sinZ
        val m00 = (xzM20 * sinZ + cosY * cosZ) * scaleX
        val xyM01 = sinZ * cosX * scaleX
        val xyM02Scaled = (xzM12 * sinZ + cosZ * xzM10) * scaleX
        val yM10 = (xzM20 * cosZ + xyM10 * cosY) * scaleY
        val yM11 = cosX * cosZ * scaleY
        val yM12 = (xzM12 * cosZ + xyM10 * xzM10) * scaleY
        val zM20 = xzM21 * 1f
        val zM21 = m10 * 1f
        val zM22 = xzM22 * 1f
        // A matrix with fewer than 16 entries is left unwritten, yet the call still returns true.
        if (matrix.size < 16) return true
        matrix[0] = m00
        matrix[1] = xyM01
        matrix[2] = xyM02Scaled
        matrix[3] = 0f
        matrix[4] = yM10
        matrix[5] = yM11
        matrix[6] = yM12
        matrix[7] = 0f
        matrix[8] = zM20
        matrix[9] = zM21
        matrix[10] = zM22
        matrix[11] = 0f
        // This reduces to pivotX * (1 - scaleX) + translationX. For example, width 200, scaleX 0.5
        // and translationX 10 give 100 * 0.5 + 10 = 60.
        matrix[12] = m00 * -pivotX - pivotY * yM10 + xyM02 + pivotX
        matrix[13] =
            xyM01 * -pivotX - pivotY * yM11 + yzM11 + pivotY
        matrix[14] =
            -pivotX * xyM02Scaled - pivotY * yM12 + xyM22
        matrix[15] = 1f
        return true
    }
}
