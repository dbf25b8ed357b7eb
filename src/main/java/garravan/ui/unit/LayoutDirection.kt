/*
 * Reading direction of a layout: left to right or right to left.
 */
package garravan.ui.unit

enum class LayoutDirection { Ltr, Rtl }
