/*
 * Process-wide SavedStateRegistry instance shared through one static field.
 */
package app.garravan.reverb;

import androidx.savedstate.SavedStateRegistry;

public abstract class AudioStoreDirectoryOwnershipKt {
    public static final SavedStateRegistry processAudioStoreDirectoryOwnership = new SavedStateRegistry((byte) 10);
}
