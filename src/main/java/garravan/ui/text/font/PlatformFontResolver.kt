/*
 * Turns a family, weight, slant and synthesis setting into a platform Typeface and keeps each
 * result, so one combination is built once and later calls get the same Typeface instance. The
 * views hand it around as a Pools.SimplePool, so it is one; the pool itself is never used.
 */
package garravan.ui.text.font

import android.graphics.Typeface
import android.os.Build
import androidx.core.util.Pools

class PlatformFontResolver : Pools.SimplePool<Typeface>(1) {
    private val typefaces = HashMap<Triple<String?, Int, FontStyle>, Lazy<Typeface>>()

    fun resolve(
        fontFamily: FontFamily?,
        fontWeight: FontWeight,
        fontStyle: FontStyle,
        fontSynthesis: FontSynthesis,
    ): Lazy<Typeface> {
        val name = fontFamily?.familyName
        return typefaces.getOrPut(Triple(name, fontWeight.weight, fontStyle)) {
            val base = if (name == null) Typeface.DEFAULT else Typeface.create(name, Typeface.NORMAL)
            // From API 28 any CSS weight can be asked for; older platforms only know bold from
            // 600 up.
            lazyOf(
                if (Build.VERSION.SDK_INT >= 28) Typeface.create(base, fontWeight.weight, false)
                else Typeface.create(base, if (fontWeight.weight >= 600) Typeface.BOLD else Typeface.NORMAL),
            )
        }
    }
}

/** The resolve of a font pool that is a [PlatformFontResolver]. */
fun Pools.SimplePool<*>.resolve(
    family: FontFamily?,
    weight: FontWeight,
    style: FontStyle,
    synthesis: FontSynthesis,
): Lazy<Typeface> = (this as PlatformFontResolver).resolve(family, weight, style, synthesis)
