/*
 * Holds a required primary text and a secondary text that may be null.
 */
package garravan.ui.reverb.home

internal data class ReverbHomeReadout(
    val primary: String,
    val secondary: String?,
)
