/*
 * Saves a recording canvas's state through a static helper.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RecordingCanvas;

public abstract class NativeHorizontalStretchRendererSave {
    public static void save(RecordingCanvas canvas) {
        canvas.save();
    }
}
