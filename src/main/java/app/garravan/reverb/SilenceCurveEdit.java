/*
 * Immutable value returned by a curve edit that pairs the resulting points with the selected index
 * and a changed flag, compared field by field.
 */
package app.garravan.reverb;

import java.util.List;

/** Result of one curve edit: the points, the selected index and whether anything changed. */
public final class SilenceCurveEdit {
    public final List<SilencePoint> points;
    public final int selected;
    public final boolean changed;

    public SilenceCurveEdit(List<SilencePoint> points, int selected, boolean changed) {
        this.points = points;
        this.selected = selected;
        this.changed = changed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SilenceCurveEdit)) return false;
        SilenceCurveEdit other = (SilenceCurveEdit) o;
        // points compares through List.equals, so equal contents match, while selected and changed
        // must match exactly.
        return points.equals(other.points) && selected == other.selected && changed == other.changed;
    }

    @Override
    public int hashCode() {
        int result = points.hashCode();
        result = result * 31 + Integer.hashCode(selected);
        return result * 31 + Boolean.hashCode(changed);
    }

    @Override
    public String toString() {
        return "SilenceCurveEdit(points=" + points + ", selected=" + selected + ", changed=" + changed + ")";
    }
}
