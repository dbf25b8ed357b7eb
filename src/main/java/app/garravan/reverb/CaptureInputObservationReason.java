/*
 * Reasons for an observed capture input change, each with a fixed description string.
 */
package app.garravan.reverb;

/**
 * @property description readable explanation of the observed input change.
 */
public enum CaptureInputObservationReason {
    POLICY_SILENCED("Microphone input silenced by Android"),
    INPUT_RESTARTED("Audio input disconnected and was restarted");

    public final String description;

    CaptureInputObservationReason(final String description) {
        this.description = description;
    }

}
