/*
 * Drawable for a list's scroll indicator, bound to one NativeSourceRecyclerView and sized from a
 * NativeScrollIndicatorStyle. The alpha set by callers is held in fadeAlpha and copied to
 * frameAlpha each time draw runs. Below API 29 it also owns a LegacyScrollbarFade, whose fade
 * start awakenLegacy pushes forward. On newer platforms legacyFade is null and awakenLegacy does
 * nothing.
 */
package garravan.ui.scroll;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;

public final class NativeScrollIndicator extends Drawable
     {
    public int fadeAlpha;

    public final LegacyScrollbarFade legacyFade;
    public long transitionUnderlay;
    public int frameAlpha;
    public NativeScrollIndicatorStyle style;
    public int preferredColor;
    public int ink;
    public final Paint paint;
    public final RectF thumb;
    public final NativeSourceRecyclerView view;

    public NativeScrollIndicator(NativeSourceRecyclerView view,
                                 NativeScrollIndicatorStyle style, int gutterInnerColor) {
        super();

        // Throws NullPointerException at once for a null style, instead of failing later in
        // getIntrinsicWidth.
        style.getClass();

        this.view = view;
        this.style = style;
        this.preferredColor = gutterInnerColor;
        // ink starts as the requested color, while preferredColor keeps the original.
        this.ink = gutterInnerColor;
        // Flag 1 is Paint.ANTI_ALIAS_FLAG.
        this.paint = new Paint(1);
        this.thumb = new RectF();
        // fully opaque
        this.fadeAlpha = 255;
        this.legacyFade = Build.VERSION.SDK_INT < 29 ? new LegacyScrollbarFade(view) : null;
    }

    public final void awakenLegacy() {
        LegacyScrollbarFade legacyScrollbarFade = this.legacyFade;
        if (legacyScrollbarFade == null) {
            return;
        }

        NativeSourceRecyclerView view = legacyScrollbarFade.view;
        if (view.getScrollIndicatorPresented$app()
                && (!view.isAttachedToWindow() || view.isShown())) {
            // Moves the fade start to the view's default fade delay from now, in uptime
            // milliseconds, so repeated calls keep postponing it.
            legacyScrollbarFade.fadeAt =
                    SystemClock.uptimeMillis() + view.getScrollBarDefaultDelayBeforeFade();

        }
    }

    @Override
    public final void draw(Canvas canvas) {
        canvas.getClass();
        this.frameAlpha = this.fadeAlpha;
    }

    @Override
    public final int getIntrinsicWidth() {
        float density = this.view.getResources().getDisplayMetrics().density;
        // The width follows the display density; for example, density 3 gives 13 px.
        return this.style.contentGutterPx(density);
    }

    @Override
    public final int getOpacity() {
        // PixelFormat.TRANSLUCENT
        return -3;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Only the value is stored here; it takes effect when draw next copies it into frameAlpha.
        this.fadeAlpha = alpha;

    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {

        Paint paint = this.paint;
        paint.setColorFilter(colorFilter);
    }
}
