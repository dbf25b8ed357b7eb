/*
 * Declares an empty internal object with no members or behavior.
 */
package garravan.ui.text

internal object ParagraphApiModelOutline4
