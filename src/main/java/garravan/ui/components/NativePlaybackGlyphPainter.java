/*
 * Draws a filled black play or pause glyph onto the given canvas with the given paint, choosing
 * the shared path from NativePlaybackGlyphKt by the paused flag.
 */
package garravan.ui.components;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class NativePlaybackGlyphPainter implements Function2 {
    public final boolean paused;

    public NativePlaybackGlyphPainter(boolean paused) {
        this.paused = paused;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        Canvas canvas = (Canvas) obj;
        Paint paint = (Paint) obj2;
        canvas.getClass();
        paint.getClass();
        // The caller's paint is overwritten with black fill on every call, so any earlier color or
        // style on it is lost.
        paint.setColor(-16777216);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(this.paused ? (Path) NativePlaybackGlyphKt.pausePath0$delegate.getValue() : (Path) NativePlaybackGlyphKt.playPath0$delegate.getValue(), paint);
        return Unit.INSTANCE;
    }
}
