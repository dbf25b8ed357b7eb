/*
 * Sets whether a move is allowed, then notifies the owner.
 */
package app.garravan.reverb

private class NativeSettingsOwnerCanMoveSetter(
    private val owner: NativeSettingsOwner,
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        owner.canMove = value; owner.notifyChanged()
    }
}
