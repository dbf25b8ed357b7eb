/*
 * A plain view whose accessibility node can be hidden on demand. When a source-node supplier is
 * set and returns a node that is not present, no node info is created for this view.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import kotlin.jvm.functions.Function0;

import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class NativeRangeEndpointView extends View {
  public Function0<? extends NativeSourceAccessibilityNode> sourceAccessibilityNode = null;

  // No node is exposed while the source's accessibility node is absent.
  @Override
  public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
    Function0<? extends NativeSourceAccessibilityNode> provider = this.sourceAccessibilityNode;
    // With no supplier, or a supplier that returns null, the view falls back to the default node.
    if (provider != null) {
      NativeSourceAccessibilityNode source = provider.invoke();
      if (source != null && !source.present) return null;
    }
    return super.createAccessibilityNodeInfo();
  }
    public final Function0<? extends NativeSourceAccessibilityNode> getSourceAccessibilityNode() {
        return sourceAccessibilityNode;
    }

    public final void setSourceAccessibilityNode(Function0<? extends NativeSourceAccessibilityNode> sourceAccessibilityNode) {
        this.sourceAccessibilityNode = sourceAccessibilityNode;
    }

    public NativeRangeEndpointView(Context context) {
        super(context);
    }

    // An accessibility click handled by the endpoint's own actions still reports the click.
    public final void allowFrameworkClickEvent() {
        sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
    }
}
