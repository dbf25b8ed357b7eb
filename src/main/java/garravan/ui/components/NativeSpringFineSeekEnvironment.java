/*
 * An immutable bundle of what the spring fine-seek control needs from its surroundings: a color
 * scheme, density, touch slop, a frame clock, a coroutine scope, the root view for input, and a
 * one-argument callback. Every field is set once in the constructor and never reassigned, so one
 * instance can be shared by everyone that reads it.
 */
package garravan.ui.components;

import android.view.View;

import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.unit.DensityWithConverter;

public final class NativeSpringFineSeekEnvironment {
    public final NativeColorScheme palette;
    public final DensityWithConverter density;
    public final float touchSlop;
    public final MonotonicFrameClock frameClock;
    public final CoroutineScope scope;
    public final View inputRoot;
    public final Function1 parentInterested;

    public NativeSpringFineSeekEnvironment(NativeColorScheme nativeColorScheme, DensityWithConverter densityWithConverter, float touchSlop, MonotonicFrameClock monotonicFrameClock, CoroutineScope coroutineScope, View view, Function1 function1) {
        this.palette = nativeColorScheme;
        this.density = densityWithConverter;
        this.touchSlop = touchSlop;
        this.frameClock = monotonicFrameClock;
        this.scope = coroutineScope;
        this.inputRoot = view;
        this.parentInterested = function1;
    }
}
