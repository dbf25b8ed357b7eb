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
import garravan.ui.components.NativeToolbarActionStyle;
import garravan.ui.reverb.ReverbBrandMarkView;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbToolbarContentActionView;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbTopBarBrandAction extends ReverbToolbarContentActionView {
    public final ReverbBrandMarkView mark;

    public ReverbTopBarBrandAction(Context context, ReverbEnvironment reverbEnvironment, View view) {
        ReverbBrandMarkView reverbBrandMarkView = new ReverbBrandMarkView(context, null);
        // These getClass() calls fail fast with NullPointerException on a null environment, label
        // or palette.
        reverbEnvironment.getClass();
        String appName = context.getString(R.string.app_name);
        appName.getClass();
        NativeColorScheme palette = (NativeColorScheme) reverbEnvironment.theme.palette;
        palette.getClass();
        NativeToolbarActionStyle nativeToolbarActionStyle = ReverbDesign.appearance.toolbars.action;
        super(context, reverbBrandMarkView, appName, view, ((DensityWithConverter) reverbEnvironment.theme.density).density, palette.onSurface);
        // The mark is kept so the instance can reach the same view it handed to the superclass.
        this.mark = reverbBrandMarkView;
    }
}
