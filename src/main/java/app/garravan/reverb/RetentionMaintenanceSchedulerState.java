/*
 * Lock-guarded bookkeeping for retention maintenance passes: a pass id counter, the single queued
 * pass and the admission generation it was queued under. claimPassLocked expects the caller to
 * already hold lock. ownsPass and cancelPass compare against the queued id, and clear or
 * cancelPass drop it.
 */
package app.garravan.reverb;

public final class RetentionMaintenanceSchedulerState {
    public final Object lock = new Object();
    public boolean active;
    public boolean recheckPending;
    public boolean failureBlocked;
    public long nextPassId = 1L;
    public long activeGeneration;
    public long admissionGeneration;
    public Long queuedPassId;
    public Long queuedAdmissionGeneration;

    public boolean isActive() {
        synchronized (lock) {
            return active;
        }
    }

    public void clear() {
        synchronized (lock) {
            active = false;
            queuedPassId = null;
            queuedAdmissionGeneration = null;
            recheckPending = false;
            // clear bumps admissionGeneration, so a pass queued before it carries an older
            // generation; cancelPass leaves the generation unchanged.
            admissionGeneration++;
        }
    }

    /**
     * Does not set active. Ids start at 1, and each claim replaces any earlier queued id, so the
     * older pass then fails ownsPass.
     */
    public long claimPassLocked() {
        long passId = nextPassId;
        nextPassId++;
        queuedPassId = passId;
        queuedAdmissionGeneration = admissionGeneration;
        recheckPending = false;
        return passId;
    }

    public boolean ownsPass(long passId) {
        synchronized (lock) {
            // Comparing the Long with a long unboxes it, so ids are compared by value, not by
            // reference.
            return active &&
                    queuedPassId != null &&
                    queuedPassId == passId;
        }
    }

    public boolean cancelPass(long passId) {
        synchronized (lock) {
            if (queuedPassId == null || queuedPassId != passId) return false;
            active = false;
            queuedPassId = null;
            queuedAdmissionGeneration = null;
            recheckPending = false;
            return true;
        }
    }

}
