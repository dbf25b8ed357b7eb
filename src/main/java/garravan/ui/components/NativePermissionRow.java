/*
 * A detail-card row that presents a permission request as one merged accessibility button. It can
 * be requested now only when row input is enabled and a row action exists, and it may carry a
 * request label and a status text. accessibilityState packs these into the merged state, and a set
 * status takes the place of the trailing content in what accessibility reports.
 */
package garravan.ui.components;

import kotlin.jvm.functions.Function0;
import androidx.core.util.Pools;
import android.content.Context;



import java.util.List;

import kotlin.collections.EmptyList;

import garravan.ui.geometry.Rect;
import garravan.ui.reverb.ReverbGlyphView;
import garravan.ui.text.TextStyle;
import garravan.ui.text.view.NativeMergedRowAccessibilityState;
import garravan.ui.text.view.NativeMergedRowRole;
import garravan.ui.unit.DensityWithConverter;

public abstract class NativePermissionRow extends NativeDetailCardRow {
    public final List accessoryChildren;
    public String requestLabel;
    public String status;

    @Override
    public Rect getAccessibilityBoundsInView() {
        // Returns null rather than a rectangle, so the row supplies no bounds of its own for its
        // accessibility node.
        return null;
    }

    @Override
    public boolean getHasAccessibilitySemanticNode() {
        return true;
    }

    @Override
    public boolean getIncludeTrailingAccessibility() {
        // Once a status is set the trailing content is excluded, because the status is already
        // carried by the merged state built below.
        return this.status == null && super.getIncludeTrailingAccessibility();
    }

    @Override
    public boolean getMergesAccessibilityDescendants() {
        return true;
    }

    @Override
    public final NativeMergedRowAccessibilityState accessibilityState() {
        // Read once so that the actionable flags and the action label in the state all agree with
        // each other.
        boolean z = getCanRequestNow();
        // The row counts as actionable when it can be requested now or shows a status. The request
        // label is passed only while the row is requestable, and the accessory children only while
        // the trailing view is VISIBLE (0); otherwise an empty list is passed.
        return new NativeMergedRowAccessibilityState(z || this.status != null, null, z ? this.requestLabel : null, accessibilityChildren(), null, null, z, false, null, z, this.status, this.status != null, getTrailing().getVisibility() == 0 ? this.accessoryChildren : EmptyList.INSTANCE);
    }

    public final boolean getCanRequestNow() {
        return getRowInputEnabled() && getHasRowAction();
    }

    public NativePermissionRow(Context context, TextStyle textStyle, TextStyle textStyle2, DensityWithConverter densityWithConverter, Pools.SimplePool pools$SimplePool, NativeDetailCardMarker nativeDetailCardMarker, ReverbGlyphView reverbGlyphView, Function0 rowAction, NativeDetailCardStyle nativeDetailCardStyle) {
        super(context, textStyle, textStyle2, densityWithConverter, pools$SimplePool, nativeDetailCardMarker, reverbGlyphView, 24, 24, rowAction, nativeDetailCardStyle, NativeMergedRowRole.BUTTON);
        // The required arguments are null-checked right after the super call.
        textStyle.getClass();
        textStyle2.getClass();
        densityWithConverter.getClass();
        this.accessoryChildren = EmptyList.INSTANCE;
        // The row view itself is made non-clickable, so it takes no direct clicks.
        setClickable(false);
    }
}
