/*
 * A single Function0 class covers two callbacks on a stored ViewGroup, chosen by the kind byte
 * fixed at construction; the cast in invoke fails with ClassCastException unless the group matches
 * that kind.
 */
package app.garravan.reverb.nativeui;

import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

// Kind 0 reports whether a CaptureSheetText is exposed to accessibility; any other kind clicks a SettingsMenuItemView.
public final class CaptureSheetText$$ExternalSyntheticLambda1 implements Function0 {
    public final byte kind;
    public final ViewGroup group;

    public CaptureSheetText$$ExternalSyntheticLambda1(final ViewGroup group, final byte kind) {
        this.kind = kind;
        this.group = group;
    }

    @Override
    public final Object invoke() {
        if (kind == 0) {
            final CaptureSheetText sheetText = (CaptureSheetText) group;
            return sheetText.host.getAccessibility().sourceNode(sheetText.text, 0.0f).present;
        }
        ((SettingsMenuItemView) group).performClick();
        return Unit.INSTANCE;
    }
}
