/*
 * Holds the RenderNode that records the horizontal stretch drawing.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RenderNode;

public final class NativeHorizontalStretchRenderer {
    public final RenderNode node = new RenderNode("NativeHorizontalStretchRenderer");
}
