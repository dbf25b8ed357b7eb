/*
 * Holds a click binding: an owner key, an enabled flag and the click, long-click and pointer
 * long-click callbacks, compared field by field.
 */
package garravan.ui.interaction.view

class NativeClickBinding(
    val ownerKey: Any,
    val enabled: Boolean,
    val onClick: () -> Unit,
    val onLongClick: (() -> Unit)? = null,
    val onPointerLongClick: ((Float, Float) -> Unit)? = null,
) {
    /**
     * Always true, so it never affects equality, but it is still mixed into the hash and printed.
     */
    private val hapticFeedbackEnabled = true

    /**
     * Callbacks compare with their own equals, which for ordinary lambdas is identity, so a
     * freshly created lambda makes two bindings unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        return other is NativeClickBinding &&
            ownerKey == other.ownerKey &&
            enabled == other.enabled &&
            onClick == other.onClick &&
            onLongClick == other.onLongClick &&
            onPointerLongClick == other.onPointerLongClick
    }

    /**
     * Uses the usual 31-multiplier fold, and a null callback contributes 0. Equal bindings hash
     * alike because the constant field is the same for every instance.
     */
    override fun hashCode(): Int {
        var result = ownerKey.hashCode()
        result = 31 * result + enabled.hashCode()
        result = 31 * result + onClick.hashCode()
        result = 31 * result + (onLongClick?.hashCode() ?: 0)
        result = 31 * result + hapticFeedbackEnabled.hashCode()
        result = 31 * result + (onPointerLongClick?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String =
        "NativeClickBinding(ownerKey=$ownerKey, enabled=$enabled, onClick=$onClick, " +
            "onLongClick=$onLongClick, hapticFeedbackEnabled=$hapticFeedbackEnabled, " +
            "onPointerLongClick=$onPointerLongClick)"
}
