/*
 * Animates a menu between shown and hidden with two springs: scale moves between 0.8 and 1, and
 * alpha between 0 and 1. retarget records the new state and restarts each child spring from its
 * current value and velocity. It stores playTime as that child's delay. The caller then advances
 * each child with frame until its animation clears. Both children start at their hidden values.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.animation.core.AnimationVector1D;
import garravan.ui.animation.core.SpringSpec;
import garravan.ui.animation.core.TargetBasedAnimation;
import garravan.ui.animation.core.VectorConvertersKt;

public final class SettingsMenuTransition {
    public final Child scaleChild;

    public final Child alphaChild;

    public Long startTime;

    public long playTime;

    public boolean currentExpanded;

    public boolean targetExpanded;

    public final void retarget(boolean expanded) {
        if (this.targetExpanded == expanded)
            return;
        // Hiding when the menu is already hidden and alpha already aims at 0 only updates the flag
        // and starts no animation.
        if (!expanded && !this.currentExpanded && this.alphaChild.target == 0f) {
            this.targetExpanded = false;
            return;
        }
        // currentExpanded takes the previous target, so a reversal mid-flight treats the
        // interrupted target as the state being left.
        this.currentExpanded = this.targetExpanded;
        this.targetExpanded = expanded;
        float targetScale = expanded ? 1f
            : 0.8f;
        this.scaleChild.retarget(targetScale, this.playTime);
        float targetAlpha = expanded ? 1f
            : 0f;
        this.alphaChild.retarget(targetAlpha, this.playTime);
    }

    public SettingsMenuTransition() {
        super();
        // Each child gets its own SpringSpec: (0.9, 1400) for scale and (1, 3800) for alpha.
        this.scaleChild = new Child(0.8f, new SpringSpec(0.9f, 1400f));
        this.alphaChild = new Child(0f, new SpringSpec(1f, 3800f));
    }

    public static final class Child {
        public final SpringSpec spec;

        public float value;

        public float target;

        public AnimationVector1D velocity;

        public TargetBasedAnimation animation;

        public long delay;

        public final void retarget(float target, long delay) {
            // Asking for the same target again does nothing, so an animation already in flight is
            // not restarted.
            if (target == this.target)
                return;
            this.target = target;
            // The new animation starts from the current value and velocity, so a reversal carries
            // on from where the motion stands.
            this.animation = new TargetBasedAnimation(this.spec, VectorConvertersKt.FloatToVector, this.value, target, this.velocity);
            // delay holds the playTime at retarget; frame subtracts it so the animation's own
            // clock starts at zero.
            this.delay = delay;
        }

        public final void frame(long frameTime, boolean finalFrame) {
            TargetBasedAnimation current = this.animation;
            if (current != null) {
                // A final frame jumps to the animation's end. Otherwise elapsed = frameTime -
                // delay, clamped at 0; for example, frameTime 5 with delay 8 plays from 0.
                long playTime = finalFrame ? current.getDurationNanos()
                    : Math.max((frameTime - this.delay), 0L);
                this.value = ((Number) current.getValueFromNanos(playTime)).floatValue();
                this.velocity = (AnimationVector1D) current.getVelocityVectorFromNanos(playTime);
                // Once the animation is dropped, later frames leave value and velocity untouched.
                if (current.isFinishedFromNanos(playTime))
                    this.animation = null;
            }
        }

        public Child(float start, SpringSpec spec) {
            super();
            this.spec = spec;
            this.value = start;
            this.target = start;
            this.velocity = new AnimationVector1D(0f);
        }
    }
}
