/*
 * One row of a native popup menu before its colours are resolved: label, icon, role (normal,
 * destructive or muted icon), enabled flag and click action.
 */
package garravan.ui.components

data class NativeMenuAction(
    val label: String,
    val icon: Any?,
    val role: NativeMenuActionRole,
    val enabled: Boolean,
    val onClick: () -> Unit,
)
