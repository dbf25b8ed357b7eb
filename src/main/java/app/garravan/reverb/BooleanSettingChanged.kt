/*
 * Writes a toggle value into the snapshot's pauseEnabled field when the owner accepts the
 * activation held in the shared ref.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class BooleanSettingChanged(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        val owner = sections.owner
        if (owner.acceptsInput(state.element)) {
            owner.editSnapshot(owner.snapshot.copy(pauseEnabled = value))
        }
    }
}
