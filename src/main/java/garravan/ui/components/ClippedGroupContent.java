/*
 * Group container that clips its children to a rounded rectangle, or to the fill path of a
 * JoinedGroupShape. rebuildClip runs on every size change. It rebuilds a path from the radius or
 * joinedShape and decides whether the view outline can do the clipping. fillOutline serves the
 * same shape to the outline provider. When outline clipping is not usable or the canvas is not
 * hardware-accelerated, dispatchDraw clips to the path itself.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

import java.util.ArrayList;

import garravan.ui.text.view.NativeMergedRowAccessibilityHost;

public final class ClippedGroupContent extends NativeDividerLayout {
    public float radius;
    public JoinedGroupShape joinedShape;
    /**
     * True when the view outline can clip the children; false makes dispatchDraw clip to
     * softwareClip instead.
     */
    public boolean nativeClip;
    public final Path softwareClip;
    public final RectF softwareBounds;

    public ClippedGroupContent(final Context context) {
        super(context);
        this.setBaselineAligned(false);
        this.setFocusable(false);
        this.setClickable(false);
        this.setImportantForAccessibility(2);
        this.setDescendantFocusability(262144);
        this.nativeClip = true;
        this.softwareClip = new Path();
        this.softwareBounds = new RectF();
        this.setOrientation(1);
        this.setClipChildren(false);
        this.setClipToOutline(true);
        this.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(final View view, final Outline outline) {
                view.getClass();
                outline.getClass();
                ClippedGroupContent.this.fillOutline(outline);
            }
        });
    }

    public final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.rebuildClip();
    }

    public final void dispatchDraw(final Canvas canvas) {
        canvas.getClass();
        if (canvas.isHardwareAccelerated() && this.nativeClip) {
            super.dispatchDraw(canvas);
        } else {
            // Fall back to clipping with the path when the outline cannot clip.
            final int checkpoint = canvas.save();
            canvas.clipPath(this.softwareClip);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(checkpoint);
        }
    }
    
    public final void addChildrenForAccessibility(final ArrayList<View> views) {
        views.getClass();
        final int originalSize = views.size();
        super.addChildrenForAccessibility(views);

        // Drop newly added merged rows that currently expose no accessibility node.
        for(int index = views.size() - 1; originalSize <= index; --index) {
            final Object child = views.get(index);
            child.getClass();
            final View view = (View)child;
            if (view instanceof NativeMergedRowAccessibilityHost
                    && !((NativeMergedRowAccessibilityHost)view).getMergedRowAccessibility().isNodePresent()) {
                views.remove(index);
            }

            if (index == originalSize) {
                break;
            }
        }

    }

    /**
     * Changing radius or joinedShape alone updates neither softwareClip nor nativeClip, so this
     * method must run afterwards; it also runs on every size change.
     */
    public final void rebuildClip() {
        final JoinedGroupShape joinedShape = this.joinedShape;
        if (joinedShape == null) {
            final float width = (float)this.getWidth();
            final float height = (float)this.getHeight();
            final RectF bounds = this.softwareBounds;
            bounds.set(0.0F, 0.0F, width, height);
            this.softwareClip.rewind();
            final Path clip = this.softwareClip;
            float r = this.radius;
            clip.addRoundRect(bounds, r, r, Path.Direction.CW);
            this.nativeClip = true;
        } else {
            this.softwareClip.getClass();
            // The path must be copied before fillOutline runs, since fillOutline hands
            // softwareClip to the outline when the radii differ.
            this.softwareClip.set(joinedShape.fill);
            final Outline outline = new Outline();
            this.fillOutline(outline);
            // A probe outline built the same way decides the clip mode: when it reports that it
            // cannot clip, drawing clips to the path instead.
            this.nativeClip = outline.canClip();
        }

        this.setClipToOutline(this.nativeClip);
        // invalidateOutline makes the provider call fillOutline again with the new shape;
        // invalidate then redraws with the chosen clip mode.
        this.invalidateOutline();
        this.invalidate();
    }

    public final void fillOutline(Outline outline) {
        final JoinedGroupShape joinedShape = this.joinedShape;
        if (joinedShape == null) {
            outline.setRoundRect(0, 0, this.getWidth(), this.getHeight(), this.radius);
        } else if (this.getWidth() > 0 && this.getHeight() > 0) {
            if (joinedShape.topRadius == joinedShape.bottomRadius) {
                outline.setRoundRect(0, 0, this.getWidth(), this.getHeight(), joinedShape.topRadius);
            } else {
                int apiLevel = Build.VERSION.SDK_INT;
                Path softwareClip = this.softwareClip;
                if (apiLevel >= 30) {
                    outline.setPath(softwareClip);
                } else if (!(apiLevel <= 28) || softwareClip.isConvex()) {
                    outline.setConvexPath(softwareClip);
                } else {
                    outline.setEmpty();
                }
            }
        } else {
            outline.setEmpty();
        }
    }
}
