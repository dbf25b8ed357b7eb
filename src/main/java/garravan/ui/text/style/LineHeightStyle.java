/*
 * Immutable value describing how line height is applied to text, made of an alignment, a trim
 * setting and a mode, and compared and hashed by all three.
 */
package garravan.ui.text.style;

public final class LineHeightStyle {
    public static final LineHeightStyle Default = new LineHeightStyle(LineHeightStyle$Alignment.Proportional, LineHeightStyle$Trim.Both);
    public final LineHeightStyle$Mode mode;
    public final LineHeightStyle$Trim trim;
    public final LineHeightStyle$Alignment alignment;

    public LineHeightStyle(LineHeightStyle$Alignment alignment, LineHeightStyle$Trim trim) {
        super();
        this.alignment = alignment;
        this.trim = trim;
        // The constructor takes no mode, so every instance built through it has mode Fixed,
        // including Default.
        this.mode = LineHeightStyle$Mode.Fixed;
    }

    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }

        if(!(other instanceof LineHeightStyle)) {
            return false;
        }

        // Enum fields compare by reference, which is exact because each constant is a single
        // instance.
        if(this.alignment != ((LineHeightStyle)other).alignment) {
            return false;
        }

        if(this.trim != ((LineHeightStyle)other).trim) {
            return false;
        }

        if(this.mode != ((LineHeightStyle)other).mode) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the three enum hashes with multiplier 31, in the same order that equals
        // compares them.
        return ((this.alignment.hashCode() * 0x1F + this.trim.hashCode()) * 0x1F + this.mode.hashCode());
    }

    @Override
    public String toString() {
        return "LineHeightStyle(alignment=" + this.alignment + ", trim=" + this.trim + ", mode=" + this.mode + ')';
    }
}
