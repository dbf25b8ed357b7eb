/*
 * View callbacks chosen by classId: 16 is the accessibility click of an action sheet's close
 * button, which clicks that button (the second capture) as a touch would. 2 tells an incidents
 * click node (owner the pointer binding, target the row's Layout) whether its parent wants a
 * pointer change: inside the list, the list's scroll router gets the first claim on the drag. 7
 * does the same for a Settings click node (owner the settings pointer binding, target the view's
 * Layout), whose list scroll owner is held in the binding's scroll. 18
 * is the layer clip of a popup menu row (owner the row, target its pointer binding): a point of
 * the row counts only where it lies inside the menu's visible viewport.
 */
package garravan.ui.common

import android.view.View
import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.nativeui.NativeIncidentsPointerBinding
import app.garravan.reverb.nativeui.NativeLibraryScrollOwner
import app.garravan.reverb.nativeui.NativeSettingsPointerBinding
import app.garravan.reverb.nativeui.`NativeSettingsPointerBinding$Layout`
import app.garravan.reverb.nativeui.`NativeIncidentsPointerBinding$Layout`
import garravan.ui.components.NativeMenuPointerBinding
import garravan.ui.geometry.Offset

class `SegmentedSelector$$ExternalSyntheticLambda0`(
    private val owner: Any?,
    private val target: Any?,
    private val classId: Byte,
) : (Any?) -> Any? {
    override fun invoke(view: Any?): Any? =
        when (classId.toInt()) {
            2 -> {
                val binding = owner as NativeIncidentsPointerBinding
                val change = view as NativeDragPointerChange
                val inList = inside((target as `NativeIncidentsPointerBinding$Layout`).target, binding.listView, binding.view)
                inList && binding.listScroll?.router?.interested(change) == true || binding.parentInterested.invoke(change) as Boolean
            }
            7 -> {
                val binding = owner as NativeSettingsPointerBinding
                val change = view as NativeDragPointerChange
                val inList = inside((target as `NativeSettingsPointerBinding$Layout`).view, binding.listView, binding.content)
                @Suppress("UNCHECKED_CAST")
                inList && (binding.scroll as NativeLibraryScrollOwner?)?.router?.interested(change) == true ||
                    (binding.parentInterested as (Any?) -> Any?).invoke(change) as Boolean
            }
            18 -> {
                val row = owner as View
                val viewport = (target as NativeMenuPointerBinding).content.viewport
                val rowAt = IntArray(2).also(row::getLocationInWindow)
                val viewportAt = IntArray(2).also(viewport::getLocationInWindow)
                val y = Float.fromBits(((view as Offset).packedValue and 0xffffffffL).toInt()) + rowAt[1] - viewportAt[1]
                y >= 0f && y < viewport.height
            }
            16 -> {
                (target as View).performClick()
                Unit
            }
            else -> throw IllegalArgumentException("SegmentedSelector\$\$ExternalSyntheticLambda0 case $classId")
        }
}

/** Whether list stands on the way from view up to root (view itself included, root not). */
private fun inside(view: View?, list: View?, root: View?): Boolean {
    var current = view
    while (current != null && current !== root) {
        if (current === list) return true
        current = current.parent as? View
    }
    return false
}
