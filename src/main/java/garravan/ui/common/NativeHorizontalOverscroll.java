/*
 * Passes context, density, edge effect color, axis and enabled check unchanged to
 * NativeOverscrollAdapter and adds no behavior, so it acts exactly like its base class.
 */
package garravan.ui.common;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import garravan.ui.scroll.NativeOverscrollAdapter;
import garravan.ui.scroll.NativeOverscrollAxis;
import garravan.ui.unit.DensityWithConverter;

public final class NativeHorizontalOverscroll extends NativeOverscrollAdapter {
    public NativeHorizontalOverscroll(
            Context context,
            DensityWithConverter density,
            int edgeEffectColor,
            NativeOverscrollAxis overscrollAxis,
            Function0 overscrollEnabled
    ) {
        super(context, density, edgeEffectColor, overscrollAxis, overscrollEnabled);
    }
}
