/*
 * Drives the expand/collapse motion of a section with two springs: one over an IntSize for the
 * size and one over a float for the fade. A caller sets target and playTime, then calls measure
 * with the content's full size. measure records that size and lazily creates both springs from the
 * current phase. It then either snaps them to the fully shown state or retargets the size spring.
 * Collapsed sizes keep the full width and use zero height.
 */
package app.garravan.reverb.nativeui;


import garravan.ui.animation.core.AnimationVector;
import garravan.ui.animation.core.SpringSpec;
import garravan.ui.animation.core.VectorConvertersKt;
import garravan.ui.unit.IntSize;

public final class SettingsExpansionMotion {
    public IntSize full;

    public long playTime;

    public Phase current;

    public Phase target;

    public boolean stateUpdate;

    public Long start;

    public ExpansionSpring size;

    public ExpansionSpring fade;

    public SettingsExpansionMotion(boolean initiallyExpanded) {
        // Starting expanded begins in VISIBLE with a fade already at 1. Otherwise it begins in
        // PRE_ENTER and the fade is created later by measure.
        this.current = initiallyExpanded ? Phase.VISIBLE : Phase.PRE_ENTER;
        this.target = this.current;
        this.fade = initiallyExpanded ? SettingsExpansionMotion.newFade(1f) : null;
    }

    public static ExpansionSpring newFade(float initialValue) {
        return new ExpansionSpring(initialValue, VectorConvertersKt.FloatToVector, new SpringSpec(1f, 400f), () -> new garravan.ui.animation.core.AnimationVector1D(0f));
    }

    public final long getMeasuredSize_XvWHFSs() {
        ExpansionSpring it = this.size;
        // Returns the packed size: the size spring's current value, else the last full size, else
        // 0 if measure has never run.
        return it != null ? ((IntSize) it.value).packedValue : this.full != null ? this.full.packedValue : 0L;
    }

    public final boolean getRunning() {
        ExpansionSpring it = this.size;
        // Because && binds tighter than ||, this reads as (size animating) or (fade animating).
        return it != null && it.animation != null || this.fade != null && this.fade.animation != null;
    }

    public final void measure_DNvRNx4(long full) {
        this.full = new IntSize(full);
        ExpansionSpring it = this.size;
        if (it == null) {
            // Entering from a collapsed state keeps only the width and starts at zero height.
            long initialPackedValue = this.current == Phase.VISIBLE
                ? full
                : (full >> 32) << 32;
            this.size = new ExpansionSpring(new IntSize(initialPackedValue), VectorConvertersKt.IntSizeToVector, new SpringSpec(1f, 400f, new IntSize(4294967297L)), () -> new garravan.ui.animation.core.AnimationVector2D(0f, 0f));
        }
        ExpansionSpring currentFade = this.fade;
        if (currentFade == null) {
            this.fade = SettingsExpansionMotion.newFade(this.current == Phase.VISIBLE
                ? 1f
                : 0f);
        }
        // In a steady visible state, with nothing animating and no pending state update, both
        // springs are snapped to rest at full size and opacity 1. A change in content size then
        // jumps instead of animating.
        if (this.current == this.target && this.target == Phase.VISIBLE && !this.getRunning() && !this.stateUpdate) {
            ExpansionSpring sizeSpring = this.size;
            sizeSpring.target = sizeSpring.value = new IntSize(full);
            sizeSpring.velocity = (AnimationVector) sizeSpring.zero.invoke();
            sizeSpring.animation = null;
            sizeSpring.offset = 0L;
            ExpansionSpring fadeSpring = this.fade;
            fadeSpring.target = fadeSpring.value = 1f;
            fadeSpring.velocity = (AnimationVector) fadeSpring.zero.invoke();
            fadeSpring.animation = null;
            fadeSpring.offset = 0L;
        } else {
            // Otherwise the size spring aims at the full size when the target is VISIBLE, and at
            // full width with zero height when it is not, starting at playTime. stateUpdate is
            // passed once here and then cleared.
            this.size.target(new IntSize(this.target != Phase.VISIBLE
                ? (full >> 32) << 32
                : full), this.playTime, this.stateUpdate);
            this.stateUpdate = false;
        }
    }

    /**
     * Only VISIBLE counts as shown when measure picks the initial and target values.
     */
    public enum Phase {
        PRE_ENTER,

        VISIBLE,

        POST_EXIT;
    }
}
