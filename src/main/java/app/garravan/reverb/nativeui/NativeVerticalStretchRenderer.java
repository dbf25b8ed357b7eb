package app.garravan.reverb.nativeui;

import android.graphics.RenderNode;

import androidx.core.graphics.Insets$$ExternalSyntheticApiModelOutline0;

public final class NativeVerticalStretchRenderer {
    /**
     * RenderNode needs API 29 or later.
     */
    public final RenderNode node = Insets$$ExternalSyntheticApiModelOutline0.m();
}
