/*
 * A circular progress spinner whose accessibility node follows an external source node. variant is
 * fixed by the constructor used and decides how sourceAccessibilityNode is read: as a
 * NoiseTileCacheLambda that is assigned after construction, or as the CaptureStatusBranch passed in.
 * When the source node is absent, the view reports no accessibility node. In the provider case the
 * view strips its node down to a bare focus target and lets the source node fill in the rest.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeCircularProgress;
import garravan.ui.graphics.NoiseTileCacheLambda;
import app.garravan.reverb.nativeui.CaptureStatusBranch;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class IncidentsLoadingView extends NativeCircularProgress {
    // 0: node source is a NoiseTileCacheLambda, 1: node source is a CaptureStatusBranch.
    public final byte variant;
    /**
     * Null only in the provider variant, where it means there is no source and the view behaves as
     * present.
     */
    public Object sourceAccessibilityNode;

    public IncidentsLoadingView(Context context, int i, MonotonicFrameClock monotonicFrameClock, CoroutineScope coroutineScope, Function0 function0, float strokeWidth) {
        super(context, i, monotonicFrameClock, coroutineScope, function0, strokeWidth);
        // sourceAccessibilityNode stays null until it is assigned.
        this.variant = (byte) 0;
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        AccessibilityNodeInfo accessibilityNodeInfo = null;
        switch (this.variant) {
            case 0:
                NoiseTileCacheLambda nodeSourceProvider = (NoiseTileCacheLambda) this.sourceAccessibilityNode;
                // A missing provider or a null node counts as present, so only an explicit present
                // == false hides the node.
                if (nodeSourceProvider != null) {
                    NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) nodeSourceProvider.invoke();
                    if (node != null && !node.present) {
                        return accessibilityNodeInfo;
                    }
                }
                accessibilityNodeInfo = super.createAccessibilityNodeInfo();
                return accessibilityNodeInfo;
            default:
                // The branch is cast without a null check, and its host is queried with this view
                // and 0.0f on every call.
                if (((CaptureStatusBranch) this.sourceAccessibilityNode).getHost().sourceNode(this, 0.0f).present) {
                    return super.createAccessibilityNodeInfo();
                }
                return null;
        }
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo accessibilityNodeInfoCompat) {
        switch (this.variant) {
            case 0:
                accessibilityNodeInfoCompat.getClass();
                super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfoCompat);
                // Text, description, focusability and clickability are cleared from the superclass
                // node, so only the data written below remains.
                accessibilityNodeInfoCompat.setText((CharSequence) null);
                accessibilityNodeInfoCompat.setContentDescription((CharSequence) null);
                accessibilityNodeInfoCompat.setFocusable(false);
                accessibilityNodeInfoCompat.setClickable(false);
                accessibilityNodeInfoCompat.setScreenReaderFocusable(true);
                accessibilityNodeInfoCompat.setMovementGranularities(0);
                List actionList = accessibilityNodeInfoCompat.getActionList();
                // Removes every action, walking from the end so the remaining indices stay valid
                // if the list shrinks during removal.
                for (int i = actionList.size() - 1; -1 < i; i--) {
                    accessibilityNodeInfoCompat.removeAction((AccessibilityNodeInfo.AccessibilityAction) actionList.get(i));
                }
                // Adds back exactly one focus action, the one that toggles the current
                // accessibility focus state.
                accessibilityNodeInfoCompat.addAction(this.isAccessibilityFocused() ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
                NoiseTileCacheLambda nodeSourceProvider = (NoiseTileCacheLambda) this.sourceAccessibilityNode;
                if (nodeSourceProvider != null) {
                    NativeSourceAccessibilityNode nativeSourceAccessibilityNode = (NativeSourceAccessibilityNode) nodeSourceProvider.invoke();
                    if (nativeSourceAccessibilityNode != null) {
                        // The source node writes its own fields last, over the cleared node.
                        nativeSourceAccessibilityNode.populate(accessibilityNodeInfoCompat);
                    }
                    return;
                }
                return;
            default:
                super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfoCompat);
                return;
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle args) {
        switch (this.variant) {
            case 0:
                NoiseTileCacheLambda nodeSourceProvider = (NoiseTileCacheLambda) this.sourceAccessibilityNode;
                NativeSourceAccessibilityNode node;
                // Only accessibility focus / clear focus (64 / 128) are handled, and only while the node is present.
                if ((nodeSourceProvider == null || (node = (NativeSourceAccessibilityNode) nodeSourceProvider.invoke()) == null || node.present) && (action == 64 || action == 128)) {
                    return super.performAccessibilityAction(action, args);
                }
                // Any other action, and any action while the node is absent, is refused without
                // calling the superclass.
                return false;
            default:
                // The capture-branch variant passes every action through unchecked.
                return super.performAccessibilityAction(action, args);
        }
    }

    public IncidentsLoadingView(Context context, CoroutineScope coroutineScope, CaptureStatusBranch captureStatusBranch, int i, MonotonicFrameClock monotonicFrameClock, Function0 incidentBodyCallback) {
        // This variant uses a fixed stroke width of 2.5 and keeps the branch for its presence
        // checks.
        super(context, i, monotonicFrameClock, coroutineScope, incidentBodyCallback, 2.5f);
        this.variant = (byte) 1;
        this.sourceAccessibilityNode = captureStatusBranch;
    }
}
