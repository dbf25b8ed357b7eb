/*
 * Holds a dropdown's label, current selection, options and option labeler.
 */
package garravan.ui.common

data class DropdownContent(
    val label: String,
    val selected: Any?,
    val options: List<Any?>,
    val optionLabel: (Any?) -> CharSequence?,
)
