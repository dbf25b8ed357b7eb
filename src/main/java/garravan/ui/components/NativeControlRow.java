/*
 * Base for clickable rows that present themselves to accessibility as one merged node. The
 * constructor gives a MergedRowAccessibility helper this row, its role, a reference to
 * accessibilityState, and two callbacks: kind 0 to activate and kind 1 to long-click. The row then
 * delegates child collection and node presence to that helper. Subclasses supply the merged
 * children, may set rowChecked and may override the click label.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.jvm.functions.Function0;

import garravan.ui.geometry.Rect;
import garravan.ui.text.view.MergedRowAccessibility;
import garravan.ui.text.view.NativeMergedRowAccessibilityHost;
import garravan.ui.text.view.NativeMergedRowAccessibilityState;
import garravan.ui.text.view.NativeMergedRowRole;

public abstract class NativeControlRow extends NativeClickableRow implements NativeMergedRowAccessibilityHost {

    /**
     * Built once per row in the constructor; the accessibility overrides below go through it.
     */
    public final MergedRowAccessibility mergedRowAccessibility;
    /**
     * Checked state reported to accessibility; a null value is passed through unchanged.
     */
    public Boolean rowChecked;

    public NativeControlRow(
        Context context,
        NativeMergedRowRole role,
        Function0 activate
    ) {
        super(context, activate);
        this.mergedRowAccessibility = new MergedRowAccessibility(
            this,
            role,
            (Function0) new NativeActionSheet$bind$1(
                0, this, NativeControlRow.class, "accessibilityState", "accessibilityState()Lgarravan/ui/text/view/NativeMergedRowAccessibilityState;", 0, (byte) 16),
            new NativeControlRowCallback(this, (byte) 0),
            new NativeControlRowCallback(this, (byte) 1)
        );
    }

    public abstract List accessibilityChildren();

    /**
     * Rebuilt on every call from current row state, so the enabled, checked and long-click flags
     * reflect the row at the moment accessibility asks.
     */
    public NativeMergedRowAccessibilityState accessibilityState() {
        // A long click is advertised only when input is enabled and a long action exists.
        boolean longClickable = getRowInputEnabled() && getHasRowLongAction();
        return new NativeMergedRowAccessibilityState(
            getRowInputEnabled(), rowChecked, getAccessibilityClickLabel(),
            accessibilityChildren(), null,
            null, true, longClickable, getRowLongClickLabel(),
            true, null, false, Collections.emptyList()
        );
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList<View> arrayList) {
        mergedRowAccessibility.addChildrenForAccessibility(arrayList);
    }

    @Override
    public Rect getAccessibilityBoundsInView() { return null; }

    @Override
    public final AccessibilityNodeInfo createAccessibilityNodeInfo() {
        // When the helper reports no node, returning null keeps this row out of the accessibility
        // tree.
        return mergedRowAccessibility.isNodePresent()
            ? super.createAccessibilityNodeInfo()
            : null;
    }

    public final Boolean getRowChecked() { return rowChecked; }

    @Override
    public boolean getHasAccessibilitySemanticNode() { return true; }

    @Override
    public final MergedRowAccessibility getMergedRowAccessibility() {
        return mergedRowAccessibility;
    }

    public CharSequence getAccessibilityClickLabel() { return null; }

    @Override
    public boolean getMergesAccessibilityDescendants() { return true; }
}
