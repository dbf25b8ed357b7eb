/*
 * Marker that lets a ring wait until every lease up to afterSequence has left; with
 * admissionPaused it also blocks reservations until completeFence.
 */
package app.garravan.reverb;

public final class CapturePcmRing$Fence {
    public final CapturePcmRing owner;
    public final long afterSequence;
    public final boolean waitForNativeReturn;
    public boolean admissionPaused;
    public boolean completed;

    public CapturePcmRing$Fence(CapturePcmRing owner, long afterSequence, boolean admissionPaused,
            boolean waitForNativeReturn) {
        this.owner = owner;
        this.afterSequence = afterSequence;
        this.waitForNativeReturn = waitForNativeReturn;
        this.admissionPaused = admissionPaused;
    }
}
