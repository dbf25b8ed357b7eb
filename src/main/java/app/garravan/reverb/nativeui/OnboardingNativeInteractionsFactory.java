/*
 * Holds one supplier that yields a view, stored unchanged and exposed as the input root.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class OnboardingNativeInteractionsFactory {
    @androidx.annotation.NonNull
    public final Function0<View> inputRoot;
    public OnboardingNativeInteractionsFactory(@androidx.annotation.NonNull Function0<View> inputRoot) {
        this.inputRoot = inputRoot;
    }
}
