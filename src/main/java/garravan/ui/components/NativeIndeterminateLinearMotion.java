/*
 * Holds mutable head and tail positions for two segments alongside a play-time clock; there is no
 * logic of its own.
 */
package garravan.ui.components;

import garravan.ui.animation.core.AnimationPlayTime;

public final class NativeIndeterminateLinearMotion {
    public float firstHead;
    public float firstTail;
    public float secondHead;
    public float secondTail;
    public final AnimationPlayTime clock = new AnimationPlayTime(false);
}
