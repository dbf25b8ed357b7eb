/*
 * Tracks a boot-resume admission that is valid for timeoutMillis from createdAtMillis, plus
 * progress flags that callers set directly.
 */
package app.garravan.reverb;

public final class BootResumeActivityAdmission {
    public boolean admitted;
    public boolean foregroundObserved;
    public final long timeoutMillis;
    public boolean bindAccepted;
    public boolean captureConfirmed;
    public final long createdAtMillis;
    public boolean abandoned = false;

    public BootResumeActivityAdmission(long createdAtMillis, long timeoutMillis) {
        this.createdAtMillis = createdAtMillis;
        this.timeoutMillis = timeoutMillis;
    }

    // Once abandoned (invalid state or outside the timeout window), the admission never becomes current again.
    public final boolean current(long nowMillis, boolean valid) {
        if (valid) {
            long elapsed = nowMillis - this.createdAtMillis;
            // With createdAtMillis 1000 and timeoutMillis 5000, now 5999 keeps it current and now
            // 6000 abandons it. Now 900, a clock reading earlier than creation, abandons it too.
            if (!(0 <= elapsed && elapsed < this.timeoutMillis)) {
                this.abandoned = true;
            }
        } else {
            this.abandoned = true;
        }
        return !this.abandoned;
    }

    // Admits when the checks passed and the screen is still visible within the window; a refusal abandons it.
    public final boolean admit(long nowMillis, boolean available, boolean visible) {
        if (!current(nowMillis, available && visible)) return false;
        this.admitted = true;
        return true;
    }
}
