/*
 * Maps a View to its accessibility answer, with a mode byte set at construction choosing the
 * behaviour. Mode 0 returns the view's source node while the screen allows input, and mode 1 does
 * the same while the screen admits surface input for that view. Modes 0 and 1 otherwise return an
 * empty node. Any other mode returns a Boolean that is true only when input is allowed and the
 * view's source node is not hidden.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Rect;
import android.view.View;

import kotlin.jvm.functions.Function1;

import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class NativeSettingsAccessibilityNodeFunction implements Function1 {
    final byte mode;
    final NativeSettingsAccessibilityBinding binding;

    public NativeSettingsAccessibilityNodeFunction(NativeSettingsAccessibilityBinding owner, byte mode) {
        this.mode = mode;
        this.binding = owner;
    }

    @Override // kotlin.jvm.functions.Function1
    public Object invoke(Object obj) {
        boolean z;
        View view = (View) obj;
        switch (this.mode) {
            case 0:
                NativeSettingsAccessibilityBinding owner = this.binding;
                if (owner.content.getInputAllowed()) {
                    return (NativeSourceAccessibilityNode) owner.sourceNode.invoke(view);
                }
                // Each denied call builds a new node with all three flags false and an empty Rect.
                return new NativeSourceAccessibilityNode(false, false, false, new Rect());
            case 1:
                NativeSettingsAccessibilityBinding owner2 = this.binding;
                if (owner2.content.admitsSurfaceInput(view)) {
                    return (NativeSourceAccessibilityNode) owner2.sourceNode.invoke(view);
                }
                return new NativeSourceAccessibilityNode(false, false, false, new Rect());
            default:
                NativeSettingsAccessibilityBinding owner3 = this.binding;
                // Because of short-circuiting, sourceNode is invoked only when input is allowed.
                if (owner3.content.getInputAllowed() && !((NativeSourceAccessibilityNode) owner3.sourceNode.invoke(view)).hidden) {
                    z = true;
                } else {
                    z = false;
                }
                return Boolean.valueOf(z);
        }
    }
}
