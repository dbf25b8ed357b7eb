/*
 * A Function0 that reads one value from a SheetPointerOwner, chosen by kind: 0 gives the merged
 * content hits, 1 gives the density as a Float, and any other value gives the sheet root.
 */
package garravan.ui.components;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.jvm.functions.Function0;

public final class SheetPointerAccessor implements Function0 {
    public final byte kind;
    public final SheetPointerOwner owner;

    public SheetPointerAccessor(SheetPointerOwner sheetPointerOwner, byte kind) {
        this.kind = kind;
        this.owner = sheetPointerOwner;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        SheetPointerOwner sheetPointerOwner = this.owner;
        switch (kind) {
            case 0:
                return sheetPointerOwner.combinedContentHits;
            case 1:
                return Float.valueOf(sheetPointerOwner.density);
            default:
                SheetRoot sheetRoot = sheetPointerOwner.root;
                if (sheetRoot == null) {
                    // A missing root is reported through this call with a null-value message.
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Required value was null.");
                }
                return sheetRoot;
        }
    }
}
