/*
 * One function class serving two roles, chosen by the byte field. With 0 it computes an icon's
 * mask and backs mask$delegate. With any other value it returns that cached lazy value, so
 * repeated drawable lookups share one mask. The mask comes from the Material icon when there is
 * one; otherwise it is built from a ReverbIconPaths path picked by ordinal.
 */
package garravan.ui.reverb;

import android.graphics.Path;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativePathIconMask;
import garravan.ui.icons.MaterialRoundedIcon;

public final class ReverbIcon$$ExternalSyntheticLambda0 implements Function0 {
    public final byte $r8$classId;
    public final ReverbIcon f$0;

    public ReverbIcon$$ExternalSyntheticLambda0(ReverbIcon reverbIcon, byte b) {
        this.$r8$classId = b;
        this.f$0 = reverbIcon;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        if (this.$r8$classId != 0) {
            return (NativePathIconMask) this.f$0.mask$delegate.getValue();
        }
        // Reading the field makes sure ReverbIconPaths is initialized.
        Lazy browserPath = ReverbIconPaths.browserPath$delegate;
        ReverbIcon icon = this.f$0;
        MaterialRoundedIcon materialIcon = icon.materialIcon;
        NativePathIconMask nativePathIconMask = materialIcon != null ? (NativePathIconMask) materialIcon.mask$delegate.getValue() : null;
        if (nativePathIconMask != null) {
            return nativePathIconMask;
        }
        int ordinal = icon.ordinal();
        // Ordinals 17, 21, 29 and 30 are ExportRange, OneShot, GitHub and Browser, the constants
        // built without a Material icon.
        if (ordinal == 17) {
            return new NativePathIconMask((Path) ReverbIconPaths.exportRangePath0$delegate.getValue(), null, 2);
        }
        if (ordinal == 21) {
            return new NativePathIconMask((Path) ReverbIconPaths.oneShotPath0$delegate.getValue(), null, 2);
        }
        if (ordinal == 29) {
            return new NativePathIconMask((Path) ReverbIconPaths.githubPath$delegate.getValue(), null, 6);
        }
        if (ordinal == 30) {
            return new NativePathIconMask((Path) ReverbIconPaths.browserPath$delegate.getValue(), null, 6);
        }
        // Any other constant whose Material icon yields no mask reaches this reporting call, along
        // with a missing-mapping message. If the call returns, the mask is null.
        DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1(icon, "Missing common icon mapping: ");
        return null;
    }
}
