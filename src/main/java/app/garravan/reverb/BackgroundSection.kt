/*
 * Adapts a background warning view into a settings section: each bind stores the draft's current
 * activation in the shared holder, then refreshes the warning from the owner's three restriction
 * flags.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeSettingsSection
import garravan.ui.reverb.settings.ReverbSettingsBackgroundWarningView
import kotlin.jvm.internal.Ref

class BackgroundSection(
    private val body: ReverbSettingsBackgroundWarningView,
    private val activation: Ref.ObjectRef<Any?>,
    private val sections: NativeSettingsSections
) : NativeSettingsSection {
    override fun getView(): View = body
    override fun bind() {
        // Stored before the view is bound, so the shared holder is updated even if body.bind
        // throws.
        activation.element = sections.owner.draft.state.activation
        val owner = sections.owner
        body.bind(
            sections.environment(),
            owner.batteryOptimizationRestricted,
            owner.resumeNotificationBlocked,
            owner.restartAccessMissing
        )
    }

    override fun close() = body.close()
}
