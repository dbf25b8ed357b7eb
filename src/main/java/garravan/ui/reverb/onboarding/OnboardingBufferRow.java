/*
 * Builds an onboarding card row whose trailing view is a material switch, and keeps the switch,
 * the row's spoken state and the card's enabled look in step on each bind. The constructor hands
 * the shared typography, density, pools, a marker icon and the switch to NativeDetailCardRow. bind
 * later reads the switch back through getTrailing, so it relies on the constructor having supplied
 * that switch. The accessibility overrides make the row one merged node with the SWITCH role.
 */
package garravan.ui.reverb.onboarding;

import kotlin.jvm.functions.Function0;
import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.garravan.reverb.R;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeDetailCardRow;
import garravan.ui.components.NativeDetailCardStyle;
import garravan.ui.components.NativeMaterialSwitchView;
import garravan.ui.geometry.Rect;
import garravan.ui.graphics.Matrix;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.text.view.NativeMergedRowRole;
import garravan.ui.unit.DensityWithConverter;

/** A detail card row with a trailing switch. */
public final class OnboardingBufferRow extends NativeDetailCardRow {
    /**
     * Each row owns its own switch instance as the trailing view, which bind casts back from
     * getTrailing.
     */
    public OnboardingBufferRow(
            Context context,
            OnboardingPageTypography typography,
            DensityWithConverter density,
            Pools.SimplePool pools,
            ReverbIcon icon,
            NativeColorScheme palette,
            Function0 announce,
            NativeDetailCardStyle style
    ) {
        super(
                context,
                typography.getTitleMedium(),
                typography.getBodyMedium(),
                density,
                pools,
                OnboardingMarkers.createOnboardingMarker(context, typography.getTitleMedium(), density, pools, style, icon, null),
                new NativeMaterialSwitchView(context, palette.switchPalette, false, true), 52, 32,
                announce,
                style,
                NativeMergedRowRole.SWITCH);
    }

    public void bind(String title, String body, boolean checked, boolean available, boolean enabled, NativeColorScheme palette) {
        // The state description is set from checked on every bind, so the spoken state matches the
        // value just bound even when the switch itself does not flip.
        ViewCompat.setStateDescription(this, getContext().getString(checked ? R.string.state_on : R.string.state_off));
        View trailing = getTrailing();
        NativeMaterialSwitchView switchView = (NativeMaterialSwitchView) trailing;
        switchView.bindSurfacePreset(palette.surfacePreset);
        switchView.setPalette(palette.switchPalette);
        {
            // changed is taken before checked is overwritten; only a real flip requests layout and
            // a redraw, so rebinding the same value costs just the colour retarget.
            boolean changed = switchView.checked != checked;
            switchView.checked = checked;
            // The switch follows available alone, while bindCard needs available and enabled; e.g.
            // available=true, enabled=false keeps the switch enabled but passes false to bindCard.
            switchView.setEnabled(available);
            // Colours are retargeted on every bind, after the palette and enabled state are set,
            // so both changes reach the switch.
            switchView.retargetColors();
            if (changed) {
                switchView.requestLayout();
                switchView.invalidate();
            }
        }
        bindCard(title, body, available && enabled, palette, checked);
    }

    /**
     * Null bounds, a semantic node and merged descendants together make the row report as a single
     * accessibility node that absorbs its children.
     */
    @Override
    public Rect getAccessibilityBoundsInView() {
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
}
