package app.garravan.reverb

/**
 * Runs [save]; only if it succeeds and [currentAdmission] still returns the same [admission]
 * is [onSaved] invoked and true returned.
 */
internal suspend fun runSettingsSaveContinuation(
    admission: Any?,
    save: suspend () -> Boolean,
    currentAdmission: () -> Any?,
    onSaved: () -> Unit,
): Boolean {
    if (!save()) return false
    // Identity comparison: an equal but distinct admission object still counts as superseded.
    if (currentAdmission() !== admission) return false
    onSaved()
    return true
}
