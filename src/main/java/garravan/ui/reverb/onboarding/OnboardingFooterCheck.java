/*
 * Adapts a footer button to a zero-argument callback: invoke passes the wrapped lambda either the
 * button or its label, chosen by kind, and returns the lambda's result as a Boolean.
 */
package garravan.ui.reverb.onboarding;


import app.garravan.reverb.NativeOnboardingScreenViewExternalSyntheticLambda8;
import kotlin.jvm.functions.Function0;

import garravan.ui.components.NativeMaterialButtonView;

/** Invokes the callback with the button, or with the button's label for any kind other than 0 and 1. */
public final class OnboardingFooterCheck implements Function0 {
    public final NativeOnboardingScreenViewExternalSyntheticLambda8 lambda;
    public final NativeMaterialButtonView button;
    public final byte kind;

    public OnboardingFooterCheck(NativeOnboardingScreenViewExternalSyntheticLambda8 lambda, NativeMaterialButtonView button, byte kind) {
        this.kind = kind;
        this.lambda = lambda;
        this.button = button;
    }

    @Override
    public Object invoke() {
        Object result;
        // Kinds 0 and 1 both pass the button itself, and any other kind passes getLabel(); the
        // final cast throws ClassCastException if the lambda returns a non-Boolean object.
        switch (kind) {
            case 0: result = lambda.invoke(button);
                break;
            case 1: result = lambda.invoke(button);
                break;
            default: result = lambda.invoke(button.getLabel());
                break;
        }
        return (Boolean) result;
    }
}
