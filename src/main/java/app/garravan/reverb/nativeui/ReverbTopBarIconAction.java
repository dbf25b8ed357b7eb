/*
 * A toolbar icon button that draws a ReverbIcon glyph with the theme's density and tint. Only the
 * Back glyph can also show an incident morph preview, with progress from 0 to 1 and an ALERT or
 * MUTED tone. bind switches the button to a new environment. When the density changed it rebuilds
 * the glyph drawable and any morph, then rebinds the toolbar action and shows the stored preview
 * again.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;

import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativePathMorph;
import garravan.ui.components.NativeToolbarActionTone;
import garravan.ui.components.NativeToolbarStyle;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbIconDrawable;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.reverb.ReverbToolbarActionView;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbTopBarIconAction extends ReverbToolbarActionView {
    /**
     * The environment from the last bind, or from construction; bind compares its density against
     * the new one.
     */
    public ReverbEnvironment environment;
    public ReverbIcon glyph;
    /**
     * Progress and alert are stored for any glyph, but they are drawn only when the glyph is Back.
     */
    public boolean incidentAlert;
    /**
     * Null until setIncidentMorph is first called on a Back glyph; after that, bind rebuilds it at
     * each new density.
     */
    public NativePathMorph incidentMorph;
    public float incidentProgress;

    public ReverbTopBarIconAction(Context context, ReverbEnvironment reverbEnvironment, Function0 click, ReverbIcon reverbIcon, int labelRes, boolean enabled, boolean sharedSurface, boolean elevated) {
        // The action is passed to the superclass with the three flags unchanged.
        super(context, reverbEnvironment.theme.density.density, reverbEnvironment.theme.palette, click, context.getString(labelRes), enabled, sharedSurface, elevated);
        reverbIcon.getClass();
        ReverbTheme theme = reverbEnvironment.theme;
        this.environment = reverbEnvironment;
        this.glyph = reverbIcon;
        NativeToolbarStyle nativeToolbarStyle = ReverbDesign.appearance.getToolbars();
        NativeColorScheme nativeColorScheme = theme.palette;
        nativeToolbarStyle.getClass();
        nativeColorScheme.getClass();
        int onSurface = nativeColorScheme.onSurface;
        // The glyph first uses onSurface as its tint; bind uses the tint worked out from the tone.
        setGlyph(new ReverbIconDrawable(this.glyph, this.environment.theme.density.density, onSurface), onSurface);
    }

    public final void bind(ReverbEnvironment reverbEnvironment, boolean enabled, NativeToolbarActionTone nativeToolbarActionTone, Function0 click) {
        reverbEnvironment.getClass();
        click.getClass();
        float currentDensity = this.environment.theme.density.density;
        DensityWithConverter density = reverbEnvironment.theme.density;
        // Rebuild density-dependent drawables only when the density changed
        if (currentDensity != density.density) {
            NativeToolbarStyle nativeToolbarStyle = ReverbDesign.appearance.getToolbars();
            NativeColorScheme nativeColorScheme = reverbEnvironment.theme.palette;
            nativeToolbarStyle.getClass();
            // A tone change at the same density does not rebuild the glyph here; then the tone
            // reaches only bindToolbarAction.
            int actionTint = NativeToolbarStyle.actionTint(nativeColorScheme, nativeToolbarActionTone);
            setGlyph(new ReverbIconDrawable(this.glyph, density.density, actionTint), actionTint);
            if (this.incidentMorph != null) {
                this.incidentMorph = LibrarySheetButtonKt.libraryBackIncidentMorph(density.density);
            }
        }
        this.environment = reverbEnvironment;
        // Always rebinds, even when the density did not change, using the new palette, flag, tone
        // and action.
        bindToolbarAction(density.density, reverbEnvironment.theme.palette, enabled, nativeToolbarActionTone, click);
        NativePathMorph nativePathMorph = this.incidentMorph;
        if (nativePathMorph != null) {
            // The morph is drawn again after the rebind with the stored progress and alert, so
            // bind does not lose the preview.
            setToolbarActionPreview(nativePathMorph, this.incidentProgress, this.incidentAlert ? NativeToolbarActionTone.ALERT : NativeToolbarActionTone.MUTED);
        }
    }

    public final void setIncidentMorph(float f, boolean incidentAlert) {
        // The value is clamped to the range 0 to 1: 1.4 becomes 1.0 and -0.2 becomes 0.0.
        this.incidentProgress = RangesKt.coerceIn(f, 0.0f, 1.0f);
        this.incidentAlert = incidentAlert;
        if (this.glyph == ReverbIcon.Back) {
            NativePathMorph nativePathMorph = this.incidentMorph;
            if (nativePathMorph == null) {
                // The morph is built at the current environment's density the first time it is
                // needed.
                nativePathMorph = LibrarySheetButtonKt.libraryBackIncidentMorph(this.environment.theme.density.density);
                this.incidentMorph = nativePathMorph;
            }
            setToolbarActionPreview(nativePathMorph, this.incidentProgress, this.incidentAlert ? NativeToolbarActionTone.ALERT : NativeToolbarActionTone.MUTED);
        }
    }

    public ReverbTopBarIconAction(Context context, ReverbEnvironment reverbEnvironment, View view, ReverbIcon reverbIcon, int labelRes, boolean enabled, int mask) {
        // The second flag is true when bit 64 of mask is clear: mask 0 gives true and mask 64
        // gives false. The view is wrapped as the click action, and the third flag is always
        // false on this path.
        this(context, reverbEnvironment, () -> { view.performClick(); return kotlin.Unit.INSTANCE; }, reverbIcon, labelRes, enabled, (mask & 64) == 0, false);
        view.getClass();
    }
}
