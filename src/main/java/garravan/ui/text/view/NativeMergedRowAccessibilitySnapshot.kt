/*
 * Holds an immutable record of a merged row's accessibility properties: its flags, labels, ordered
 * child snapshots, original child count, and parent and role bounds in screen coordinates.
 */
package garravan.ui.text.view

import android.graphics.Rect

/**
 * Data class equality compares every field, so two snapshots are equal only when all flags,
 * labels, children and both Rect bounds match.
 */
internal data class NativeMergedRowAccessibilitySnapshot(
    val present: Boolean,
    val hidden: Boolean,
    val visibleToUser: Boolean,
    val enabled: Boolean,
    val checked: Boolean?,
    val clickLabel: CharSequence?,
    val orderedChildren: List<NativeParagraphAccessibilityChildSnapshot>,
    val originalChildCount: Int,
    val parentBoundsInScreen: Rect,
    val fakeRoleBoundsInScreen: Rect,
    val selected: Boolean?,
    val contentDescription: CharSequence?,
    val clickable: Boolean,
    val longClickable: Boolean,
    val longClickLabel: CharSequence?,
    val rolePresent: Boolean,
    val stateDescription: CharSequence?,
    val readOnlyScreenReaderFocusable: Boolean
)
