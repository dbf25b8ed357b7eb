/*
 * Describes the accessibility state to apply to a merged row, using live child objects instead of
 * snapshots.
 */
package garravan.ui.text.view

/**
 * Only enabled, checked, clickLabel and orderedChildren are required; the defaults give a
 * clickable row with a role, no long click, no selection or state text, and no standalone
 * children.
 */
data class NativeMergedRowAccessibilityState(
    val enabled: Boolean,
    val checked: Boolean?,
    val clickLabel: CharSequence?,
    val orderedChildren: List<NativeParagraphAccessibilityChild>,
    val selected: Boolean? = null,
    val contentDescription: CharSequence? = null,
    val clickable: Boolean = true,
    val longClickable: Boolean = false,
    val longClickLabel: CharSequence? = null,
    val rolePresent: Boolean = true,
    val stateDescription: CharSequence? = null,
    val readOnlyScreenReaderFocusable: Boolean = false,
    val standaloneChildren: List<NativeParagraphAccessibilityChild> = emptyList(),
)
