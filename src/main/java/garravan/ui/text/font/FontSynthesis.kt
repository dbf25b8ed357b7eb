/*
 * Whether the platform may fake a weight or slant that the family lacks; All lets it do both.
 */
package garravan.ui.text.font

enum class FontSynthesis { All }
