/*
 * Process-wide AudioStoreDirectoryOwnership instance shared through one static field.
 */
package app.garravan.reverb;

public abstract class AudioStoreDirectoryOwnershipKt {
    public static final AudioStoreDirectoryOwnership processAudioStoreDirectoryOwnership = new AudioStoreDirectoryOwnership();
}
