/*
 * Links the capture service binding to the activity. Acceptance is forwarded to the launch. A
 * connection that arrives while the screen is current, visible and bind-accepted takes a
 * foreground lease, starts capture on the remembered buffer and watches for its confirmation on
 * the service's audio handler.
 * Any report that the service is unavailable closes the activity.
 */
package app.garravan.reverb

import android.os.SystemClock

internal class BootResumeBindingCallbacks(
  private val activity: BootResumeActivity
) : CaptureServiceUiOwner.BindingCallbacks {
  override fun bindingAccepted() {
    // The activity admits the binding once; only an admitted binding is reported to the launch.
    if (BootResumeActivityLambda(activity, 2).invoke() == true) activity.launch?.captureBindingAccepted?.invoke()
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
      val slot = RecorderPreferences.readDurableCaptureIntentPreferences(RecorderPreferences.getRecorderPreferences(activity)).bufferSlot
      if (slot == null) {
        closeAttempt()
        return
      }
      // Capture resumes on the buffer that was recording; an earlier window of this resume may
      // have started it already, and a second request would stop it.
      if (service.audioRecord == null || service.activeBufferSlot != slot) service.requestCaptureBuffer(slot, null)
      // The start moves the generation on the audio thread, so it is read there, after the start.
      var attemptGeneration = 0L
      val attempt = BootCaptureConfirmation(deadline, null) {
        // Confirms only if the service's foreground admission generation has not moved since the
        // start.
        if (service.foregroundAdmissionGeneration.get() == attemptGeneration) confirmed()
      }
      if (!service.serviceDestroying) {
        // If the service is being destroyed or the post is rejected, the attempt is closed at
        // once.
        if (!service.audioHandler.post {
            attemptGeneration = service.foregroundAdmissionGeneration.get()
            attempt.observe(service, attemptGeneration)
          }
        ) attempt.close()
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
