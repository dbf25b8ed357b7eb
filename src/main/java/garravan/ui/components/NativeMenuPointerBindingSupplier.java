/*
 * Supplies one value from a NativeMenuPointerBinding, chosen by kind, reading the field at call
 * time rather than capturing it.
 */
package garravan.ui.components;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.jvm.functions.Function0;

public final class NativeMenuPointerBindingSupplier implements Function0 {
    public final NativeMenuPointerBinding binding;
    public final byte kind;

    public NativeMenuPointerBindingSupplier(NativeMenuPointerBinding nativeMenuPointerBinding, int i) {
        this.kind = (byte) i;
        this.binding = nativeMenuPointerBinding;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        NativePopupMenu nativePopupMenu;
        switch (this.kind) {
            case 0:
                // Kind 0 gives root; a null root is reported as a missing required value instead
                // of being returned.
                nativePopupMenu = this.binding.root;
                if (nativePopupMenu != null) {
                    return nativePopupMenu;
                }
                DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
                return null;
            case 1:
                // Kinds 1 and 2 box the platform's scaled touch slop and maximum fling velocity,
                // in pixels, as Floats.
                return Float.valueOf(this.binding.config.getScaledTouchSlop());
            case 2:
                return Float.valueOf(this.binding.config.getScaledMaximumFlingVelocity());
            case 3:
                return this.binding.reversedRows;
            case 4:
                return this.binding.viewportChildren;
            // Any kind above 4, including the 5 used for the content layout, returns
            // surfaceChildren.
            default:
                return this.binding.surfaceChildren;
        }
    }
}
