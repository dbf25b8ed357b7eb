/*
 * Immutable holder for a press position's x and y coordinates.
 */
package app.garravan.reverb.nativeui;

public final class NativePressToken {
    public final float x;
    public final float y;

    public NativePressToken(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
