/*
 * Shows an onboarding card with a leading marker and a trailing switch, exposed to accessibility
 * as one merged switch node. bind copies the checked value into the row, its localized state
 * description and the switch, which is relaid out only when its value actually changes.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.View;

import androidx.core.view.ViewCompat;

import app.garravan.reverb.R;

import java.util.Objects;

import garravan.ui.geometry.Rect;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class OnboardingBufferRow extends OnboardingCardView {
    public boolean checked;

    public OnboardingBufferRow(Context context, final OnboardingPageTypography typography, final DensityWithConverter density, final PlatformFontResolver fonts, final ReverbIcon symbols, final NativeColorScheme palette, final OnboardingNativeInteractionsFactory nativeInteractionsFactory) {
        super(context, Objects.requireNonNull(typography), Objects.requireNonNull(density), Objects.requireNonNull(fonts), new OnboardingMarker(context, typography.titleMedium, density, fonts, symbols, null, 32), new ReverbMaterialSwitchView(context, palette, false, true), 52, 32, Objects.requireNonNull(nativeInteractionsFactory), NativeMergedRowRole.SWITCH);
        // The value 4 is View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS. It hides the switch
        // and its children, so only the row's merged node reports the on/off state.
        getTrailing().setImportantForAccessibility(4);
    }

    public final void bind(String title, String description, boolean checked, boolean enabled, boolean selectable, NativeColorScheme palette) {
        // The row keeps its own copy of the checked value because getAccessibilityChecked reads
        // this field, not the switch.
        this.checked = checked;
        String stateDescription = getContext().getString(checked ? R.string.state_on : R.string.state_off);
        ViewCompat.setStateDescription(this, stateDescription);
        View trailing = getTrailing();
        // getClass() acts as a null check. The cast relies on the trailing view being the switch
        // passed to the constructor.
        trailing.getClass();
        ReverbMaterialSwitchView reverbMaterialSwitchView = (ReverbMaterialSwitchView) trailing;
        reverbMaterialSwitchView.setPalette(palette);
        reverbMaterialSwitchView.setEnabled(enabled);
        // Skipping an unchanged value avoids a relayout and redraw when bind repeats with the same
        // state.
        if (reverbMaterialSwitchView.checked != checked) {
            reverbMaterialSwitchView.checked = checked;
            reverbMaterialSwitchView.requestLayout();
            reverbMaterialSwitchView.invalidate();
        }
        // The card is selectable only if both flags hold. For example, enabled=true with
        // selectable=false passes false.
        bindCard(title, description, enabled && selectable, palette);
    }

    @Override // app.garravan.reverb.nativeui.OnboardingCardView
    public final Rect getAccessibilityBoundsInView() {
        return null;
    }

    @Override // app.garravan.reverb.nativeui.OnboardingCardView
    public final Boolean getAccessibilityChecked() {
        // The value is boxed from the field set by the most recent bind, or false if bind has not
        // run yet.
        return Boolean.valueOf(this.checked);
    }

    @Override // app.garravan.reverb.nativeui.OnboardingCardView
    public final boolean getHasAccessibilitySemanticNode() {
        return true;
    }

    @Override // app.garravan.reverb.nativeui.OnboardingCardView
    public final boolean getMergesAccessibilityDescendants() {
        return true;
    }
}
