/*
 * A font weight on the CSS scale of 1 to 1000, compared by value. Normal is 400, Medium 500 and
 * SemiBold 600.
 */
package garravan.ui.text.font

data class FontWeight(@JvmField val weight: Int) {
    companion object {
        @JvmField val Normal = FontWeight(400)
        @JvmField val Medium = FontWeight(500)
        @JvmField val SemiBold = FontWeight(600)
    }
}
