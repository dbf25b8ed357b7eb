/*
 * A labelled on/off state, enabled by default, with an optional description.
 */
package garravan.ui.common

data class ToggleState(
    val label: String,
    val checked: Boolean,
    val enabled: Boolean = true,
    val description: String? = null
)
