/*
 * Links the capture service binding to the activity. Acceptance is forwarded to the launch. A
 * connection that arrives while the screen is current, visible and bind-accepted takes a
 * foreground lease and starts watching for capture confirmation on the service's audio handler.
 * Any report that the service is unavailable closes the activity.
 */
package app.garravan.reverb

import android.os.SystemClock

internal class BootResumeBindingCallbacks(
  private val activity: BootResumeActivity
) : CaptureServiceUiOwner.BindingCallbacks {
  override fun bindingAccepted() {
    activity.launch?.captureBindingAccepted?.invoke()
  }

  override fun connected(service: ReverbService) {
    with(activity) {
      if (!admission.current(SystemClock.elapsedRealtime(), true) || !visible() ||
        !admission.bindAccepted
      ) {
        closeAttempt()
        return
      }
      foreground = CaptureServiceUiOwner.foregroundLease(service, activity, root, foregroundOwner)
      val deadline = startedAfterNanos
      val confirmed = BootResumeActivityLambda(activity, 0)
      val attemptGeneration = service.foregroundAdmissionGeneration.get()
      val attempt = BootCaptureConfirmation(deadline, null) {
        // Confirms only if the service's foreground admission generation has not moved since this
        // connection.
        if (service.foregroundAdmissionGeneration.get() == attemptGeneration) confirmed()
      }
      if (!service.serviceDestroying) {
        // If the service is being destroyed or the post is rejected, the attempt is closed at
        // once.
        if (!service.audioHandler.post { attempt.observe(service, attemptGeneration) }) attempt.close()
      } else attempt.close()
      confirmation = AutoCloseable { attempt.close() }
    }
  }

  override fun unavailable(temporary: Boolean) {
    // Both temporary and permanent unavailability close the screen.
    activity.closeAttempt()
  }

  override fun stopped() = Unit
}
