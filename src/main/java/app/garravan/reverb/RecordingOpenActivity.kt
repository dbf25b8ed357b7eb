/*
 * Opens a saved recording in another app through a RecordingOpenResultDelivery and returns to
 * MainActivity with error feedback when that fails. The delivery is given callbacks for launching,
 * returning, finishing and reporting. Lifecycle events then drain, pause or cancel it. Navigation
 * is gated by navigationAllowed, so results that arrive while the activity is paused or unfocused
 * wait for the next resume or focus gain.
 */
package app.garravan.reverb

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.lifecycleScope
import java.io.File
import kotlinx.coroutines.launch

/**
 * Opens a verified saved recording with another app and returns to [MainActivity] with feedback when that fails.
 */
class RecordingOpenActivity : ComponentActivity() {
    companion object {
        /**
         * Starts this activity on a chooser that views recording through its verified content URI
         * with a read grant. Throws when the recording can no longer be verified.
         */
        fun intentFor(context: Context, recording: RecordingEntity): Intent {
            val uri = if (recording.storageType == RecordingStorageType.FILE) {
                buildVerifiedFileProviderUri(context, File(recording.id), recording.fileIdentity)
            } else {
                buildVerifiedProviderUri(
                    context,
                    VerifiedProviderRequest(
                        recording.storageType, recording.id, recording.fileIdentity,
                        recording.mimeType.ifBlank { "audio/*" }, recording.displayName, recording.sizeBytes,
                    ),
                )
            }
            val view = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, recording.mimeType.ifBlank { "audio/*" })
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            return Intent(context, RecordingOpenActivity::class.java)
                .putExtra(Intent.EXTRA_INTENT, Intent.createChooser(view, recording.displayName))
        }
    }

    /**
     * The field is assigned in onCreate, so any use outside onCreate must first check
     * isInitialized.
     */
    lateinit var resultDelivery: RecordingOpenResultDelivery

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The launch intent is read here so that the coroutine opens the intent that was present
        // when the activity was created.
        val launchIntent = intent
        resultDelivery = RecordingOpenResultDelivery(
            ::navigationAllowed,
            { intent: Intent? ->
                if (intent != null) {
                    // A missing handler gets its own message. Any other runtime failure becomes an
                    // actionable message built from the thrown error.
                    try {
                        startActivity(intent)
                    } catch (_: ActivityNotFoundException) {
                        returnToReverbWithFailure(getString(R.string.recording_open_no_handler))
                    } catch (failure: RuntimeException) {
                        returnToReverbWithFailure(
                            actionableErrorMessage(this, getString(R.string.recording_open_failed), failure),
                        )
                    }
                } else {
                    // A null intent means there is nothing verified to open, so the plain
                    // unverified message is shown.
                    returnToReverbWithFailure(verificationFailureMessage(null))
                }
            },
            {
                try {
                    startActivity(
                        Intent(this, MainActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NO_ANIMATION,
                        ),
                    )
                } finally {
                    // Calling finish in finally closes this activity even when starting
                    // MainActivity throws.
                    finish()
                }
            },
            ::finish,
            { throwable: Throwable? ->
                returnToReverbWithFailure(verificationFailureMessage(throwable))
            },
            { throwable: Throwable? ->
                AppFeedbackCenter.post(verificationFailureMessage(throwable), FeedbackTone.ERROR)
            },
        )
        // Resuming drains pending results, pausing holds them, and destruction cancels the
        // delivery for good.
        lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_RESUME -> resultDelivery.drain()
                    Lifecycle.Event.ON_PAUSE -> resultDelivery.pause()
                    Lifecycle.Event.ON_DESTROY -> resultDelivery.cancel()
                    else -> Unit
                }
            },
        )
        // Opening runs in lifecycleScope, so it is cancelled together with the activity.
        lifecycleScope.launch {
            resultDelivery.open(launchIntent)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Window focus can arrive after ON_RESUME has already drained, and only then does
        // navigationAllowed become true, so draining is retried here.
        if (hasFocus && ::resultDelivery.isInitialized) {
            resultDelivery.drain()
        }
    }

    /**
     * All four conditions must hold. For example, a resumed activity whose window has not yet
     * gained focus returns false.
     */
    fun navigationAllowed(): Boolean =
        !isFinishing && !isDestroyed &&
            lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            window.decorView.hasWindowFocus()

    fun returnToReverbWithFailure(message: String) {
        AppFeedbackCenter.post(message, FeedbackTone.ERROR)
        // The feedback is always posted, but navigation happens only when allowed. Any failure to
        // start MainActivity is swallowed by runCatching.
        if (navigationAllowed()) {
            runCatching {
                startActivity(
                    Intent(this, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK,
                    ),
                )
            }
        }
    }

    /**
     * Without a throwable the plain unverified string is returned. With one, that string and the
     * error go to actionableErrorMessage.
     */
    fun verificationFailureMessage(throwable: Throwable?): String =
        if (throwable == null) getString(R.string.recording_open_unverified) else {
            actionableErrorMessage(this, getString(R.string.recording_open_unverified), throwable)
        }
}
