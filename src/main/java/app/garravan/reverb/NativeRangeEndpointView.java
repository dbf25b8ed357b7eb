/*
 * Plain View whose accessibility node follows a source node read through a supplier. It yields no
 * node info only when the supplier is set, returns a node, and that node's present flag is false;
 * a missing supplier or a null node keeps the default info.
 */
package app.garravan.reverb;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import garravan.ui.text.view.NativeSourceAccessibilityNode;

import kotlin.jvm.functions.Function0;

public final class NativeRangeEndpointView extends View {
    public Function0 sourceAccessibilityNode;

    public NativeRangeEndpointView(Context context) {
        super(context);
    }

    // Hidden from accessibility while the source node is absent.
    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        NativeSourceAccessibilityNode node;
        Function0 sourceAccessibilityNode = this.sourceAccessibilityNode;
        // The supplier is invoked on every call, so a change to present takes effect at the next
        // query.
        return (sourceAccessibilityNode == null || (node = (NativeSourceAccessibilityNode) sourceAccessibilityNode.invoke()) == null || node.present) ? super.createAccessibilityNodeInfo() : null;
    }

    public final Function0 getSourceAccessibilityNode() {
        return this.sourceAccessibilityNode;
    }

    public final void setSourceAccessibilityNode(Function0 sourceAccessibilityNode) {
        this.sourceAccessibilityNode = sourceAccessibilityNode;
    }
}
