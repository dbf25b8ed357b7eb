/*
 * Merged lambda: a source-node supplier chosen by id. Id 1 gives the accessibility source node of
 * a PermissionLibraryAction's glyph, read from its host with no extra spacing.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.home.PermissionLibraryAction
import garravan.ui.text.view.NativeSourceAccessibilityNode

class `ReverbParagraphView$$ExternalSyntheticLambda5`(
    private val target: Any,
    private val id: Byte,
) : () -> NativeSourceAccessibilityNode? {
    override fun invoke(): NativeSourceAccessibilityNode? = when (id.toInt()) {
        1 -> (target as PermissionLibraryAction).let { it.host.sourceNode(it.glyph, 0f) }
        else -> throw IllegalArgumentException("unknown case $id")
    }
}
