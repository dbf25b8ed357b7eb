/*
 * Stores the saving flag on the owner and publishes right away so the UI shows it.
 */
package app.garravan.reverb

class NativeCaptureUiOwnerSavingCallback(
    private val owner: NativeCaptureUiOwner
) : (Boolean) -> Unit {
    override fun invoke(isSaving: Boolean) {
        owner.isSaving = isSaving
        owner.publish()
    }
}
