/*
 * Subclass of NativeOverscrollAdapter that adds no behaviour and passes the context, density,
 * flags, axis and offset supplier straight to it; this class does not fix the axis.
 */
package garravan.ui.scroll;

import android.content.Context;

import kotlin.jvm.functions.Function0;

import garravan.ui.unit.DensityWithConverter;

public final class NativeVerticalOverscroll extends NativeOverscrollAdapter {

    public NativeVerticalOverscroll(Context context, DensityWithConverter densityWithConverter,
                                    int flags, NativeOverscrollAxis axis, Function0 offset) {
        super(context, densityWithConverter, flags, axis, offset);
    }
}
