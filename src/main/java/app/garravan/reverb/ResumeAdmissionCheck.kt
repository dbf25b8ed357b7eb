/*
 * Re-checks, each time it is called, that a resumed capture is still admitted. It fails if
 * foreground microphone access is gone, if the restart policy's admission stamp differs from
 * admittedAt, or if a main screen is visible or its visibility revision has changed.
 */
package app.garravan.reverb

private class ResumeAdmissionCheck(
    private val foregroundGranted: () -> Boolean,
    private val admittedAt: Long,
    private val visibilityRevision: Long,
) : () -> Boolean {
    override fun invoke(): Boolean {
        if (!foregroundGranted()) return false
        val policy = AutoStartAfterRestart.policy
        // The stamp is read under the policy's own lock.
        val admissionCurrent = synchronized(policy) {
            policy.admission() == admittedAt
        }
        if (!admissionCurrent) return false
        val startedMains = BootResumeActivity.startedMains
        return !startedMains.anyVisible && startedMains.visibilityRevision == visibilityRevision
    }
}
