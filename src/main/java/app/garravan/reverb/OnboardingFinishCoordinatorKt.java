/*
 * Holds one shared SlotHolder3 instance, created once when the class loads.
 */
package app.garravan.reverb;

import garravan.ui.common.SlotHolder3;

public abstract class OnboardingFinishCoordinatorKt {
    public static final SlotHolder3 processOnboardingFinish = new SlotHolder3((byte) 4);
}
