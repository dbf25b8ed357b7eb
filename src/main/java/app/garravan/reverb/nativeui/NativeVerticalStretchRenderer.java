/*
 * Holds one RenderNode, created with the class name as its debug name.
 */
package app.garravan.reverb.nativeui;

import android.graphics.RenderNode;

public final class NativeVerticalStretchRenderer {
    public final RenderNode node = new RenderNode("NativeVerticalStretchRenderer");
}
