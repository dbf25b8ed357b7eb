/*
 * Mutable holder with an insertion-ordered pending set, an insertion-ordered cancellation map, and
 * a predictiveBackTarget that stays null until assigned.
 */
package app.garravan.reverb;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

public final class NativeOnboardingNavigationState {

    public final LinkedHashSet pending;

    public final LinkedHashMap cancellation;

    public OnboardingBackTarget predictiveBackTarget;

    public NativeOnboardingNavigationState() {
        this.pending = new LinkedHashSet<>();
        this.cancellation = new LinkedHashMap<>();
    }
}
