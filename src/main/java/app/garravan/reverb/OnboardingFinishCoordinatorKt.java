/*
 * Holds one shared EmojiProcessor instance, created once when the class loads.
 */
package app.garravan.reverb;

import androidx.emoji2.text.EmojiProcessor;

public abstract class OnboardingFinishCoordinatorKt {
    public static final EmojiProcessor processOnboardingFinish = new EmojiProcessor((byte) 4);
}
