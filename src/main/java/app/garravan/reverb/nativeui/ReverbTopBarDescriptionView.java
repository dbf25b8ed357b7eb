/*
 * Gives a non-focusable view a content description and fits its accessibility output to an
 * optional bound source node and a PlainTextAccessibility helper. bindAccessibility installs both
 * and returns a handle whose close clears them. A token makes sure only the latest binding can
 * clear them. While a bound source node reports itself not present, the view gives no
 * accessibility node and refuses actions. Otherwise the node is stripped to a plain View with a
 * single focus action. The text helper and then the source node fill it in.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.NativeOnboardingScreenViewExternalSyntheticLambda5;
import app.garravan.reverb.NativeOnboardingScreenViewExternalSyntheticLambda4;
import app.garravan.reverb.NativeOnboardingScreenViewExternalSyntheticLambda30;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;


import java.util.List;

import kotlin.jvm.functions.Function0;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.PlainTextAccessibilityWindowScope;

public final class ReverbTopBarDescriptionView extends View {
    public NativeOnboardingScreenViewExternalSyntheticLambda30 sourceNode;
    public PlainTextAccessibility text;
    /**
     * Identity of the current binding; close compares against it by reference.
     */
    public Object token;

    public ReverbTopBarDescriptionView(Context context, String contentDescription) {
        super(context);
        setContentDescription(contentDescription);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setFocusable(false);
    }

    public final AutoCloseable bindAccessibility(PlainTextAccessibilityWindowScope scope, NativeOnboardingScreenViewExternalSyntheticLambda30 sourceNode) {
        // Throws a NullPointerException when scope is null.
        scope.getClass();
        Object owner = new Object();
        token = owner;
        this.sourceNode = sourceNode;
        text = new PlainTextAccessibility(this, scope,
                (Function0) new NativeOnboardingScreenViewExternalSyntheticLambda4(this, (byte) 1),
                (Function0) new NativeOnboardingScreenViewExternalSyntheticLambda5(this, (byte) 1), true);
        return new AutoCloseable() {
            @Override
            public final void close() {
                ReverbTopBarDescriptionView binding = ReverbTopBarDescriptionView.this;
                // A handle from an earlier binding does nothing once a newer bind has replaced the
                // token, so it cannot wipe the newer state.
                if (binding.token != owner) return;
                binding.token = null;
                binding.sourceNode = null;
                binding.text = null;
            }
        };
    }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        NativeOnboardingScreenViewExternalSyntheticLambda30 node = sourceNode;
        if (node != null) {
            NativeSourceAccessibilityNode sourceNode = (NativeSourceAccessibilityNode) node.invoke();
            // A source node marked not present hides this view from the accessibility tree by
            // returning no node.
            if (sourceNode != null && !sourceNode.present) return null;
        }
        return super.createAccessibilityNodeInfo();
    }

    @Override
    public final CharSequence getAccessibilityClassName() { return "android.view.View"; }

    @Override
    public final void onInitializeAccessibilityEvent(AccessibilityEvent event) {
        event.getClass();
        super.onInitializeAccessibilityEvent(event);
        event.setClassName("android.view.View");
        event.setEnabled(true);
        // Text and content description are cleared from events, so any announced content comes
        // from the node info instead.
        event.getText().clear();
        event.setContentDescription(null);
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
        info.getClass();
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName("android.view.View");
        info.setText(null);
        info.setScreenReaderFocusable(false);
        info.setFocusable(false);
        info.setClickable(false);
        info.setLongClickable(false);
        info.setEnabled(true);
        List<AccessibilityNodeInfo.AccessibilityAction> actions = info.getActionList();
        // Walking from the end keeps the remaining indexes valid if removal shrinks the list. Only
        // the focus action added next stays.
        for (int index = actions.size() - 1; -1 < index; index--) info.removeAction(actions.get(index));
        info.addAction(isAccessibilityFocused() ? AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS : AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS);
        PlainTextAccessibility text = this.text;
        // The text helper runs before the source node, so the source node's changes are applied
        // last.
        if (text != null) text.populate(info);
        NativeOnboardingScreenViewExternalSyntheticLambda30 node = sourceNode;
        if (node == null) return;
        NativeSourceAccessibilityNode sourceNode = (NativeSourceAccessibilityNode) node.invoke();
        if (sourceNode != null) sourceNode.populate(info);
    }

    @Override
    public final boolean performAccessibilityAction(int action, Bundle arguments) {
        NativeOnboardingScreenViewExternalSyntheticLambda30 node = sourceNode;
        if (node != null) {
            NativeSourceAccessibilityNode sourceNode = (NativeSourceAccessibilityNode) node.invoke();
            // Actions are refused while the source node reports itself not present.
            if (sourceNode != null && !sourceNode.present) return false;
        }
        PlainTextAccessibility textAccessibility = text;
        if (textAccessibility != null) {
            Boolean handled = textAccessibility.performAction(action, arguments);
            // A null result means the helper did not decide, so the default handling runs.
            if (handled != null) return handled;
        }
        return super.performAccessibilityAction(action, arguments);
    }
}
