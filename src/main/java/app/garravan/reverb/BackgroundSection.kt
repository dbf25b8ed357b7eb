package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeSettingsSection
import kotlin.jvm.internal.Ref

class BackgroundSection(
    private val body: SettingsBackgroundWarningView,
    private val activation: Ref.ObjectRef<Any?>,
    private val sections: NativeSettingsSections
) : NativeSettingsSection {
    override fun getView(): View = body
    override fun bind() {
        activation.element = sections.owner.draft.state.activation
        body.bind(sections.environment())
    }

    override fun close() = body.close()
}
