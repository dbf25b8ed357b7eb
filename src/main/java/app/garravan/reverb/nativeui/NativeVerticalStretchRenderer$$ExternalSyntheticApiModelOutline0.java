/*
 * Shifts a RecordingCanvas horizontally by dx and leaves its vertical position unchanged.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RecordingCanvas;

public abstract class NativeVerticalStretchRenderer$$ExternalSyntheticApiModelOutline0 {
    public static void translateX(RecordingCanvas recordingCanvas, float dx) {
        recordingCanvas.translate(dx, 0.0f);
    }
}
