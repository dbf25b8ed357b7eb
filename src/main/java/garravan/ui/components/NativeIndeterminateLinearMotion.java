/*
 * Holds mutable head and tail positions for two segments alongside a play-time clock; advance
 * reads them from the shared indeterminate tracks.
 */
package garravan.ui.components;

import garravan.ui.animation.core.AnimationPlayTime;

public final class NativeIndeterminateLinearMotion {
    public float firstHead;
    public float firstTail;
    public float secondHead;
    public float secondTail;
    public final AnimationPlayTime clock = new AnimationPlayTime(false);

    /**
     * Moves the four edges to the tracks' values at this frame's play time. With a duration scale
     * of 0 every edge sits at 1, which leaves only the track over the full width.
     */
    public final void advance(long frameTimeNanos, float durationScale) {
        if (durationScale == 0f) {
            firstHead = 1f;
            firstTail = 1f;
            secondHead = 1f;
            secondTail = 1f;
            return;
        }
        long time = clock.timeFor(frameTimeNanos, durationScale);
        LinearIndeterminateTracks tracks = LinearIndeterminateTracks.INSTANCE;
        firstHead = tracks.getFirstHead().getValueFromNanos(time);
        firstTail = tracks.getFirstTail().getValueFromNanos(time);
        secondHead = tracks.getSecondHead().getValueFromNanos(time);
        secondTail = tracks.getSecondTail().getValueFromNanos(time);
    }
}
