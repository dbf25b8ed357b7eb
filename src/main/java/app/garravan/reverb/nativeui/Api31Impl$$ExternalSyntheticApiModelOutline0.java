/*
 * Builds an EdgeEffect through the constructor that takes an AttributeSet, passing null for the
 * attributes.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EdgeEffect;

public abstract class Api31Impl$$ExternalSyntheticApiModelOutline0 {
    public static EdgeEffect createEdgeEffect(Context context) {
        return new EdgeEffect(context, (AttributeSet)null);
    }
}
