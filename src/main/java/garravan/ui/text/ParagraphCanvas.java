/*
 * Canvas that forwards clipping, save and restore, transforms, size queries and bitmap, rect,
 * line, path and text drawing to the Canvas held in target. Every forwarding call goes through
 * getCanvas, so target has to be set before any of them runs. getClipBounds is the one override
 * that changes a result, reporting the clip with full int height. Canvas methods not overridden
 * here run on this object itself rather than on target.
 */
package garravan.ui.text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import android.graphics.text.MeasuredText;
import android.os.Build;
import androidx.annotation.RequiresApi;
import android.graphics.fonts.Font;

public class ParagraphCanvas extends Canvas {
    public static final ThreadLocal<ParagraphCanvas> threadCanvas = new ThreadLocal<>();

    /**
     * Public, mutable and read afresh on every call, so assigning a new canvas redirects all later
     * calls.
     */
    public Canvas target;

    /**
     * Returns target when set; when it is null the message goes to
     * DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1, and null is returned if
     * that call returns.
     */
    public final Canvas getCanvas() {
        Canvas target = this.target;
        if (target != null) {
            return target;
        }
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
        return null;
    }

    // Reports an unbounded clip height so text is never culled vertically.
    @Override
    public final boolean getClipBounds(@NonNull Rect bounds) {
        // Only a true result rewrites bounds; on false they stay as the target left them.
        boolean result = getCanvas().getClipBounds(bounds);
        if (result) {
            // Width is kept but the origin moves to 0,0: a target clip of left 10, top 20, right
            // 110, bottom 70 is reported as 0, 0, 100, Integer.MAX_VALUE.
            bounds.set(0, 0, bounds.width(), Integer.MAX_VALUE);
        }
        return result;
    }

    /**
     * Clips narrow the target's clip, not this object's, and stay in force until the target
     * restores.
     */
    @Override
    public final boolean clipRect(float left, float top, float right, float bottom) {
        return getCanvas().clipRect(left, top, right, bottom);
    }

    @Override
    public final boolean clipRect(@NonNull Rect rect) {
        return getCanvas().clipRect(rect);
    }

    @Override
    public final boolean clipRect(@NonNull RectF rect) {
        return getCanvas().clipRect(rect);
    }

    @Override
    public final int save() {
        // Save counts come from the target, so restoreToCount needs a count that save returned on
        // that same target; after target changes, older counts refer to a different stack.
        return getCanvas().save();
    }

    @Override
    public final void restoreToCount(int saveCount) {
        getCanvas().restoreToCount(saveCount);
    }

    @Override
    public final void restore() {
        getCanvas().restore();
    }

    @Override
    public final int getSaveCount() {
        return getCanvas().getSaveCount();
    }

    @Override
    public final boolean isOpaque() {
        return getCanvas().isOpaque();
    }

    @Override
    public final int getDensity() {
        return getCanvas().getDensity();
    }

    @Override
    public final void translate(float dx, float dy) {
        // Transforms compose with the target's current matrix and last until the target restores.
        getCanvas().translate(dx, dy);
    }

    @Override
    public final void scale(float sx, float sy) {
        getCanvas().scale(sx, sy);
    }

    @Override
    public final void rotate(float degrees) {
        getCanvas().rotate(degrees);
    }

    @Override
    public final void concat(@Nullable Matrix matrix) {
        getCanvas().concat(matrix);
    }

    @Override
    public final int getWidth() {
        // Width and height are the target's, not this object's.
        return getCanvas().getWidth();
    }

    @Override
    public final int getHeight() {
        return getCanvas().getHeight();
    }

    /**
     * Bitmap draws forward every argument unchanged, including a null paint or null source rect
     * where the annotations allow one.
     */
    @Override
    public final void drawBitmap(@NonNull Bitmap bitmap, float left, float top, @Nullable Paint paint) {
        getCanvas().drawBitmap(bitmap, left, top, paint);
    }

    @Override
    public final void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull Rect dst, @Nullable Paint paint) {
        getCanvas().drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public final void drawBitmap(@NonNull Bitmap bitmap, @Nullable Rect src, @NonNull RectF dst, @Nullable Paint paint) {
        getCanvas().drawBitmap(bitmap, src, dst, paint);
    }

    @Override
    public final void drawRect(float left, float top, float right, float bottom, @NonNull Paint paint) {
        getCanvas().drawRect(left, top, right, bottom, paint);
    }

    @Override
    public final void drawRect(@NonNull Rect r, @NonNull Paint paint) {
        getCanvas().drawRect(r, paint);
    }

    @Override
    public final void drawRect(@NonNull RectF rect, @NonNull Paint paint) {
        getCanvas().drawRect(rect, paint);
    }

    @Override
    public final void drawLine(float startX, float startY, float stopX, float stopY, @NonNull Paint paint) {
        getCanvas().drawLine(startX, startY, stopX, stopY, paint);
    }

    @Override
    public final void drawPath(@NonNull Path path, @NonNull Paint paint) {
        getCanvas().drawPath(path, paint);
    }

    @Override
    public final void drawText(@NonNull String text, float x, float y, @NonNull Paint paint) {
        // x and y give the baseline origin in the target's current transform; all four drawText
        // forms forward their ranges unchanged.
        getCanvas().drawText(text, x, y, paint);
    }

    @Override
    public final void drawText(@NonNull String text, int start, int end, float x, float y, @NonNull Paint paint) {
        getCanvas().drawText(text, start, end, x, y, paint);
    }

    @Override
    public final void drawText(@NonNull CharSequence text, int start, int end, float x, float y, @NonNull Paint paint) {
        getCanvas().drawText(text, start, end, x, y, paint);
    }

    @Override
    public final void drawText(@NonNull char[] text, int index, int count, float x, float y, @NonNull Paint paint) {
        getCanvas().drawText(text, index, count, x, y, paint);
    }

    @Override
    public final void drawTextRun(@NonNull CharSequence text, int start, int end, int contextStart,
                            int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        // Both drawTextRun forms pass the context range and isRtl unchanged, so shaping across the
        // context is left to the target.
        getCanvas().drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    @Override
    public final void drawTextRun(@NonNull char[] text, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, @NonNull Paint paint) {
        getCanvas().drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
    }

    /*
     * Adds the MeasuredText form of drawTextRun, available from API 29, to the forwarding canvas; the
     * class is left open so the glyph canvas can extend it.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static class MeasuredTextCanvas extends ParagraphCanvas {
        /**
         * Forwards the measured run with its context range and direction unchanged to getCanvas.
         */
        @Override
        public final void drawTextRun(
                @NonNull MeasuredText text,
                int start,
                int end,
                int contextStart,
                int contextEnd,
                float x,
                float y,
                boolean isRtl,
                @NonNull Paint paint
        ) {
            getCanvas().drawTextRun(text, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }

    /*
     * Adds glyph drawing, available from API 31, to the measured-text forwarding canvas, sending
     * drawGlyphs to the current target like every other forwarded call.
     */
    @RequiresApi(api = Build.VERSION_CODES.S)
    public static final class GlyphCanvas extends MeasuredTextCanvas {
        /**
         * Ids are read from glyphIdsOffset and positions from positionsOffset as x,y pairs, glyphCount
         * of each, and all arguments reach the target unchanged.
         */
        @RequiresApi(api = Build.VERSION_CODES.S)
        @Override
        public final void drawGlyphs(
                @NonNull int[] glyphIds,
                int glyphIdsOffset,
                @NonNull float[] positions,
                int positionsOffset,
                int glyphCount,
                @NonNull Font font,
                @NonNull Paint paint
        ) {
            getCanvas().drawGlyphs(
                    glyphIds,
                    glyphIdsOffset,
                    positions,
                    positionsOffset,
                    glyphCount,
                    font,
                    paint
            );
        }
    }
}
