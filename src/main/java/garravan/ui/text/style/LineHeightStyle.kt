/*
 * Immutable value describing how line height is applied to text, made of an alignment, a trim
 * setting and a mode, and compared and hashed by all three.
 */
package garravan.ui.text.style

class LineHeightStyle(
    @JvmField val alignment: Alignment,
    @JvmField val trim: Trim,
) {
    // The constructor takes no mode, so every instance built through it has mode Fixed,
    // including Default.
    @JvmField val mode: Mode = Mode.Fixed

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LineHeightStyle) return false
        // Enum fields compare by reference, which is exact because each constant is a single
        // instance.
        return alignment == other.alignment && trim == other.trim && mode == other.mode
    }

    // Combines the three enum hashes with multiplier 31, in the same order that equals compares
    // them.
    override fun hashCode(): Int = (alignment.hashCode() * 31 + trim.hashCode()) * 31 + mode.hashCode()

    override fun toString(): String = "LineHeightStyle(alignment=$alignment, trim=$trim, mode=$mode)"

    /** Vertical alignment choices for line height, each carrying a fixed topRatio value. */
    enum class Alignment(@JvmField val topRatio: Float) {
        Top(0f),
        Center(0.5f),
        Proportional(-1f),
        Bottom(1f),
    }

    /** Line height modes; LineHeightStyle's constructor always selects Fixed. */
    enum class Mode {
        Fixed,
        Minimum,
        Tight,
    }

    /** Trim choices: none, the first line's top, the last line's bottom, or both. */
    enum class Trim {
        None,
        FirstLineTop,
        LastLineBottom,
        Both,
    }

    companion object {
        @JvmField val Default = LineHeightStyle(Alignment.Proportional, Trim.Both)
    }
}
