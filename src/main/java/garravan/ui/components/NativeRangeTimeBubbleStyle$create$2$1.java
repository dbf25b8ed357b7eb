/*
 * Gives a view a rounded-rectangle outline that covers its full bounds. The outline is recomputed
 * from the view's current size and the density supplier each time it is requested.
 */
package garravan.ui.components;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

import garravan.ui.reverb.IncidentBody$$ExternalSyntheticLambda0;

public final class NativeRangeTimeBubbleStyle$create$2$1 extends ViewOutlineProvider {
    public final NativeRangeTimeBubbleStyle style;
    public final IncidentBody$$ExternalSyntheticLambda0 density;

    public NativeRangeTimeBubbleStyle$create$2$1(
            NativeRangeTimeBubbleStyle style,
            IncidentBody$$ExternalSyntheticLambda0 density) {
        this.style = style;
        this.density = density;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        // Corner radius of 10dp, capped at half the shorter side.
        float radius = 10.0F * ((Number) density.invoke()).floatValue();
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(),
                Math.min(radius, Math.min(view.getWidth(), view.getHeight()) * 0.5f));
    }
}
