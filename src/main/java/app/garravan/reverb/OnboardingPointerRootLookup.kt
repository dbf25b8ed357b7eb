/*
 * Resolves the geometry's root view through getRoot on every call.
 */
package app.garravan.reverb

import android.view.View

internal class OnboardingPointerRootLookup(private val geometry: OnboardingPointerGeometry) : () -> View {
    override fun invoke(): View = geometry.getRoot()
}
