/*
 * The slant of a font; the text in this toolkit is always upright.
 */
package garravan.ui.text.font

enum class FontStyle { Normal }
