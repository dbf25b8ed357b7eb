/*
 * Abstract toolbar content action drawn with a ReverbBrandMarkView. It reports itself to
 * accessibility as one node that merges its descendants, and it supplies no bounds of its own.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import garravan.ui.components.NativeToolbarContentAction;
import garravan.ui.geometry.Rect;

public abstract class ReverbToolbarContentActionView extends NativeToolbarContentAction {
    @Nullable
    @Override
    public Rect getAccessibilityBoundsInView() {
        // No custom accessibility bounds are supplied.
        return null;
    }

    @Override
    public boolean getHasAccessibilitySemanticNode() {
        return true;
    }

    @Override
    public boolean getMergesAccessibilityDescendants() {
        return true;
    }

    public ReverbToolbarContentActionView(
            @NonNull Context context,
            @NonNull ReverbBrandMarkView visual,
            @Nullable String label,
            @Nullable View leadingView,
            float iconDp,
            int spacingDp
    ) {
        // All arguments go to the base class unchanged.
        super(context, visual, label, leadingView, iconDp, spacingDp);
    }
}
