/*
 * A rounded panel that fills its shape, overlays grain and draws an edge highlight on top, with
 * one clip view holding the caller's content. Each size change rebuilds the path, copies it into
 * the clip view, decides between outline clipping and path clipping, and refreshes the highlight.
 * The fill and grain are drawn in onDraw, beneath the children, and the highlight is drawn after
 * them. Measurement and layout simply pass through to the clip view, so the panel is always
 * exactly the size of its content.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.graphics.NoiseDrawable;

/**
 * Rounded floating panel surface: fill, grain and edge highlight drawn around a single clipped
 * child viewport.
 */
public abstract class NativeFloatingPanelSurface extends ViewGroup
    implements NativeModalPaintedSurface {

    /** Current display density. */
    public float density;
    public NativeFloatingPanelRecipe recipe;
    public final Paint fill;
    public final ViewColorTransition fillMotion;
    public final Path path;
    public final RectF bounds;
    public final float[] radii;
    public final NativeModalEdgeHighlight edgeHighlight;
    public int edgeColor;
    public float edgeWidthDp;
    public final NativeDialogEdge dialogEdge;
    /** The only child; everything below it is clipped to the panel shape. */
    public final NativeFloatingPanelClip clipped;
    public float grainIntensity;
    public final NoiseDrawable grain;

    public NativeFloatingPanelSurface(Context context, float density, NativeFloatingPanelRecipe recipe,
            NativeColorScheme scheme) {
        super(context);
        this.density = density;
        this.recipe = recipe;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColor(scheme.background);
        fill = paint;
        // The transition starts from the fill's current color and calls publishFill on each
        // update.
        fillMotion = new ViewColorTransition(this, new int[]{fill.getColor()}, (Function0) new SheetAction(
            0, this, NativeFloatingPanelSurface.class, "publishFill", "publishFill()V", 0, (byte) 20), null);
        path = new Path();
        bounds = new RectF();
        // Eight values, one x and one y radius per corner, in Path.addRoundRect order: top-left,
        // top-right, bottom-right, bottom-left.
        radii = new float[8];
        edgeHighlight = new NativeModalEdgeHighlight();
        edgeColor = scheme.getBorder();
        edgeWidthDp = NativeChoicesKt.modalEdgeWidthDp(scheme);
        // Always TOP here, so rebuildShape rounds only the bottom corners.
        dialogEdge = NativeDialogEdge.TOP;
        clipped = new NativeFloatingPanelClip(context);
        grainIntensity = scheme.getBackgroundGrain();
        grain = new NoiseDrawable(fill.getColor(), this.recipe.getGrainSeed(), grainIntensity);
        // ViewGroups skip onDraw by default; without this the fill and grain would never paint.
        setWillNotDraw(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(clipped);
        // Lets the grain's invalidations reach this view; verifyDrawable accepts it for the same
        // reason.
        grain.setCallback(this);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Children draw first, then the highlight on this view's canvas, outside the clip view, so
        // the highlight sits on top and is not clipped by the panel path.
        super.dispatchDraw(canvas);
        edgeHighlight.draw(canvas);
    }

    /** Pixels the edge stroke paints outside the panel; 0 without a visible, finite stroke. */
    public final int exteriorPaintSpace() {
        float width = edgeWidthDp;
        // Returns 0 for a fully transparent edge color or a NaN, infinite or non-positive width or
        // density; otherwise it rounds up. Example: 1.5dp at density 2.75 gives 4.125, reported as
        // 5 pixels.
        if ((edgeColor >>> 24) == 0
                || !(Math.abs(width) <= Float.MAX_VALUE)
                || width <= 0.0F
                || !(Math.abs(density) <= Float.MAX_VALUE)
                || density <= 0.0F) {
            return 0;
        }
        return (int) (float) Math.ceil(width * density);
    }

    public final View getClipHost() {
        return clipped;
    }

    @Override
    public long getPaintedTextSurface() {
        return grain.getPaintedTextSurface();
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        NativeModalTextSurface.INSTANCE.bindTree(this);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, fill);
        grain.drawGrain$app(canvas, path, 255);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        clipped.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's specs are passed through unchanged, and the panel adopts whatever size the
        // clip view measures.
        clipped.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(clipped.getMeasuredWidth(), clipped.getMeasuredHeight());
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Grain bounds are set before the shape is rebuilt, so the invalidate at the end redraws
        // grain at the new size.
        grain.setBounds(0, 0, w, h);
        rebuildShape();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Every touch that reaches the panel is consumed here.
        return true;
    }

    public final void rebuildShape() {
        float radius = recipe.cornerRadiusPx$app(density, getWidth(), getHeight());
        // Only the corners on the side away from the dialog edge are rounded.
        for (int index = 0; index < radii.length; index++) {
            // With radius 24 and the edge at TOP, indices 0 to 3 become 0 and 4 to 7 become 24,
            // giving square top corners and rounded bottom ones.
            radii[index] = ((index >= 4) == (dialogEdge == NativeDialogEdge.TOP)) ? radius : 0.0F;
        }

        bounds.set(0.0F, 0.0F, getWidth(), getHeight());
        path.rewind();
        path.addRoundRect(bounds, radii, Path.Direction.CW);

        Path shape = clipped.shape;
        shape.set(path);
        Outline outline = new Outline();
        if (Build.VERSION.SDK_INT >= 30) {
            outline.setPath(shape);
        } else {
            outline.setConvexPath(shape);
        }
        // Clip to the outline where the platform can; otherwise the clip view clips the path itself.
        clipped.nativeClip = outline.canClip();
        clipped.setClipToOutline(clipped.nativeClip);
        clipped.invalidateOutline();
        clipped.invalidate();

        edgeHighlight.update(getWidth(), getHeight(), radius, density, dialogEdge, edgeColor, edgeWidthDp);
        invalidate();
    }

    public final void setPanelViewport(View panel) {
        // Only one viewport may be installed; a second call throws IllegalStateException.
        if (clipped.getChildCount() != 0) {
            throw new IllegalStateException("Check failed.");
        }
        clipped.addView(
            panel,
            new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        );
    }

    @Override
    public final boolean verifyDrawable(Drawable who) {
        return who == grain || super.verifyDrawable(who);
    }
}
