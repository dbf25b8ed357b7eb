/*
 * Runs three callback bodies against the activity's admission state, chosen by classId. 0 confirms
 * a started capture, cancels the session and closes the screen. 1 reports whether the screen is
 * still open, visible and within its timeout. Any other id accepts a service binding at most once.
 */
package app.garravan.reverb

import android.Manifest
import android.content.pm.PackageManager
import android.os.SystemClock

import androidx.core.content.ContextCompat

// Shared callback bodies for the activity, selected by [classId].
internal class BootResumeActivityLambda(
  private val activity: BootResumeActivity,
  private val classId: Byte
) : () -> Any {
  override fun invoke(): Any {
    with(activity) { return when (classId.toInt()) {
    0 -> {
      if (visible()) {
        val current = admission
        val now = SystemClock.elapsedRealtime()
        // Confirmation counts once, only after bind acceptance and while the admission is still
        // current.
        if (current.bindAccepted && !current.captureConfirmed && current.current(now, true)) {
          current.captureConfirmed = true
          launch?.cancelSession?.invoke()
          closeAttempt()
        }
      }
      Unit
    }
    1 -> !closed &&
      (SystemClock.elapsedRealtime() - admission.createdAtMillis) in 0L until admission.timeoutMillis &&
      visible()
    else -> {
      val current = admission
      val shown = visible()
      val available = launchCurrent() && overlayAvailable(activity) &&
        ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED
      val now = SystemClock.elapsedRealtime()
      // bindAccepted is set only once; a repeat call or any failed check closes the activity and
      // returns false.
      val accepted = current.admitted && !current.bindAccepted && current.current(now, available) && shown
      if (accepted) current.bindAccepted = true
      else closeAttempt()
      accepted
    }
  } }
  }
}
