/*
 * Moves a recording canvas vertically by the given pixels, leaving its x position unchanged.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RecordingCanvas;

public abstract class NativeHorizontalStretchRendererTranslate {
    public static void translateY(RecordingCanvas canvas, float pixels) {
        canvas.translate(0f, pixels);
    }
}
