/*
 * Vertical alignment choices for line height, each carrying a fixed topRatio value.
 */
package garravan.ui.text.style;

public enum LineHeightStyle$Alignment {
    Top(0f),
    Center(0.5f),
    Proportional(-1f),
    Bottom(1f);

    public final float topRatio;

    private LineHeightStyle$Alignment(float topRatio) {
        this.topRatio = topRatio;
    }
}
