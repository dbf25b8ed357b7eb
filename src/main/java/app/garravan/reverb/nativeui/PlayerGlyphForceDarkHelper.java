/*
 * Holds the API 29 call that stops forced dark mode from recoloring a PlayerGlyph.
 */
package app.garravan.reverb.nativeui;

import android.os.Build;

import androidx.annotation.RequiresApi;

@RequiresApi(Build.VERSION_CODES.Q)
final class PlayerGlyphForceDarkHelper {
    private PlayerGlyphForceDarkHelper() {
    }

    static void disableForceDark(PlayerGlyph glyph) {
        glyph.setForceDarkAllowed(false);
    }
}
