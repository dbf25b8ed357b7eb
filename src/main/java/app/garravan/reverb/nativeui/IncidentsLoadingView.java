/*
 * Wraps the loading indicator so screen readers see a bare focusable node whose content comes from
 * an optional source accessibility node. Each accessibility entry point first asks
 * sourceAccessibilityNode for the current node. When a node comes back with present false, no node
 * info is created and actions are refused; otherwise the node info is reduced to focus handling
 * and then handed to the node to fill in.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class IncidentsLoadingView extends ReverbIncidentLoadingView {
    /**
     * When null, the view falls back to the superclass's node and the reduced focus-only info.
     */
    public LoadingNodeProvider sourceAccessibilityNode;

    public IncidentsLoadingView(Context context, int i, MonotonicFrameClock monotonicFrameClock, CoroutineScope coroutineScope, Function0 function0, float f) {
        super(context, i, monotonicFrameClock, coroutineScope, function0, f);
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        LoadingNodeProvider source = sourceAccessibilityNode;
        if (source != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) source.invoke();
            // A missing node or one still present gets the default node info.
            if ((node == null || node.present)) {
                return super.createAccessibilityNodeInfo();
            }
            return null; // Return null if the node exists but is not present
        }
        return super.createAccessibilityNodeInfo();
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        if (info == null) {
            throw new NullPointerException("Parameter specified as non-null is null: method app.garravan.reverb.nativeui.IncidentsLoadingView.onInitializeAccessibilityNodeInfo, parameter info");
        }
        super.onInitializeAccessibilityNodeInfo(info);
        // Text, description and other default properties are cleared so only values the source
        // node adds later remain.
        info.setText(null);
        info.setContentDescription(null);
        info.setFocusable(false);
        info.setClickable(false);
        info.setScreenReaderFocusable(true);
        info.setMovementGranularities(0);
        // Every existing action is removed, walking indices from the last to the first, before a
        // single focus action is added.
        List actionList = info.getActionList();
        int iSize = actionList.size();
        while (true) {
            iSize--;
            if (-1 >= iSize) {
                break;
            } else {
                info.removeAction((AccessibilityNodeInfo.AccessibilityAction) actionList.get(iSize));
            }
        }
        // Offers whichever focus action changes the current state: clear when focused, take focus
        // otherwise.
        info.addAction(isAccessibilityFocused()
                ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        LoadingNodeProvider source = sourceAccessibilityNode;
        if (source == null) {
            return;
        }
        NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) source.invoke();
        if (node == null) {
            return;
        }
        // The node populates last, so its values override the defaults set above.
        node.populate(info);
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle bundle) {
        LoadingNodeProvider source = sourceAccessibilityNode;
        if (source != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) source.invoke();
            if (node != null && !node.present) {
                return false;
            }
        }
        // Only focus and clear-focus reach the superclass; clicks and every other action return
        // false.
        if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS || action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            return super.performAccessibilityAction(action, bundle);
        }
        return false;
    }
}
