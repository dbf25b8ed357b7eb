/*
 * The colour roles one button state paints with: its fill (container), its content, an optional
 * border and an optional indication (ripple) role, plus optional opacities that replace the alpha
 * of the resolved fill and content colours.
 */
package garravan.ui.components

data class NativeButtonPaint @JvmOverloads constructor(
    val fill: NativeButtonColorRole,
    val content: NativeButtonColorRole,
    val border: NativeButtonColorRole? = null,
    val fillOpacity: Float? = null,
    val contentOpacity: Float? = null,
    val indication: NativeButtonColorRole? = null,
) {
    val container: NativeButtonColorRole get() = fill
    val containerOpacity: Float? get() = fillOpacity
}
