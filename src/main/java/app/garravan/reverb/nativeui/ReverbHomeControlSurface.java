/*
 * Draws a shaped control background and clips touches and a single content child to that shape.
 * onSizeChanged rebuilds the outline path and its bounds, passes a copy to the content child and
 * marks the border for redraw. setSurfaceEnvironment sets the fill colour and density, and marks
 * the border for redraw when the border colour or density changes. On the next draw the border is
 * rasterised once into an alpha-only bitmap, which is then tinted and drawn on every frame.
 * Pointer hit testing for the child goes through the hit layout built in the constructor, which
 * uses this view's size and shape test and asks subclasses for child layouts through
 * childHitLayouts.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;
import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;

import app.garravan.reverb.NativeHomePointerRoot;
import garravan.ui.input.phase.NativeViewPointerHitLayout;
import garravan.ui.input.phase.NativeWindowPointerCoordinates;

import java.util.List;

import kotlin.collections.EmptyList;

import garravan.ui.unit.DensityWithConverter;

public abstract class ReverbHomeControlSurface extends ViewGroup {
    public final ControlContent content;
    public final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Paint rasterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    public final Path shape = new Path();
    /**
     * Holds the region between a 1 px padded bounds rectangle and the shape, which is used to
     * erase the part of the stroke that lies outside the outline.
     */
    public final Path mask = new Path();
    public final RectF bounds = new RectF();
    public final Rect sourceRect = new Rect();
    public final RectF destinationRect = new RectF();
    /**
     * Scratch paths reused by contains, so a hit test allocates nothing.
     */
    public final Path hitPoint = new Path();
    public final Path hitIntersection = new Path();
    public final NativeWindowPointerCoordinates inputCoordinates = new NativeWindowPointerCoordinates(() -> this);
    public NativeColorScheme palette;
    public Bitmap bitmap;
    public PorterDuffColorFilter borderColorFilter;
    public int borderTint;
    public boolean fullBorder;
    /**
     * Starts at the display density; setSurfaceEnvironment later replaces it with the text
     * density.
     */
    public float density = getResources().getDisplayMetrics().density;
    /**
     * Starts true so the first draw that has a palette rasterises the border.
     */
    public boolean borderDirty = true;

    public ReverbHomeControlSurface(@NonNull Context context) {
        super(context);
        // The hit layout reads back through getContent() and getInputCoordinates(), so its methods
        // work only once this constructor has assigned content.
        content = new ControlContent(context, inputCoordinates, new NativeViewPointerHitLayout() {
            @Override
            public boolean getPlaced() {
                // The layer counts as placed only while the content child is attached and visible.
                return getContent().isAttachedToWindow() && getContent().getVisibility() == VISIBLE;
            }

            @Override
            public long getSize_RTNFnO0() {
                // Width and height packed as raw float bits into one long.
                final float width = getWidth();
                final float height = getHeight();
                // Width goes into the high 32 bits and height into the low 32 bits; masking the
                // height bits with 0xffffffffL stops a sign-extended int from overwriting the
                // width half.
                return (long) Float.floatToRawIntBits(width) << 32 | Float.floatToRawIntBits(height) & 0xffffffffL;
            }

            @Override
            public boolean withinLayerBounds_szfHCVE(long position) {
                // Unpacks the position with the same high-x, low-y layout that getSize_RTNFnO0
                // uses.
                final float x = Float.intBitsToFloat((int) (position >> 32));
                final float y = Float.intBitsToFloat((int) (position & 0xffffffffL));
                // Tests against the drawn shape rather than the rectangle, so points in the
                // cut-away corners miss.
                return contains(x, y);
            }

            @Override
            public long screenToLocal_hQBYu9c(long offset) {
                return getInputCoordinates().coordinates(getContent()).local_hQBYu9c(offset);
            }

            @Override
            public long getMinimumTouchTarget_RTNFnO0() {
                // Zero means no enlarged touch target around this layer.
                return 0L;
            }

            @NonNull
            @Override
            public List<garravan.ui.input.phase.NativeViewPhasePointerNode> getNodes() {
                // This layer has no pointer nodes of its own; hits are resolved only through the
                // child layouts.
                return (List) EmptyList.INSTANCE;
            }

            @NonNull
            @Override
            public List<NativeViewPointerHitLayout> getChildrenInHitOrder() {
                return childHitLayouts();
            }
        });
        // ViewGroups skip onDraw by default, and the shape fill is painted there.
        setWillNotDraw(false);
        // Children are not clipped to rectangular bounds; ControlContent clips to the shape
        // itself.
        setClipChildren(false);
        setClipToPadding(false);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
        addView(content);
    }

    @NonNull
    public abstract List<NativeViewPointerHitLayout> childHitLayouts();

    @NonNull
    public final ControlContent getContent() {
        return content;
    }

    @NonNull
    public final NativeWindowPointerCoordinates getInputCoordinates() {
        return inputCoordinates;
    }

    /**
     * Intersects a 0.01 × 0.01 square centred on the point with the shape, so a point up to 0.005
     * outside the outline still counts as a hit.
     */
    public final boolean contains(float x, float y) {
        hitPoint.rewind();
        final float radius = 0.005f;
        hitPoint.addRect(x - radius, y - radius, x + radius, y + radius, Path.Direction.CCW);
        hitIntersection.op(shape, hitPoint, Path.Op.INTERSECT);
        return !hitIntersection.isEmpty();
    }

    @Override
    public final boolean dispatchTouchEvent(@NonNull MotionEvent event) {
        // Only ACTION_DOWN is filtered, so a gesture that starts inside the shape keeps getting
        // moves and ups even after it leaves. Returning false lets views behind take taps in the
        // cut-away corners.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !contains(event.getX(), event.getY())) {
            return false;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public final boolean onTouchEvent(@NonNull MotionEvent event) {
        // Consumes every event that reaches it, so a touch inside the shape that the content does
        // not handle does not fall through to views behind.
        return true;
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        // View.draw calls onDraw before the children are drawn, so the fill lies under the content
        // while the border from draw lies on top.
        canvas.drawPath(shape, fill);
    }

    @Override
    public final void draw(@NonNull Canvas canvas) {
        super.draw(canvas);
        final NativeColorScheme palette = this.palette;
        if (palette == null) return;
        final int border = palette.getBorder();
        final int width = getWidth();
        final int height = getHeight();
        if (width <= 0 || height <= 0) return;
        if (borderDirty) {
            borderDirty = false;
            // Half the stroke falls outside the outline and is erased later, so the stroke is
            // twice the visible width. For example, density 2.75 with a 100 × 40 view gives min(3,
            // 20) = 3, a 6 px stroke and a 3 px inner band.
            final float borderSourceWidth = Math.min(
                (float) Math.ceil(density),
                (float) Math.ceil(Math.min(width, height) / 2f)
            );
            final float strokeWidth = borderSourceWidth * 2f;
            // When a doubled stroke would be wider than the smaller side, for example a 5 px tall
            // view with density 3 (min(3, 3) = 3, stroke 6 > 5), the whole shape is painted in the
            // border colour.
            fullBorder = strokeWidth > Math.min(width, height);
            if (!fullBorder) {
                final int bitmapWidth = (int) (float) Math.ceil(bounds.width());
                final int bitmapHeight = (int) (float) Math.ceil(bounds.height());
                if (bitmapWidth > 0 && bitmapHeight > 0) {
                    Bitmap bitmap = this.bitmap;
                    // The bitmap is only ever replaced by a larger one and never shrinks;
                    // sourceRect limits drawing to the part that was painted.
                    if (bitmap == null ||
                        bitmap.getWidth() < bitmapWidth ||
                        bitmap.getHeight() < bitmapHeight
                    ) {
                        bitmap = Bitmap.createBitmap(
                            bitmapWidth,
                            bitmapHeight,
                            Bitmap.Config.ALPHA_8
                        );
                        this.bitmap = bitmap;
                    }
                    // A reused bitmap still holds the previous border, so it must be cleared
                    // first.
                    bitmap.eraseColor(Color.TRANSPARENT);
                    final Canvas paintCanvas = new Canvas(bitmap);
                    sourceRect.set(0, 0, bitmapWidth, bitmapHeight);
                    destinationRect.set(0f, 0f, bitmapWidth, bitmapHeight);
                    mask.rewind();
                    mask.addRect(bounds.left - 1f, bounds.top - 1f, bounds.right + 1f, bounds.bottom + 1f, Path.Direction.CCW);
                    mask.op(shape, Path.Op.DIFFERENCE);
                    final int count = paintCanvas.save();
                    paintCanvas.clipRect(0, 0, bitmapWidth, bitmapHeight);
                    // Shifts the shape so that the top-left of bounds lands at the bitmap origin;
                    // draw reverses this shift.
                    paintCanvas.translate(-bounds.left, -bounds.top);
                    final Paint paint = rasterPaint;
                    paint.setColor(border);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokeWidth);
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    paint.setStrokeJoin(Paint.Join.MITER);
                    paint.setStrokeMiter(4f);
                    paint.setXfermode(null);
                    paintCanvas.drawPath(shape, paint);
                    // Scales the clear pass down by one pixel about the centre, e.g. a 100 px wide
                    // bitmap gets factor 99/100, so the outside mask overlaps the shape edge and
                    // no thin stroke sliver survives outside the outline.
                    paintCanvas.scale(
                        (bitmapWidth - 1f) / bitmapWidth,
                        (bitmapHeight - 1f) / bitmapHeight,
                        bitmapWidth / 2f,
                        bitmapHeight / 2f
                    );
                    paint.setStyle(Paint.Style.FILL);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    // The CLEAR transfer mode erases everything under the mask, removing the outer
                    // half of the stroke and leaving only the band inside the outline.
                    paintCanvas.drawPath(mask, paint);
                    paint.setXfermode(null);
                    paintCanvas.restoreToCount(count);
                    // The stroke paint has already baked the border's own alpha into the bitmap.
                    // The tint is made opaque so that SRC_IN applies that alpha only once.
                    borderTint = border | 0xFF000000;
                    borderColorFilter = new PorterDuffColorFilter(
                        borderTint,
                        PorterDuff.Mode.SRC_IN
                    );
                }
            }
        }
        if (fullBorder) {
            borderPaint.setColorFilter(null);
            borderPaint.setColor(border);
            // Fills the whole shape in the border colour on top of the content, drawn directly
            // with no bitmap.
            canvas.drawPath(shape, borderPaint);
            return;
        }
        Bitmap bitmap = this.bitmap;
        // Stays null when the shape bounds were empty or the border was always full.
        if (bitmap == null) return;
        // Opaque black adds no alpha of its own to the alpha-only bitmap, and the SRC_IN filter
        // replaces the colour with the tint.
        borderPaint.setColor(Color.BLACK);
        borderPaint.setColorFilter(borderColorFilter);
        final int count = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.drawBitmap(bitmap, sourceRect, destinationRect, borderPaint);
        canvas.restoreToCount(count);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Worked numbers for 256 × 112: topSectionHeight 54, bottomSectionTop 42, topLeft 7,
        // topRight 249, topRadius 21.6, bottomRadius 28, shoulderTop 28.08, shoulderBottom 59.36,
        // shoulderHandle ≈ 14.39.
        final float fullWidth = width;
        final float fullHeight = height;
        // Outline with a slightly narrower rounded top section that flares out
        // to the full width below the shoulder and ends in rounded bottom corners.
        final float centerX = fullWidth * 0.5f;
        final float topSectionHeight = 0.48214287f * fullHeight;
        final float bottomSectionTop = 0.375f * fullHeight;
        final float topHalfWidth = fullWidth * 0.9453125f * 0.5f;
        final float topLeft = centerX - topHalfWidth;
        final float topRight = centerX + topHalfWidth;
        // Evaluates to 0 and fullWidth, so the lower section spans the full width of the view.
        final float left = centerX - centerX;
        final float right = centerX + centerX;
        final float topRadius = topSectionHeight * 0.4f;
        final float bottomRadius = (fullHeight - bottomSectionTop) * 0.4f;
        final float shoulderTop = topSectionHeight * 0.52f;
        final float shoulderBottom = 0.62f * bottomRadius + bottomSectionTop;
        final float shoulderSpan = shoulderBottom - shoulderTop;
        // The span is clamped to at least 1 so the handle stays positive even when shoulderBottom
        // is at or above shoulderTop on very short views.
        final float shoulderHandle = (shoulderSpan < 1f ? 1f : shoulderSpan) * 0.46f;
        shape.rewind();
        final float topStartX = topLeft + topRadius;
        shape.moveTo(topStartX, 0f);
        shape.lineTo(topRight - topRadius, 0f);
        // Corners are cubic curves whose control points sit 0.44 of the radius in from each
        // corner.
        final float topControl = topRadius * 0.44f;
        shape.cubicTo(topRight - topControl, 0f, topRight, topControl, topRight, topRadius);
        shape.lineTo(topRight, shoulderTop);
        final float shoulderTopControl = shoulderTop + shoulderHandle;
        final float shoulderBottomControl = shoulderBottom - shoulderHandle;
        // An S-curve with vertical tangents at both ends carries the edge from the narrower top
        // section out to the full width.
        shape.cubicTo(topRight, shoulderTopControl, right, shoulderBottomControl, right, shoulderBottom);
        final float bottomSideEnd = fullHeight - bottomRadius;
        shape.lineTo(right, bottomSideEnd);
        final float bottomControl = 0.44f * bottomRadius;
        final float bottomControlY = fullHeight - bottomControl;
        shape.cubicTo(right, bottomControlY, right - bottomControl, fullHeight, right - bottomRadius, fullHeight);
        shape.lineTo(bottomRadius + left, fullHeight);
        shape.cubicTo(left + bottomControl, fullHeight, left, bottomControlY, left, bottomSideEnd);
        shape.lineTo(left, shoulderBottom);
        shape.cubicTo(left, shoulderBottomControl, topLeft, shoulderTopControl, topLeft, shoulderTop);
        shape.lineTo(topLeft, topRadius);
        shape.cubicTo(topLeft, topControl, topLeft + topControl, 0f, topStartX, 0f);
        shape.close();
        // bounds sets the size of the border bitmap and the offset used when it is rasterised and
        // drawn.
        shape.computeBounds(bounds, false);
        content.setShape(shape);
        // The outline changed, so the cached border bitmap no longer matches and must be rebuilt.
        borderDirty = true;
    }

    /**
     * The palette and fill are always replaced. The border is marked for redraw only on the first
     * palette, a changed border colour or a changed density.
     */
    public final void setSurfaceEnvironment(@NonNull ReverbViewEnvironment environment) {
        final DensityWithConverter textMetrics = environment.getTextDensity();
        final NativeColorScheme previous = this.palette;
        final NativeColorScheme next = environment.getPalette();
        palette = next;
        fill.setColor(next.surfaceContainerLow);
        if (previous == null ||
            previous.getBorder() != next.getBorder() ||
            density != textMetrics.density
        ) {
            borderDirty = true;
        }
        // Assigned after the comparison so the check above sees the old density.
        density = textMetrics.density;
        invalidate();
    }

    /**
     * A child that takes whatever size it is given and clips its own children to the surface
     * shape, through the view outline where possible and otherwise through clipPath.
     */
    public static final class ControlContent extends NativeHomePointerRoot {
        public final Path shape = new Path();
        public final Outline sourceOutline = new Outline();
        /**
         * True when the outline cannot do the clipping, so dispatchDraw clips with the path
         * instead.
         */
        public boolean manualClip;

        public ControlContent(
            @NonNull Context context,
            @NonNull NativeWindowPointerCoordinates inputCoordinates,
            @NonNull NativeViewPointerHitLayout hitLayout
        ) {
            super(context, inputCoordinates, hitLayout);
            setClipChildren(false);
            setClipToPadding(false);
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(@NonNull View view, @NonNull Outline outline) {
                    // Copies the outline cached in setShape; setShape calls invalidateOutline so
                    // this method is queried again.
                    outline.set(sourceOutline);
                }
            });
        }

        /**
         * Leaves child positions untouched.
         */
        @Override
        public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        }

        @Override
        public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Takes exactly the offered size whatever the measure mode.
            setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec)
            );
        }

        @Override
        public final void dispatchDraw(@NonNull Canvas canvas) {
            if (!manualClip) {
                super.dispatchDraw(canvas);
                return;
            }
            final int count = canvas.save();
            // Software path clip used when the native outline clip is unavailable.
            canvas.clipPath(shape);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        }

        public final void setShape(@NonNull Path path) {
            shape.set(path);
            // Cleared first so that a path the platform cannot take does not leave a stale
            // outline.
            sourceOutline.setEmpty();
            // On P and lower only a convex path is set. For example, a concave shape on P leaves
            // the outline empty, so manualClip becomes true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                sourceOutline.setPath(shape);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                shape.isConvex()
            ) {
                sourceOutline.setConvexPath(shape);
            }
            manualClip = (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                !shape.isConvex()) ||
                !sourceOutline.canClip();
            // Uses the native outline clip only when the outline was set and can clip; otherwise
            // dispatchDraw clips with the path.
            setClipToOutline(!manualClip);
            invalidateOutline();
            invalidate();
        }
    }
}
