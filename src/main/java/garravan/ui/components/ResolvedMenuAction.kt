package garravan.ui.components

/**
 * Holds a menu entry's label, optional icon, colors, enabled flag and click callback.
 */
data class ResolvedMenuAction(
  val label: String,
  val icon: Any?,
  val textColor: Int,
  val iconColor: Int,
  val enabled: Boolean,
  val onClick: () -> Unit,
)
