/*
 * Adapts a SettingsStorageSection view to NativeSettingsSection. Each bind reads the owner's
 * current draft state, stores its activation in a shared Ref, and binds the storage model built
 * from that state. It then reports a structure change.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeSettingsSection
import app.garravan.reverb.nativeui.SettingsStorageSection
import kotlin.jvm.internal.Ref

internal class NativeSettingsSectionsStorage1(
    private val body: SettingsStorageSection,
    private val sections: NativeSettingsSections,
    private val activation: Ref.ObjectRef<Any?>,
) : NativeSettingsSection {

    override fun getView(): View = body

    override fun bind() {
        val s = sections
        val state = s.owner.draft.state
        // This is set before binding, so the shared Ref holds the activation of the state this
        // bind used.
        this.activation.element = state.activation
        val model = s.storageState(state)
        val inputEnvironment = s.environment().viewEnvironment()
        body.bind(model, inputEnvironment)
        s.structureChanged()
    }

    override fun close() = body.close()
}
