/*
 * Keeps text ink in step with the painted surface behind it. invalidate walks up from a view and
 * acts only when a settings screen layout is among its ancestors; it then redraws text ink across
 * the view's subtree through invalidateTree, which prunes groups that own their ink over an opaque
 * surface. sample walks the same ancestor chain to find the surface value behind a view that has
 * no background, and returns 0 when it finds no usable one.
 */
package garravan.ui.components;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import org.jetbrains.annotations.NotNull;

import garravan.ui.graphics.NoiseDrawable;
import garravan.ui.reverb.settings.ReverbSettingsScreenLayout;
import garravan.ui.text.view.ParagraphView;

public final class NativeTextSurface {
    public static final NativeTextSurface INSTANCE = new NativeTextSurface();

    /**
     * Invalidates the text ink of the view's subtree when the view sits inside
     * a settings screen layout.
     */
    public static void invalidate(final @NotNull View view) {
        // A detached view has nothing drawn to refresh.
        if (!view.isAttachedToWindow()) return;
        View ancestor = view;
        while (ancestor != null) {
            if (ancestor instanceof ReverbSettingsScreenLayout) {
                // The walk starts from view itself, so view is the root that is never pruned.
                invalidateTree(view, view);
                return;
            }
            final ViewParent parent = ancestor.getParent();
            ancestor = parent instanceof View ? (View) parent : null;
        }
    }

    public static void invalidateTree(final @NotNull View view, final @NotNull View root) {
        // A detached child is skipped together with its whole subtree.
        if (!view.isAttachedToWindow()) return;
        // The root is exempt, so invalidating a group directly still reaches its children.
        if (view != root && view instanceof NativeGroupLayout) {
            final NativeGroupLayout layout = (NativeGroupLayout) view;
            if (layout.getHasOwnTextSurfaceInkInvalidator() && layout.getAlpha() == 1f) {
                // Pruning needs both the top byte and the byte at bits 24 to 31 to be 255;
                // otherwise the walk carries on into the children.
                final long surface = layout.getPaintedTextSurface();
                // Groups that invalidate their own ink over a fully opaque surface cover their subtree.
                if (surface >>> 56 == 255L && (surface >>> 24 & 0xffL) == 255L) return;
            }
        }
        if (view instanceof ParagraphView) {
            // Paragraphs without a painted surface are left alone.
            if (((ParagraphView) view).getPaintedTextSurface() != null) {
                view.invalidate();
            }
        } else if (view instanceof NativeTextSurfaceTarget) {
            ((NativeTextSurfaceTarget) view).invalidateTextSurfaceInk();
        }
        // Recursion goes as deep as the view tree, and pruned groups return before they reach this
        // point.
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            final int childCount = group.getChildCount();
            for (int index = 0; index < childCount; index++) {
                invalidateTree(group.getChildAt(index), root);
            }
        }
    }

    /**
     * Samples the painted text surface behind a view that has no visible
     * background of its own, taken from its nearest backed ancestor.
     */
    public static long sample(final @NotNull View view) {
        final Drawable background = view.getBackground();
        // A visible background of the view's own ends the lookup with 0, while a background at
        // alpha 0 counts as absent.
        if (background != null && background.getAlpha() != 0) return 0L;
        long sample = 0L;
        boolean opaque = false;
        boolean reverb = false;
        ViewParent parent = view.getParent();
        View ancestor = parent instanceof View ? (View) parent : null;
        while (ancestor != null) {

            // A menu surface ends the walk and yields the sample already found, or its own value
            // if none was found.
            if (ancestor instanceof NativeMenuSurface) {
                return opaque ? sample : ((NativeMenuSurface) ancestor).getPaintedTextSurface();
            }
            if (ancestor instanceof ReverbSettingsScreenLayout) reverb = true;

            // Only the first backed ancestor supplies the sample. Any other non-null background
            // met before it ends the lookup with 0, and backgrounds above it are ignored.
            if (!opaque) {
                final Drawable ancestorBackground = ancestor.getBackground();
                if (ancestor instanceof NativeGroupLayout) {
                    opaque = true;
                    sample = ((NativeGroupLayout) ancestor).getPaintedTextSurface();
                } else if (ancestorBackground instanceof NoiseDrawable) {
                    opaque = true;
                    sample = ((NoiseDrawable) ancestorBackground).getPaintedTextSurface();
                } else if (ancestorBackground != null) {
                    return 0L;
                }
            }
            // The sample is returned once it has been found and a settings layout has been seen,
            // in either order. For view, then a NativeGroupLayout, then a settings layout, the
            // group sets the sample and the settings layout returns it.
            if (reverb && opaque) return sample;
            parent = ancestor.getParent();
            ancestor = parent instanceof View ? (View) parent : null;
        }
        // Reaching the root without a settings layout or a menu surface yields 0, even if a sample
        // was found.
        return 0L;
    }
}
