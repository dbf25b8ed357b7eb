/*
 * IOException for a rename that has definitely failed, optionally tagged with an expected consent
 * rejection; the two-argument constructor leaves that tag null.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class RecordingRenameDefiniteFailure extends IOException {
    public final RecordingRenameConsentRejection expectedConsentRejection;

    public RecordingRenameDefiniteFailure(String message, Exception cause) {
        super(message, cause);
        this.expectedConsentRejection = null;
    }

    public RecordingRenameDefiniteFailure(String message, Throwable cause, RecordingRenameConsentRejection expectedConsentRejection) {
        super(message, cause);
        this.expectedConsentRejection = expectedConsentRejection;
    }
}
