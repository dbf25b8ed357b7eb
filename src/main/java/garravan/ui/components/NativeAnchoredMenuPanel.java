/*
 * View group that wraps a single menu surface and animates it by scaling and fading itself. The
 * constructor builds a transition from the recipe's motion style, starts invisible and then adds
 * the surface. Callers use retargetMotion$native_ui to change direction, applyMotion to copy the
 * current spring values onto the view, and getMotionShouldExist$native_ui to decide when the panel
 * may be removed.
 */
package garravan.ui.components;

import android.os.Build;
import android.view.ViewGroup;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import garravan.ui.unit.DensityWithConverter;

/** Foreground overlay that hosts the menu surface and applies its scale and alpha motion. */
public final class NativeAnchoredMenuPanel extends ViewGroup {
    public final NativeMenuContent surface;
    public final NativeMenuTransition motion;

    public NativeAnchoredMenuPanel(NativeMenuContent surface, DensityWithConverter density, NativeAnchoredMenuRecipe recipe) {
        super(surface.getContext());
        // Throws a NullPointerException right away if density is null; it is not read again in
        // this constructor.
        density.getClass();
        this.surface = surface;
        this.motion = new NativeMenuTransition(recipe.motion);
        // With clipping turned off, content scaled or shadowed past the panel bounds still draws.
        setClipChildren(false);
        setClipToPadding(false);
        setClipToOutline(false);
        setFocusable(false);
        setClickable(false);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        // The panel is hidden from accessibility, while focus and accessibility stay with the
        // surface inside it.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (Build.VERSION.SDK_INT >= 29) ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        // Runs before the surface is added, so the panel starts at alpha 0 whatever value the
        // alpha child holds.
        applyMotion(false);
        addView(surface);
    }

    /**
     * A repeat call with the current target returns early, so running springs are not restarted.
     */
    public void retargetMotion$native_ui(boolean expanded) {
        boolean previousTarget = motion.getTargetExpanded();
        if (previousTarget == expanded) return;
        // currentExpanded takes the old target, not the on-screen state, so a reversal midway is
        // recorded as coming from the old target.
        motion.setCurrentExpanded(previousTarget);
        motion.setTargetExpanded(expanded);
        // Collapsed state shrinks to 0.8 scale and fades out fully.
        motion.getScaleChild().retarget(expanded ? 1.0f : 0.8f, motion.getPlayTime());
        motion.getAlphaChild().retarget(expanded ? 1.0f : 0.0f, motion.getPlayTime());
    }

    /**
     * Returns false only once both the current and target states are collapsed and no animation is
     * running, which is when the panel can be taken down.
     */
    public boolean getMotionShouldExist$native_ui() {
        return motion.getCurrentExpanded() || motion.getTargetExpanded() || motion.isRunning();
    }

    @Override public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * The parent's measure specs go straight to the surface, and the panel takes exactly the
     * surface's measured size.
     */
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        surface.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }

    /**
     * The surface always sits at the panel origin at its measured size, so the panel's own bounds
     * place it.
     */
    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        surface.layout(0, 0, surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }

    /**
     * Scale X and Y share one spring value, so the menu always scales evenly; alpha is forced to 0
     * when expanded is false, whatever the alpha spring holds.
     */
    public void applyMotion(boolean expanded) {
        setScaleX(motion.getScaleChild().getValue());
        setScaleY(motion.getScaleChild().getValue());
        setAlpha(expanded ? motion.getAlphaChild().getValue() : 0.0f);
    }
}
