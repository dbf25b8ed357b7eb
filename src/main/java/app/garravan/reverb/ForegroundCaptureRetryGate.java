/*
 * Holds two mutable flags, foregroundAttemptSpent and retryAvailable, with no behavior of its own.
 */
package app.garravan.reverb;

public final class ForegroundCaptureRetryGate {
    public boolean foregroundAttemptSpent;
    public boolean retryAvailable;
}
