/*
 * A toolbar content action that shows a ReverbBrandMarkView, labeled with the app_name string. The
 * caller's view goes straight to the superclass. Size and tint come from the environment's theme:
 * its density and the palette's onSurface color.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import app.garravan.reverb.R;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.reverb.ReverbBrandMarkView;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbToolbarContentActionView;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbTopBarBrandAction extends ReverbToolbarContentActionView {
    public final ReverbBrandMarkView mark;

    public ReverbTopBarBrandAction(Context context, ReverbEnvironment reverbEnvironment, View view) {
        this(context, reverbEnvironment, view, new ReverbBrandMarkView(context, null));
    }

    // Java 17 allows no statements before super, so the mark is built by the public constructor
    // and the environment is read inside the super call (a null environment fails fast there).
    private ReverbTopBarBrandAction(Context context, ReverbEnvironment reverbEnvironment, View view, ReverbBrandMarkView reverbBrandMarkView) {
        super(context, reverbBrandMarkView, context.getString(R.string.app_name), view, ((DensityWithConverter) reverbEnvironment.theme.density).density, ((NativeColorScheme) reverbEnvironment.theme.palette).onSurface);
        // The mark is kept so the instance can reach the same view it handed to the superclass.
        this.mark = reverbBrandMarkView;
    }
}
