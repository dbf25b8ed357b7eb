/*
 * Opens the battery optimization review when the owner accepts the activation, and shows a no-app
 * message when that call returns false.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class OpenBatteryOptimization(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : () -> Unit {
    override fun invoke() {
        val owner = sections.owner
        if (owner.acceptsInput(state.element) && !openBatteryOptimizationReview(owner.context)) {
            owner.feedback(R.string.no_app_available)
        }
    }
}
