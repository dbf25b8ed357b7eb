/*
 * Adds the MeasuredText form of drawTextRun, available from API 29, to the forwarding canvas; the
 * class is left open so the glyph canvas can extend it.
 */
package garravan.ui.text;

import android.graphics.Paint;
import android.graphics.text.MeasuredText;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.Q)
public class ParagraphCanvas$MeasuredTextCanvas extends ParagraphCanvas {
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
