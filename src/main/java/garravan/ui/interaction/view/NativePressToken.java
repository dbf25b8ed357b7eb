/*
 * Records the position of one press, in floats x and y.
 */
package garravan.ui.interaction.view;

public final class NativePressToken {
    public final float x;
    public final float y;

    public NativePressToken(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
