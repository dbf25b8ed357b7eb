/*
 * Onboarding permission row built on NativePermissionRow. The constructor gives the superclass the
 * title and body styles, density, the motion pool, a numbered step marker and a status glyph. It
 * separately builds requestClick from the surface provider and this row's OnboardingPermission
 * role.
 */
package garravan.ui.reverb.onboarding;

import kotlin.jvm.functions.Function0;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Pools;


import garravan.ui.components.NativeDetailCardStyle;
import garravan.ui.components.NativePermissionRow;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.NoiseTileCacheLambda;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import garravan.ui.reverb.ReverbGlyphView;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.unit.DensityWithConverter;

public final class PermissionRow extends NativePermissionRow {

    public final Function0<Unit> requestClick;

    public PermissionRow(
        @NonNull final Context context,
        @NonNull final OnboardingPageTypography typography,
        @NonNull final DensityWithConverter density,
        @NonNull final Pools.SimplePool motion,
        @NonNull final Function0 listener,
        @NonNull final NativeDetailCardStyle rowStyle,
        @NonNull final String stepNumber,
        final ReverbIcon icon,
        @NonNull final OnboardingPermission role,
        @NonNull final Function1<OnboardingPermission, Unit> surfaceProvider
    ) {
        // typography.titleMedium is used twice, as the row title style and for the marker from
        // OnboardingMarkers.createOnboardingMarker. The status glyph always starts as ReverbIcon.Unchecked.
        super(
            context,
            typography.getTitleMedium(),
            typography.getBodyMedium(),
            density,
            motion,
            OnboardingMarkers.createOnboardingMarker(context, typography.getTitleMedium(), density, motion, rowStyle, icon, stepNumber),
            new ReverbGlyphView(context, ReverbIcon.Unchecked, 0),
            listener,
            rowStyle
        );
        // Created once per row from the surface provider, the role and the constant (byte) 12, and
        // kept in a public final field for callers to read.
        this.requestClick = (Function0<Unit>) (Function0) new NoiseTileCacheLambda(surfaceProvider, role, (byte) 12);
    }
}
