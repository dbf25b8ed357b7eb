/*
 * Applies a stored function to a stored glyph view and, depending on classId, returns either the
 * resulting accessibility node or a flag derived from it.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.text.view.NativeSourceAccessibilityNode;

// Supplies the glyph's accessibility node, or for the default kind whether that node is shown.
public final class ReverbAccessibilityNodeSupplier implements Function0 {
    /**
     * Values 0 and 1 both return the node; any other value returns a Boolean.
     */
    public final byte classId;
    public final Function1 function;
    public final ReverbGlyphView view;

    public ReverbAccessibilityNodeSupplier(Function1 function, ReverbGlyphView view, byte b) {
        this.classId = b;
        this.function = function;
        this.view = view;
    }

    @Override
    public final Object invoke() {
        byte b = this.classId;
        ReverbGlyphView view = this.view;
        Function1 function = this.function;
        switch (b) {
            case 0:
                return (NativeSourceAccessibilityNode)function.invoke(view);
            case 1:
                return (NativeSourceAccessibilityNode)function.invoke(view);
            default:
                // True when the node is not hidden.
                return !((NativeSourceAccessibilityNode)function.invoke(view)).hidden;
        }
    }
}
