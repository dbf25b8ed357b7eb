/*
 * IOException with a fixed message, signalling that a storage admission was retired.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class AudioStoreAdmissionCancelledException extends IOException {
    public AudioStoreAdmissionCancelledException() {
        super("Recorder storage admission was retired");
    }
}
