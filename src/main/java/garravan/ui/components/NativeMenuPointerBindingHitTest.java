/*
 * Hit tests for NativeMenuPointerBinding's layouts, which take a packed Offset and answer whether
 * it falls inside. Kind 0 tests the viewport with side margins, and any other kind tests the
 * content view's rounded shape.
 */
package garravan.ui.components;

import android.view.View;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function1;

import garravan.ui.geometry.Offset;
import garravan.ui.graphics.Matrix;
import garravan.ui.unit.DensityWithConverter;

public final class NativeMenuPointerBindingHitTest implements Function1 {
    public final byte kind;
    public final NativeMenuPointerBinding binding;

    public NativeMenuPointerBindingHitTest(NativeMenuPointerBinding nativeMenuPointerBinding, int i) {
        this.kind = (byte) i;
        this.binding = nativeMenuPointerBinding;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        boolean z;
        switch (this.kind) {
            case 0:
                DensityWithConverter densityWithConverter = this.binding.density;
                NativeMenuContent nativeMenuContent = this.binding.content;
                // The viewport accepts pointers up to 30dp beyond its left and right edges.
                int roundToInt = MathKt.roundToInt(densityWithConverter.density * 30);
                // An Offset packs x as float bits in the high 32 bits and y in the low 32 bits.
                long packedValue = ((Offset) obj).packedValue;
                // With density 2 the margin is 60px, so a 300px-wide viewport accepts x from -60
                // up to but not including 360, while y must stay between 0 and the height.
                if (Float.intBitsToFloat((int) (packedValue >> 32)) >= (-roundToInt)) {
                    float x = Float.intBitsToFloat((int) (packedValue >> 32));
                    if (x < nativeMenuContent.getViewport().getWidth() + roundToInt) {
                        float y = Float.intBitsToFloat((int) (packedValue & 0xffffffffL));
                        if (y >= 0.0f && Float.intBitsToFloat((int) (packedValue & 0xffffffffL)) < nativeMenuContent.getViewport().getHeight()) {
                            z = true;
                            return Boolean.valueOf(z);
                        }
                    }
                }
                z = false;
                return Boolean.valueOf(z);
            default:
                View view = this.binding.content;
                Offset offset = (Offset) obj;
                // Kind 1 checks the point against the content's full width and height through
                // Matrix.roundedGroupContains, passing the density and 18.
                return Boolean.valueOf(Matrix.roundedGroupContains(view.getWidth(), view.getHeight(), this.binding.density.density, 18.0f, Float.intBitsToFloat((int) (offset.packedValue >> 32)), Float.intBitsToFloat((int) (offset.packedValue & 0xffffffffL))));
        }
    }
}
