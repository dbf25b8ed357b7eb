/*
 * Static wrappers around platform calls that exist only from API level 31, so callers must only
 * reach them on devices at that level. They build an overlay window context for a display, set an
 * audio start threshold, read a translated text value and create an edge effect.
 */
package garravan.ui.scroll;

import android.content.Context;
import android.media.AudioTrack;
import android.view.Display;
import android.view.translation.TranslationResponseValue;
import android.view.translation.ViewTranslationResponse;
import android.widget.EdgeEffect;

import app.garravan.reverb.ReverbApplication;

public abstract class Api31ImplOutline {
    // 2038 is the application overlay window type
    public static Context createOverlayWindowContext(ReverbApplication reverbApplication, Display display) {
        return reverbApplication.createWindowContext(display, 2038, null);
    }

    public static int setStartThreshold(AudioTrack audioTrack) {
        // Asks playback to start after one buffered frame; the returned int is the threshold the
        // platform actually applied.
        return audioTrack.setStartThresholdInFrames(1);
    }

    public static TranslationResponseValue getTextValue(ViewTranslationResponse viewTranslationResponse) {
        return viewTranslationResponse.getValue("android:text");
    }

    public static EdgeEffect createEdgeEffect(Context context) {
        // No attribute set is passed, so nothing is styled from XML.
        return new EdgeEffect(context, null);
    }
}
