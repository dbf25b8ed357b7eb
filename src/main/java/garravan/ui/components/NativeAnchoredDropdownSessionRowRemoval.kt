/*
 * Collapses the session at rowIndex when invoked, but only while the session isn't disposed and
 * the given row still sits at that index.
 */
package garravan.ui.components

import android.view.View
import garravan.ui.common.DropdownContent

internal class NativeAnchoredDropdownSessionRowRemoval(
    private val session: NativeAnchoredDropdown.Session,
    private val rowIndex: Int,
) : (View, DropdownContent) -> Unit {
    override fun invoke(row: View, content: DropdownContent) {
        if (!session.disposed && session.rows.get(rowIndex) == row) session.collapse(rowIndex)
    }
}
