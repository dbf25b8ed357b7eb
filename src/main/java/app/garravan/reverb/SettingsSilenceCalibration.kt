/*
 * Runs one silence-calibration pass at a time for the settings screen and exposes its running,
 * holding, elapsed, progress, result and error values as Compose state. begin starts
 * calibrateSilence in the given scope and tags the run with a new generation. Every callback and
 * the completion path check that generation, input readiness and the owner before they write
 * state. cancel raises the generation, so an old run ends without touching state. completeTap and
 * finishHeld move a held request's control, under its lock, to timed or released mode and then
 * wake the sampler.
 */
package app.garravan.reverb

import android.content.Context
import android.view.View
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Each calibration run is tagged with a generation. Callbacks re-check it together
// with the lifecycle and the owner, so an outdated coroutine cannot update the UI state.
class SettingsSilenceCalibration(
  private val context: Context,
  private val scope: CoroutineScope,
  private val view: View,
  private val lifecycle: LifecycleRegistry,
  private val readOwner: (SilenceGateConfig, SilenceCalibrationInput) -> Pair<*, *>?,
  private val onCalibrated: (SilenceGateConfig, SilenceCalibrationHistogram) -> Unit,
  private val onChanged: () -> Unit,
) {
  var running by mutableStateOf(false)
    private set
  var holding by mutableStateOf(false)
    private set
  var elapsedMillis by mutableLongStateOf(0L)
    private set
  var progress by mutableStateOf<Float?>(null)
    private set
  var measured by mutableStateOf<SilenceCalibrationResult?>(null)
    private set
  var error by mutableStateOf<String?>(null)
    private set

  private var generation = 0L
  private var activeRequest: SilenceSampleRequest? = null
  private var job: Job? = null
  @JvmField var disposed = false

  /**
   * Input counts only while the scope is active, the lifecycle is at least RESUMED and the view is
   * attached and has window focus.
   */
  private fun acceptsInput(): Boolean =
    !disposed &&
      scope.isActive &&
      lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
      view.isAttachedToWindow &&
      view.hasWindowFocus()

  fun begin(
    config: SilenceGateConfig,
    input: SilenceCalibrationInput,
    held: Boolean,
  ) {
    // A second begin while a run is active is ignored, as is a call with the gate disabled or with
    // readOwner returning null.
    if (!acceptsInput() || !config.enabled || running) return
    val owner = readOwner(config, input) ?: return
    // If generation is 3, this run becomes 4; a later cancel raises it to 5, so run 4's checks
    // fail from then on.
    val nextGeneration = generation + 1
    generation = nextGeneration

    // The run is still wanted only if no newer run started and the owner is unchanged.
    fun isCurrent(): Boolean =
      nextGeneration == generation &&
        acceptsInput() &&
        readOwner(config, input) == owner

    running = true
    holding = held
    elapsedMillis = 0
    progress = null
    error = null
    measured = null
    val sampleJob =
      scope.launch(start = CoroutineStart.UNDISPATCHED) {
        try {
          // The callbacks throw CancellationException once the run is stale, so it stops like a
          // cancellation and no error is shown.
          val calibration =
            calibrateSilence(
              startOwner = {
                if (!isCurrent()) throw CancellationException()
                val request = SilenceSampleRequest(held)
                activeRequest = request
                SilenceSampleOwner(context, input, request)
              },
              onState = { state ->
                if (!isCurrent()) throw CancellationException()
                elapsedMillis = state.elapsedMillis
                progress = if (holding) null else state.progress
                onChanged()
              },
            )
          if (isCurrent()) {
            // The curve stops at Nyquist and never goes past 20 kHz: 44100 Hz gives 20000, and
            // 16000 Hz gives 8000.
            val maximumFrequencyHz =
              minOf(20_000, calibration.sampleRate / 2)
            val curve =
              sampledSilenceCurve(
                clearanceDb = config.clearanceDb,
                maximumFrequencyHz = maximumFrequencyHz,
                levels = calibration.peaks,
              )
            val calibratedConfig =
              config.copy(points = curve)
            // Both the UI result and the histogram come from the same peaks; the histogram gets a
            // list copy.
            measured = SilenceCalibrationResult(curve, calibration.sampleRate, calibration.peaks)
            onCalibrated(
              calibratedConfig,
              SilenceCalibrationHistogram(
                input = input,
                measuredSampleRate = calibration.sampleRate,
                peaks = calibration.peaks.toList(),
              ),
            )
          }
        } catch (cancelled: CancellationException) {
          // Cancellation is rethrown so it spreads to the scope and skips the error mapping below.
          throw cancelled
        } catch (failure: Exception) {
          // Known failure types map to string resources; an unavailable source shows its own
          // message when it has one.
          if (isCurrent()) {
            error =
              when (failure) {
                is SilenceCalibrationTooLoud -> context.getString(R.string.silence_calibration_too_loud)
                is SilenceCalibrationTooShort -> context.getString(R.string.silence_calibration_too_short)
                is SilenceCalibrationTimedOut -> context.getString(R.string.silence_calibration_timeout)
                is SilenceCalibrationUnavailable -> failure.message ?: context.getString(R.string.silence_sample_failed)
                else -> actionableErrorMessage(
                  context = context,
                  baseMessage = context.getString(R.string.silence_sample_failed),
                  failure = failure,
                )
              }
          }
        } finally {
          // State is reset here only while this run is still the newest; cancel has already reset
          // it otherwise. elapsedMillis, measured and error are kept for display.
          if (nextGeneration == generation) {
            job = null
            activeRequest = null
            running = false
            holding = false
            progress = null
            onChanged()
          }
        }
      }
    // The job is kept only if the run is still going after its undispatched start.
    if (nextGeneration == generation && running) job = sampleJob
    onChanged()
  }

  fun cancel(clearResult: Boolean) {
    // Raising the generation makes the in-flight callbacks throw and makes that run's finally skip
    // its reset.
    generation++
    activeRequest?.cancel()
    job?.cancel()
    job = null
    activeRequest = null
    running = false
    holding = false
    elapsedMillis = 0
    progress = null
    if (clearResult) {
      measured = null
      error = null
    }
    onChanged()
  }

  fun completeTap() {
    // A short tap ends hold mode, so the sample runs to a deadline instead of waiting for a
    // release.
    if (!holding || !running || !acceptsInput()) return
    holding = false
    val request = activeRequest
    var handshakeAccepted = false
    // Switch a held request to timed mode; the deadline is shorter while no audio
    // has been admitted yet.
    if (request != null) {
      synchronized(request.controlLock) {
        if (!request.running()) return@synchronized
        // compareAndSet is retried while the control is still Held; any other value leaves it
        // unchanged.
        while (true) {
          val current = request.control.get()
          if (current != SilenceSampleRequest.Control.Held) break
          if (
            request.control.compareAndSet(
              SilenceSampleRequest.Control.Held,
              SilenceSampleRequest.Control.Timed,
            )
          ) {
            // The deadline counts from the request start: 3000 ms gives startedAtNanos plus
            // 3,000,000,000 ns.
            val maximumWallMillis =
              if (request.audioAdmitted) 10_000L
              else 3_000L
            request.mutableDeadline.value =
              request.startedAtNanos + maximumWallMillis * 1_000_000L
            handshakeAccepted = true
            break
          }
        }
      }
      // The wakeup runs outside the lock, and only after the switch succeeded.
      if (handshakeAccepted) request.controlWakeup?.invoke()
    }
    // onState hid progress while holding, so the request's latest progress is read here again.
    progress = activeRequest?.state?.value?.progress
    onChanged()
  }

  fun finishHeld() {
    if (!holding || !running || !acceptsInput()) return
    holding = false
    val request = activeRequest
    var handshakeAccepted = false
    if (request != null) {
      // The release time is taken before the lock, so waiting for the lock does not add to the
      // sample.
      val releasedAtNanos = System.nanoTime()
      synchronized(request.controlLock) {
        if (!request.running()) return@synchronized
        while (true) {
          val current = request.control.get()
          if (current != SilenceSampleRequest.Control.Held) break
          if (
            request.control.compareAndSet(
              SilenceSampleRequest.Control.Held,
              SilenceSampleRequest.Control.Released(releasedAtNanos),
            )
          ) {
            // Releasing before any audio was admitted reports the sample as too short.
            if (!request.audioAdmitted) request.publishTooShort()
            handshakeAccepted = true
            break
          }
        }
      }
      if (handshakeAccepted) request.controlWakeup?.invoke()
    }
    onChanged()
  }
}
