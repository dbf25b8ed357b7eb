/*
 * A back callback that acts on its target according to classId.
 */
package garravan.ui.components;

import android.window.OnBackInvokedCallback;

import kotlin.jvm.functions.Function0;

public final class MenuBackApi33$$ExternalSyntheticLambda4 implements OnBackInvokedCallback {
    public final byte classId;
    public final Object target;

    public MenuBackApi33$$ExternalSyntheticLambda4(Object target, byte classId) {
        this.classId = classId;
        this.target = target;
    }

    public final void onBackInvoked() {
        byte classId = this.classId;
        Object target = this.target;
        // 0 invokes a Kotlin function (Function0) and any other value invokes a
        // SheetRootLambda0 (OnBackInvokedDefaultInput dispatches its own back completion). The target must match
        // the case's type, or the cast throws.
        switch (classId) {
            case 0:
                ((Function0) target).invoke();
                return;
            default:
                ((SheetRootLambda0) target).invoke();
        }
    }
}
