/*
 * Performs one of many app-level reads or side effects for a stored Context, selected by classId,
 * and returns the result as Any?. The cases cover the animator duration scale, posting, cancelling
 * and querying boot-resume notices, permission and capture-preference checks, touch slop and fling
 * velocity, onboarding configuration, incident replay ownership, a directory fsync, retention
 * settings resolution and string resources. Each call reads fresh state and keeps nothing between
 * calls. The result type depends on classId, so a caller has to know which case it selected, and
 * any unmatched selector falls through to the animator duration scale.
 */
package garravan.ui.reverb

import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.service.notification.StatusBarNotification
import android.system.Os
import android.system.OsConstants
import android.util.AtomicFile
import android.view.ViewConfiguration

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import app.garravan.reverb.ActiveRecordingSessionMarker
import app.garravan.reverb.BootResumeActivity
import app.garravan.reverb.BootResumeFailure
import app.garravan.reverb.BootResumeNotices
import app.garravan.reverb.BootResumeNotification
import app.garravan.reverb.ExportFormat
import app.garravan.reverb.OnboardingAudioSelection
import app.garravan.reverb.OnboardingConfiguration
import app.garravan.reverb.PcmNormalizer
import app.garravan.reverb.PcmSampleFormat
import app.garravan.reverb.PendingAppProcessExit
import app.garravan.reverb.PendingRecordingSession
import app.garravan.reverb.R
import app.garravan.reverb.RecorderPreferences
import app.garravan.reverb.RecordingIncidentReplayOwners
import app.garravan.reverb.RecordingIncidentStore
import app.garravan.reverb.unlockedInteractive
import app.garravan.reverb.overlayAvailable
import app.garravan.reverb.RetentionRecoveryReadState
import app.garravan.reverb.RetentionSettingsBaseline
import app.garravan.reverb.ReverbNotificationChannel
import app.garravan.reverb.ReverbNotificationChannels
import app.garravan.reverb.SilenceCalibrationInput
import app.garravan.reverb.SilenceGatePreferences

import java.io.File

import garravan.ui.graphics.Matrix

class AboutRepositoryRowExternalSyntheticLambda1(
    val context: Context,
    val classId: Byte,
) : () -> Any? {
    /**
     * classId is widened to Int, so a negative byte matches no case and takes the else branch.
     */
    override fun invoke(): Any? =
        when (classId.toInt()) {
            0 -> Matrix.readCachedAnimatorDurationScale(context)
            1 -> {
                // With no NotificationManager nothing is cancelled, and the case still returns
                // Unit.
                context.getSystemService(NotificationManager::class.java)?.let { manager ->
                    // Both notices are cancelled; a second failure is attached to the first one.
                    val first = runCatching { manager.cancel(47) }
                    val second = runCatching { manager.cancel(48) }
                    first.exceptionOrNull()?.let { failure ->
                        second.exceptionOrNull()?.let { suppressed ->
                            if (suppressed !== failure) {
                                failure.addSuppressed(suppressed)
                            }
                        }
                        throw failure
                    }
                    // Reached only when the first cancel succeeded, so a failure from the second
                    // alone is rethrown here.
                    second.getOrThrow()
                }
                Unit
            }
            2 -> context.unlockedInteractive()
            3 -> RecorderPreferences.readDurableCaptureIntentPreferences(
            RecorderPreferences.getRecorderPreferences(context),
        ).enabled
            // The microphone permission is checked first, so with both permissions missing the
            // result is MICROPHONE_PERMISSION; null means neither check failed.
            4 -> when {
            ContextCompat.checkSelfPermission(context, android.Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED -> BootResumeFailure.MICROPHONE_PERMISSION
            !overlayAvailable(context) -> BootResumeFailure.OVERLAY_PERMISSION
            else -> null
        }
            5 -> RecorderPreferences.readDurableCaptureIntentPreferences(RecorderPreferences.getRecorderPreferences(context)).enabled
            6 -> BootResumeNotification.deliveryAvailable(context)
            // The reminder channel is ensured before delivery is checked and before posting, so it
            // exists whenever notify runs.
            7 -> context.getSystemService(NotificationManager::class.java)?.let { manager ->
                ReverbNotificationChannels.ensure(
                    context,
                    ReverbNotificationChannel.RESTART_REMINDERS,
                )
                // The result is true only when the notice was posted under id 45, and false when
                // delivery is unavailable or there is no NotificationManager.
                if (BootResumeNotification.deliveryAvailable(context)) {
                    manager.notify(
                        45,
                        BootResumeNotification.bootNotice(
                        context = context,
                            channelId = BootResumeNotification.CHANNEL_ID,
                            titleRes = R.string.boot_resume_title,
                            content = context.getString(R.string.boot_resume_detail),
                        ).apply {
                            setCategory(NotificationCompat.CATEGORY_REMINDER)
                            // Reminder category and auto-cancel make the notice disappear once the
                            // user taps it.
                            setAutoCancel(true)
                        }.build(),
                    )
                    true
                } else {
                    false
                }
            } ?: false
            8 -> {
                // Removes id 45, the notice that case 7 posts; a missing NotificationManager is
                // skipped silently.
                context.getSystemService(NotificationManager::class.java)?.cancel(45)
                Unit
            }
            // Unlike the other notification cases, checkNotNull throws IllegalStateException when
            // the service is missing.
            9 -> checkNotNull(context.getSystemService(NotificationManager::class.java)).let { manager ->
            val activeIds = manager.activeNotifications
                .filter { it.tag == null }
                .map(StatusBarNotification::getId)
                .toSet()
            // The reminder tracks the id posted in case 7, and the automatic notice is true if
            // either id cancelled in case 1 is still showing.
            BootResumeNotices(
                45 in activeIds,
                47 in activeIds ||
                    48 in activeIds,
            )
        }
            10 -> BootResumeNotification.automaticDeliveryAvailable(context)
            // Touch slop and fling velocity come scaled for the display and are returned as Float.
            11 -> ViewConfiguration.get(context).scaledTouchSlop.toFloat()
            12 -> ViewConfiguration.get(context).scaledTouchSlop.toFloat()
            13 -> ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat()
            // Builds onboarding state from the persisted silence gate and the configured recorder
            // settings; the gate's enabled flag and its config come from the same persisted
            // record.
            14 -> SilenceGatePreferences.readForOnboarding(context).let { persistedSilenceGate ->
                val preferences = RecorderPreferences.getRecorderPreferences(context)
                // Positional: sampleRate, source, channelMode, route, sampleFormat.
                val silenceCalibrationInput = SilenceCalibrationInput(
                    RecorderPreferences.getConfiguredSampleRate(context),
                    RecorderPreferences.getConfiguredAudioSourceMode(context),
                    RecorderPreferences.getConfiguredChannelMode(context),
                    RecorderPreferences.getConfiguredInputRouteMode(context),
                    RecorderPreferences.getConfiguredPcmSampleFormat(context),
                )
                val audio = OnboardingAudioSelection(
                    outputCompressionEnabled =
                        RecorderPreferences.getConfiguredOutputFormat(context) ==
                            ExportFormat.FLAC,
                    skipSilenceEnabled = persistedSilenceGate.config.enabled,
                    flacCompression = RecorderPreferences.getConfiguredFlacCompression(context),
                    silenceConfig = persistedSilenceGate.config,
                    // A value stored under another type is treated as absent.
                    silenceHistogram = try {
                        preferences.getString("SILENCE_CALIBRATION_HISTOGRAM", null)
                    } catch (ignored: ClassCastException) {
                        null
                    },
                )
                // pcm16 is true only for the PCM_16 sample format; any other format gives false.
                val pcm16 = silenceCalibrationInput.sampleFormat == PcmSampleFormat.PCM_16
                OnboardingConfiguration(
                    RecorderPreferences.getConfiguredBufferAvailability(context),
                    audio,
                    pcm16,
                    persistedSilenceGate.valid,
                    silenceCalibrationInput,
                )
            }
            15 -> {
                // Only an armed session is kept, and it is appended after the markers of the
                // pending sessions.
                val session = RecordingIncidentStore.readSession(RecordingIncidentStore.sessionFile(context))
                    ?.takeIf(ActiveRecordingSessionMarker::armed)
                val pending = RecordingIncidentStore.readPendingSessions(RecordingIncidentStore.pendingSessionFile(context))
                val persistedProcess = RecordingIncidentStore.readProcessState(
                    AtomicFile(File(context.noBackupFilesDir, "app-process.bin")),
                    loadCurrentMarker = true,
                )
                val persistedSessions = pending.map(PendingRecordingSession::marker) + listOfNotNull(session)
                // Each marker becomes an incident stopped at its own armedAtMillis with a fixed
                // reason; two pending sessions plus one armed session give three incidents.
                val resolvedIncidents = persistedSessions.map { marker ->
                    RecordingIncidentStore.incidentWithoutExitEvidence(
                        matchingMarker = marker,
                        occurredAtMillis = marker.armedAtMillis,
                        description = "Recording process ended while capture was running",
                    )
                }
                // Pending incidents join capture-interruption retries, service-stop retries and
                // in-memory observation admissions, all taken under the same no-backup root.
                val pendingIncidents =
                    (
                        RecordingIncidentStore.pendingCaptureInterruptionRetries
                            .incidents(context.noBackupFilesDir.absoluteFile) +
                            RecordingIncidentStore.pendingServiceStopIncidentRetries
                                .incidents(context.noBackupFilesDir.absoluteFile) +
                            context.noBackupFilesDir.absoluteFile.absoluteFile.let { root ->
                                // Only admissions observed under this storage root belong to this replay.
                                synchronized(RecordingIncidentStore.observationAdmission.lock) {
                                    RecordingIncidentStore.observationAdmission.pending.mapNotNull { admission ->
                                        admission.incident.takeIf { admission.root == root }
                                    }
                                }
                            }
                        )
                // Positional: captureSessions, exactIncidents, appProcessPid, appProcessStartedAtMillis,
                // pendingAppProcesses.
                RecordingIncidentReplayOwners(
                    ArrayList(resolvedIncidents),
                    ArrayList(pendingIncidents),
                    persistedProcess?.current?.pid ?: 0,
                    persistedProcess?.current?.processStartedAtMillis ?: -1L,
                    ArrayList((persistedProcess?.pending ?: emptyList()).map(PendingAppProcessExit::marker)),
                )
            }
            16 -> {
                // Flushes the no-backup directory entry itself so renamed files inside it survive a crash.
                val descriptor = runCatching {
                    // If the directory cannot be opened, the case returns false without trying
                    // fsync.
                    Os.open(context.noBackupFilesDir.absolutePath, OsConstants.O_RDONLY, 0)
                }.getOrNull()
                if (descriptor != null) {
                    // An fsync failure is recorded, not thrown, so close still runs; a close
                    // failure becomes the primary failure only when fsync succeeded, and otherwise
                    // it is suppressed.
                    var failure: Throwable? = null
                    try {
                        Os.fsync(descriptor)
                    } catch (e: Throwable) {
                        failure = e
                    }
                    try {
                        Os.close(descriptor)
                    } catch (e: Throwable) {
                        if (failure == null) {
                            failure = e
                        } else if (e !== failure) {
                            failure.addSuppressed(e)
                        }
                    }
                    // Failures are never thrown out of this case; the result is true only when
                    // both fsync and close succeeded.
                    failure == null
                } else {
                    false
                }
            }
            17 -> {
                // Resolves the effective retention configuration from preferences and from on-disk
                // recovery.
                val preferenceValues = PcmNormalizer
                    .readRetentionPreferenceValues(
                        RecorderPreferences.getRecorderPreferences(context),
                    )
                val recovery = PcmNormalizer
                    .readRetentionRecovery(context, null)
                val recovered = recovery.configuration
                val fromPreferences = PcmNormalizer.retentionConfigurationFromPreferences(preferenceValues, null, false)
                val conflicting = fromPreferences != null && recovered != null && fromPreferences != recovered
                // On a conflict the recovered configuration wins once buffer history already exists on disk.
                val preferRecovered = conflicting && PcmNormalizer.hasPersistedBufferHistoryArtifacts(context)
                // If preferences give A and recovery gives a different B, the result is B when
                // buffer history exists and A otherwise; with no preference value the recovered
                // one is used. When both are null, preferences are read again with the recovered
                // value and the MISSING flag, then the recovered value, then the default.
                val effective = when {
                    conflicting -> if (preferRecovered) recovered else fromPreferences
                    fromPreferences != null -> fromPreferences
                    else -> recovered
                } ?: PcmNormalizer.retentionConfigurationFromPreferences(
                    preferenceValues,
                    recovered,
                    recovery.state == RetentionRecoveryReadState.MISSING,
                ) ?: recovered ?: PcmNormalizer.defaultRetentionConfiguration()
                // A baseline exists only when preferences and recovery agree and every retention
                // field is present in preferences; otherwise it is null.
                val baseline =
                    if (
                        fromPreferences != null &&
                            fromPreferences == recovered &&
                            PcmNormalizer.hasAllRetentionFields(preferenceValues)
                    ) fromPreferences
                    else null
                RetentionSettingsBaseline(effective, baseline)
            }
            // These strings are resolved from the context's resources for its current
            // configuration each time.
            18 -> context.getString(R.string.save_failed)
            19 -> context.getString(R.string.recordings_refresh_failed)
            20 -> context.getString(R.string.library_retry)
            21 -> context.getString(R.string.retention_mode_title)
            22 -> context.getString(R.string.silence_fit_reset)
            // These selectors return the same cached animator duration scale as case 0.
            23 -> Matrix.readCachedAnimatorDurationScale(context)
            24 -> Matrix.readCachedAnimatorDurationScale(context)
            25 -> Matrix.readCachedAnimatorDurationScale(context)
            26 -> Matrix.readCachedAnimatorDurationScale(context)
            27 -> Matrix.readCachedAnimatorDurationScale(context)
            28 -> Matrix.readCachedAnimatorDurationScale(context)
            else -> Matrix.readCachedAnimatorDurationScale(context)
        }
}
