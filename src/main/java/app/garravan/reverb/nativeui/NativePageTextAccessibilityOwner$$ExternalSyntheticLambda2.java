/*
 * Function0 that captures a page owner and one of its views and is handed to merged-row bindings
 * as their exposure check. Both ids return owner.exposed(view) boxed as a Boolean, so the result
 * turns false once the owner closes or the view leaves the page.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class NativePageTextAccessibilityOwner$$ExternalSyntheticLambda2 implements Function0 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ NativePageTextAccessibilityOwner f$0;
    public final /* synthetic */ View f$1;

    public /* synthetic */ NativePageTextAccessibilityOwner$$ExternalSyntheticLambda2(NativePageTextAccessibilityOwner owner, View view, byte b) {
        this.$r8$classId = b;
        this.f$0 = owner;
        this.f$1 = view;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$r8$classId;
        NativePageTextAccessibilityOwner owner = this.f$0;
        View view = this.f$1;
        switch (i) {
            case 0:
                return Boolean.valueOf(owner.exposed(view));
            default:
                return Boolean.valueOf(owner.exposed(view));
        }
    }
}
