/*
 * Holds the state of an alpha tween: current value, start, target, duration, clock, and running
 * flag.
 */
package garravan.ui.interaction.view;

import garravan.ui.animation.core.AnimationPlayTime;

public final class RowStateAlpha {
    public final AnimationPlayTime clock = new AnimationPlayTime(false);
    public float value;
    public float initial;
    public float target;
    public long durationNanos;
    /**
     * Long.MIN_VALUE means no frame has been seen yet.
     */
    public long lastFrame = Long.MIN_VALUE;
    public boolean running;
}
