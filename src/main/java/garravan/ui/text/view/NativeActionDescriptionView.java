/*
 * Exposes accessibility information through an otherwise plain View. Each query invokes sourceNode
 * to fetch the current NativeSourceAccessibilityNode. When that node reports not present, the view
 * yields no node info and refuses every action except clearing focus. The text gate fills node
 * info and is asked first about other actions, with the View defaults as fallback.
 */
package garravan.ui.text.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.garravan.reverb.RenameUiCallbackGate;

import java.util.List;

import garravan.ui.graphics.NoiseTileCacheLambda;

public class NativeActionDescriptionView extends View {
    public RenameUiCallbackGate text;
    public Object token;
    public NoiseTileCacheLambda sourceNode;

    public NativeActionDescriptionView(Context context, String description) {
        super(context);
        this.setContentDescription(((CharSequence)description));
        // The view is not focusable as a normal view; accessibility focus is offered through the
        // focus action added in onInitializeAccessibilityNodeInfo.
        this.setImportantForAccessibility(1);
        this.setFocusable(false);
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo() {
        NoiseTileCacheLambda sourceNode = this.sourceNode;
        if(sourceNode != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode)sourceNode.invoke();
            // A null node from the supplier counts as present, so the default node info is still
            // built.
            if(node != null) {
                // No node is exposed while the source is absent.
                if(!node.present) {
                    return null;
                }
            }
        }

        return super.createAccessibilityNodeInfo();
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return "android.view.View";
    }

    @Override
    public final void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName("android.view.View");
        event.setEnabled(true);
        // Text and description are cleared so that events carry no spoken text of their own.
        event.getText().clear();
        event.setContentDescription(null);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.view.View");
        info.setText(null);
        info.setScreenReaderFocusable(false);
        info.setFocusable(false);
        info.setClickable(false);
        info.setLongClickable(false);
        info.setEnabled(true);
        List<AccessibilityNodeInfo.AccessibilityAction> actionList = info.getActionList();
        // Walks from the last index down so that removing an entry never shifts one still to be
        // visited; afterwards no inherited action remains.
        for(int i = actionList.size() - 1; -1 < i; --i) {
            info.removeAction(actionList.get(i));
        }

        // Exactly one focus action is re-added: clear when the view already holds accessibility
        // focus, otherwise the action to take it.
        AccessibilityNodeInfo.AccessibilityAction focusAction = this.isAccessibilityFocused() ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS;
        info.addAction(focusAction);
        RenameUiCallbackGate text = this.text;
        if(text != null) {
            text.populate(info);
        }

        // The source node is applied last, so its importance, visibility and bounds override
        // anything the text gate set.
        NoiseTileCacheLambda sourceNode = this.sourceNode;
        if(sourceNode != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode)sourceNode.invoke();
            if(node != null) {
                node.populate(info);
            }
        }
    }

    @Override
    public boolean performAccessibilityAction(int action, Bundle arguments) {
        // Clearing focus always goes to View, even when the source is absent, so focus can still
        // leave this view.
        if(action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
            return super.performAccessibilityAction(action, arguments);
        }

        NoiseTileCacheLambda sourceNode = this.sourceNode;
        if(sourceNode != null) {
            NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode)sourceNode.invoke();
            if(node != null) {
                if(!node.present) {
                    return false;
                }
            }
        }

        RenameUiCallbackGate text = this.text;
        if(text != null) {
            Boolean handled = text.performAction(action, arguments);
            // A null result means the gate did not decide, and the View default handles the
            // action.
            if(handled != null) {
                return handled.booleanValue();
            }
        }

        return super.performAccessibilityAction(action, arguments);
    }
}
