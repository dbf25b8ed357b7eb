/*
 * A generic font family, held as the family name that Typeface.create takes. Default carries no
 * name and stands for the platform's default typeface.
 */
package garravan.ui.text.font

class FontFamily private constructor(@JvmField val familyName: String?) {
    override fun toString(): String = "FontFamily(${familyName ?: "default"})"

    companion object {
        @JvmField val Default = FontFamily(null)
        @JvmField val SansSerif = FontFamily("sans-serif")
        @JvmField val Monospace = FontFamily("monospace")
    }
}
