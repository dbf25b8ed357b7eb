package garravan.ui.reverb

/** Action entry in a Reverb menu. */
data class ReverbMenuAction(
    val label: String,
    val icon: ReverbIcon,
    val isDestructive: Boolean = false,
    val enabled: Boolean = true,
    val onClick: () -> Unit
)
