package app.garravan.reverb.nativeui

import android.graphics.Rect
import java.util.ArrayList

/**
 * Immutable capture of a merged content-row accessibility container. Its
 * children are stored as an ordered snapshot.
 */
data class NativeMergedRowAccessibilitySnapshot(
    val present: Boolean,
    val hidden: Boolean,
    val visibleToUser: Boolean,
    val enabled: Boolean,
    val checked: Boolean?,
    val clickLabel: CharSequence?,
    val orderedChildren: ArrayList<*>,
    val originalChildCount: Int,
    val parentBoundsInScreen: Rect,
    val fakeRoleBoundsInScreen: Rect,
    val selected: Boolean?,
    val contentDescription: CharSequence?,
    val clickable: Boolean,
    val longClickable: Boolean,
    val longClickLabel: CharSequence?,
    val rolePresent: Boolean,
)
