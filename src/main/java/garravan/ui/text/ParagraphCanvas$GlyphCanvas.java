/*
 * Adds glyph drawing, available from API 31, to the measured-text forwarding canvas, sending
 * drawGlyphs to the current target like every other forwarded call.
 */
package garravan.ui.text;

import android.graphics.Paint;
import android.graphics.fonts.Font;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.S)
public final class ParagraphCanvas$GlyphCanvas extends ParagraphCanvas$MeasuredTextCanvas {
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
