/*
 * Bundles a token string, the IntentSender to launch for deletion consent, and the list of targets
 * it covers. equals and hashCode use each field without a null check, so all three must be
 * non-null.
 */
package app.garravan.reverb;

import android.content.IntentSender;

import java.util.List;

public final class RecordingDeletionConsentLaunch {
    public final String token;
    public final IntentSender sender;
    public final List targets;

    public RecordingDeletionConsentLaunch(String token, IntentSender sender, List targets) {
        this.token = token;
        this.sender = sender;
        this.targets = targets;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingDeletionConsentLaunch)) {
            return false;
        }
        RecordingDeletionConsentLaunch launch = (RecordingDeletionConsentLaunch) other;
        // token and targets are compared by content; sender falls back on IntentSender.equals.
        return token.equals(launch.token) && sender.equals(launch.sender) && targets.equals(launch.targets);
    }

    @Override
    public final int hashCode() {
        // Hash is (hash(token) * 31 + hash(sender)) * 31 + hash(targets).
        int result = token.hashCode() * 31;
        result = (result + sender.hashCode()) * 31;
        return result + targets.hashCode();
    }

    @Override
    public final String toString() {
        return "RecordingDeletionConsentLaunch(token=" + token + ", sender=" + sender + ", targets=" + targets + ")";
    }
}
