/*
 * Immutable value holding a pull-refresh arrow's rotation, start and end angles and scale. It uses
 * value equality, so two instances with the same four floats compare and hash alike.
 */
package app.garravan.reverb.nativeui;

public final class NativePullRefreshArrow {
    public final float rotation;
    public final float startAngle;
    public final float endAngle;
    public final float scale;

    public NativePullRefreshArrow(float rotation, float startAngle, float endAngle, float scale) {
        this.rotation = rotation;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.scale = scale;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativePullRefreshArrow)) {
            return false;
        }
        NativePullRefreshArrow nativePullRefreshArrow = (NativePullRefreshArrow) other;
        // Float.compare is used rather than ==, so NaN matches NaN and 0.0f differs from -0.0f,
        // which keeps equals consistent with Float.hashCode.
        if (Float.compare(this.rotation, nativePullRefreshArrow.rotation) != 0 || Float.compare(this.startAngle, nativePullRefreshArrow.startAngle) != 0 || Float.compare(this.endAngle, nativePullRefreshArrow.endAngle) != 0) {
            return false;
        }
        return Float.compare(this.scale, nativePullRefreshArrow.scale) == 0;
    }

    public int hashCode() {
        int rotationHash = Float.hashCode(this.rotation);
        // Folds the four field hashes in the same order equals checks them, multiplying by 31
        // between each step.
        return (((((rotationHash * 31) + Float.hashCode(this.startAngle)) * 31) + Float.hashCode(this.endAngle)) * 31) + Float.hashCode(this.scale);
    }

    public String toString() {
        return "NativePullRefreshArrow(rotation=" + this.rotation + ", startAngle=" + this.startAngle + ", endAngle=" + this.endAngle + ", scale=" + this.scale + ")";
    }
}
