/*
 * With only the first four values given, this describes a clickable row with a role, no selection
 * or content description, and no long click.
 */
package app.garravan.reverb.nativeui

data class NativeMergedRowAccessibilityState(
    val enabled: Boolean,
    val checked: Boolean?,
    val clickLabel: CharSequence?,
    val orderedChildren: List<*>,
    val selected: Boolean? = null,
    val contentDescription: CharSequence? = null,
    val clickable: Boolean = true,
    val longClickable: Boolean = false,
    val longClickLabel: CharSequence? = null,
    val rolePresent: Boolean = true,
)
