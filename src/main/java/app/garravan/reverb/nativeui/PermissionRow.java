/*
 * Builds an onboarding card that acts as a button for one permission request: a title marker, an
 * unchecked icon and a localized "allow" click label. The caller assigns state after construction,
 * and activation reads it at that moment, calling onAllow with the permission kind only while the
 * row can request now.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.reverb.onboarding.OnboardingPermission;

import android.content.Context;

import app.garravan.reverb.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class PermissionRow extends OnboardingCardView {
    /**
     * Null until assigned; while null the row ignores activation and getCanRequestNow returns
     * false.
     */
    public PermissionRowState state;
    public final String allowLabel;

    public PermissionRow(
        Context context,
        OnboardingPageTypography typography,
        DensityWithConverter textDensity,
        PlatformFontResolver fontResolver,
        OnboardingNativeInteractionsFactory interactions,
        String title,
        Function1<OnboardingPermission, Unit> onAllow
    ) {
        super(
            context,
            typography,
            textDensity,
            fontResolver,
            new OnboardingMarker(
                context,
                typography.titleMedium,
                textDensity,
                fontResolver,
                null,
                title,
                16
            ),
            new OnboardingIconView(context, ReverbIcon.Unchecked, 0),
            24,
            24,
            interactions,
            NativeMergedRowRole.BUTTON
        );
        String string = context.getString(R.string.allow);
        allowLabel = string;
        setOnActivate(() -> {
            PermissionRowState current = state;
            // Resolves to null when there is no state or a request is not possible right now, so
            // onAllow is skipped.
            OnboardingPermission kind = current == null ? null : getCanRequestNow() ? current.kind : null;
            if (kind != null) {
                onAllow.invoke(kind);
            }
            return Unit.INSTANCE;
        });
    }

    @Override
    public final CharSequence getAccessibilityClickLabel() {
        return allowLabel;
    }

    /**
     * True only when state exists, allows requesting, and the permission is not yet granted.
     */
    public final boolean getCanRequestNow() {
        PermissionRowState current = state;
        return current != null && current.canRequest && !current.allowed;
    }
}
