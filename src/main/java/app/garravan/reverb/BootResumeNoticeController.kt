/*
 * Decides which of two boot notices is shown: an ordinary reminder or a status notice for an
 * automatic resume attempt. startResume creates an AutomaticResume, makes it the one in
 * activeResume and passes the resume callback an admit check and event callbacks, which lead to
 * publishAutomatic, publishTerminal or cancelAutomaticResume. Publishing first runs discovery to
 * learn what is already posted, then replaces the reminder with the automatic notice or falls back
 * to the reminder. Dismissal flags are atomics, and every change to posted state ends in
 * refreshProof so awaitingCaptureProof matches what is posted.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal class BootResumeNoticeController(
    internal val enqueue: (() -> Unit) -> Unit,
    private val readEnabled: () -> Boolean,
    private val deliveryAvailable: () -> Boolean,
    private val post: () -> Boolean,
    private val cancel: () -> Unit,
    internal val report: (Exception) -> Unit,
    private val discover: () -> BootResumeNotices,
    private val automaticDeliveryAvailable: () -> Boolean,
    private val postAutomatic: (BootAutomaticNotice) -> Boolean,
    private val cancelAutomatic: () -> Unit,
    private val resume: (
        admit: () -> Boolean,
        events: BootResumeEvents,
    ) -> Closeable?,
) {
    /**
     * Once set, this is never cleared here, so current() turns false for every attempt at the same
     * moment.
     */
    internal val dismissed = AtomicBoolean(false)
    internal val automaticStatusDismissed = AtomicBoolean(false)
    internal val discoveryQueued = AtomicBoolean(false)

    private var reminderPosted = false
    private var reminderOffered = false
    private var discoveryCompleted = false
    /**
     * Null means unknown; discovery only fills it while it is still null, so a value set by
     * publishing wins.
     */
    private var automaticPosted: Boolean? = null
    /**
     * The attempt whose automatic notice is showing; CancelAutomaticAttempt compares against it so
     * that a late cancel of an old attempt leaves a newer attempt's notice alone.
     */
    private var automaticNoticeOwner: AutomaticResume? = null
    private var automaticFailureClearedIntent = false

    internal class AutomaticResume {
        @Volatile
        var captureBindingAccepted = false

        // The failure that ends this attempt; set at most once.
        val terminal = AtomicReference<BootAutomaticNotice.Failed?>()

        @Volatile
        var work: Closeable? = null
    }

    /**
     * Only the caller whose compareAndSet with the attempt succeeds ends that attempt, so repeated
     * cancels or a cancel that races a terminal failure act only once.
     */
    internal val activeResume = AtomicReference<AutomaticResume?>()
    @Volatile
    internal var awaitingCaptureProof = false
    private var resumeStarted = false

    /**
     * The flag takes effect at once; the notices are cancelled later in the enqueued block, and
     * its errors are reported rather than thrown.
     */
    fun dismiss() {
        dismissed.set(true)
        enqueue {
            try {
                cancelNotices()
            } catch (exception: Exception) {
                report(exception)
            }
        }
    }

    /**
     * Only the automatic notice is retired, and refreshProof still runs if retiring throws.
     */
    fun dismissAutomaticStatus() {
        automaticStatusDismissed.set(true)
        enqueue {
            try {
                retireAutomaticNotice()
            } catch (exception: Exception) {
                report(exception)
            }
            refreshProof()
        }
    }

    // A retry is allowed only while the attempt is current and has no terminal failure yet.
    private fun retryAllowed(attempt: AutomaticResume): Boolean =
        current(attempt) && attempt.terminal.get() == null

    /**
     * While a notice is awaiting capture proof, discovery is skipped and discoveryCompleted stays
     * false, so publishAutomatic stops at its own check. The first failure is retried once; after
     * the second, the exception is reported and discoveryCompleted stays false, so a later call
     * tries again.
     */
    internal fun discoverOnWorker() {
        if (
            discoveryCompleted ||
            dismissed.get() ||
            awaitingCaptureProof
        ) return

        repeat(2) { attempt ->
            try {
                val startupNotices = discover()
                reminderPosted = startupNotices.reminder
                // Sticky: once the reminder has been offered or seen, a later discovery without it
                // does not clear this.
                reminderOffered = reminderOffered || startupNotices.reminder
                // A value already set by an automatic publication takes precedence over discovery.
                if (automaticPosted == null) {
                    automaticPosted = startupNotices.automatic
                }
                refreshProof()
                discoveryCompleted = true
                return
            } catch (exception: Exception) {
                if (attempt == 1) {
                    discoveryQueued.set(false)
                    report(exception)
                    return
                }
            }
        }
    }

    /**
     * Each call replaces activeResume, so callbacks from any earlier attempt fail current() and do
     * nothing.
     */
    fun startResume() {
        resumeStarted = true
        val attempt = AutomaticResume()
        activeResume.set(attempt)
        try {
            val handle = resume(
                { retryAllowed(attempt) },
                BootResumeEvents(
                    { intentMillis ->
                        publishAutomatic(attempt, BootAutomaticNotice.Trying(intentMillis))
                    },
                    { reason ->
                        if (retryAllowed(attempt)) {
                            // A null reason ends the attempt with no failure notice.
                            if (reason == null) {
                                cancelAutomaticResume(attempt)
                            } else {
                                // UNEXPECTED is always shown; any other reason only when
                                // readEnabled returns true.
                                val showsFailure = try {
                                    reason == BootResumeFailure.UNEXPECTED ||
                                        readEnabled()
                                } catch (exception: Exception) {
                                    // A failing preference read must not prevent cleanup.
                                    report(exception)
                                    cancelAutomaticResume(attempt)
                                    return@BootResumeEvents
                                }
                                // The attempt can stop being current while readEnabled runs, for
                                // example through a dismissal on another thread.
                                if (!retryAllowed(attempt)) return@BootResumeEvents
                                if (showsFailure) {
                                    val failure = BootAutomaticNotice.Failed(reason, null, null, false)
                                    // Only the first failure becomes terminal; later ones lose
                                    // this compareAndSet and are dropped.
                                    if (attempt.terminal.compareAndSet(null, failure)) {
                                        publishTerminal(attempt, failure)
                                    }
                                } else {
                                    cancelAutomaticResume(attempt)
                                }
                            }
                        }
                    },
                    { cancelAutomaticResume(attempt) },
                    {
                        if (retryAllowed(attempt)) attempt.captureBindingAccepted = true
                    },
                ),
            )
            attempt.work = handle
            // If resume returned no handle, or the attempt was cancelled or replaced while resume
            // ran, the attempt is cleared only if it is still the active one, and the handle is
            // closed.
            if (handle == null || !current(attempt)) {
                activeResume.compareAndSet(attempt, null)
                handle?.close()
            }
        } catch (exception: Exception) {
            // attempt.work is still null here when resume itself threw, so closing does nothing.
            cancelAutomaticResume(attempt)
            report(exception)
        }
    }

    internal fun current(attempt: AutomaticResume): Boolean =
        !dismissed.get() && !automaticStatusDismissed.get() && activeResume.get() === attempt

    /**
     * With replaceFailure false, the reminder is offered once; true lets a failed or withdrawn
     * automatic notice make way for a new offer. Example: discovery reports no reminder and
     * automaticPosted false, delivery is available, so post() runs.
     */
    private fun offerReminder(replaceFailure: Boolean) {
        if (!discoveryCompleted || dismissed.get() || reminderPosted || automaticPosted == true ||
            (!replaceFailure && reminderOffered)
        ) return
        // reminderOffered is not set when delivery is unavailable, so that case does not use up
        // the single offer.
        if (!deliveryAvailable()) return
        reminderOffered = true
        // Dismissal is rechecked right before posting.
        if (!dismissed.get()) {
            reminderPosted = post()
        }
        refreshProof()
    }

    /**
     * After a terminal failure, no other notice can publish, but the failure itself still can,
     * matched by identity.
     */
    private fun mayPublish(attempt: AutomaticResume, notice: BootAutomaticNotice): Boolean =
        current(attempt) && attempt.terminal.get().let { it == null || it === notice }

    /**
     * Clearing the owner while the failure notice stays posted means a queued
     * CancelAutomaticAttempt for this attempt will not retire it.
     */
    internal fun publishTerminal(
        attempt: AutomaticResume,
        failure: BootAutomaticNotice.Failed,
    ) {
        // A failure that cleared the intent withdraws the ordinary reminder first.
        if (failure.intentCleared && mayPublish(attempt, failure)) {
            try {
                cancel()
                reminderPosted = false
                refreshProof()
            } catch (exception: Exception) {
                report(exception)
            }
        }
        publishAutomatic(attempt, failure)
        if (activeResume.compareAndSet(attempt, null)) {
            automaticNoticeOwner = null
            closeResumeWork(attempt)
        }
    }

    internal fun closeResumeWork(attempt: AutomaticResume) {
        try {
            attempt.work?.close()
        } catch (exception: Exception) {
            report(exception)
        }
    }

    /**
     * Retirement is queued rather than done inline, and is skipped after dismissal because dismiss
     * already queues full cancellation.
     */
    private fun cancelAutomaticResume(attempt: AutomaticResume) {
        if (activeResume.compareAndSet(attempt, null)) {
            closeResumeWork(attempt)
            if (!dismissed.get()) {
                enqueue(CancelAutomaticAttempt(this, attempt))
            }
        }
    }

    fun cancelAutomaticResume() {
        // Targets whichever attempt is active when called.
        activeResume.get()?.apply(::cancelAutomaticResume)
    }

    /**
     * Nested finally blocks reset state and refresh proof even when cancel or cancelAutomatic
     * throws; the exception still reaches the caller.
     */
    fun cancelNotices() {
        try {
            cancel()
        } finally {
            reminderPosted = false
            try {
                retireAutomaticNotice()
            } finally {
                refreshProof()
            }
        }
    }

    // Retires the automatic notice only while this attempt still owns it.
    private class CancelAutomaticAttempt(
        private val controller: BootResumeNoticeController,
        private val attempt: AutomaticResume,
    ) : () -> Unit {
        /**
         * Runs later through enqueue; by then a newer attempt may own the notice, and then nothing
         * happens.
         */
        override fun invoke() {
            if (controller.automaticNoticeOwner === attempt) {
                try {
                    controller.retireAutomaticNotice()
                } catch (exception: Exception) {
                    controller.report(exception)
                }
                controller.refreshProof()
            }
        }
    }

    private fun publishAutomatic(
        attempt: AutomaticResume,
        notice: BootAutomaticNotice,
    ) {
        // mayPublish is checked again after discovery and after the cancel calls, because the
        // attempt can stop being current while they run.
        if (!mayPublish(attempt, notice)) return
        // Posted state is only known once discovery has completed.
        discoverOnWorker()
        if (
            !discoveryCompleted ||
            !mayPublish(attempt, notice)
        ) return
        try {
            if (automaticDeliveryAvailable()) {
                if (automaticPosted == true) {
                    retireAutomaticNotice()
                }
                // The ordinary startup reminder gives way to the automatic notice.
                if (reminderPosted) {
                    cancel()
                    reminderPosted = false
                }
                if (!mayPublish(attempt, notice)) return
                // State is claimed before postAutomatic; if it returns false, the code below
                // retires it again.
                automaticPosted = true
                automaticNoticeOwner = attempt
                if (postAutomatic(notice)) {
                    automaticFailureClearedIntent =
                        notice is BootAutomaticNotice.Failed && notice.intentCleared
                    return
                }
            }
            // Reached when automatic delivery is unavailable or postAutomatic returned false.
            if (automaticPosted == true) {
                retireAutomaticNotice()
            }
            // A failure that cleared the intent is not replaced by the ordinary reminder.
            val retractableFailure = notice is BootAutomaticNotice.Failed && notice.intentCleared
            if (!retractableFailure && mayPublish(attempt, notice)) {
                offerReminder(replaceFailure = true)
            }
        } catch (exception: Exception) {
            // The same fallback as above; a failure during cleanup is attached to the original
            // exception.
            try {
                retireAutomaticNotice()
                val retractableFailure =
                    notice is BootAutomaticNotice.Failed && notice.intentCleared
                if (!retractableFailure && mayPublish(attempt, notice)) {
                    offerReminder(replaceFailure = true)
                }
            } catch (cleanupException: Exception) {
                // addSuppressed throws IllegalArgumentException when given the same exception,
                // hence this check.
                if (cleanupException !== exception) {
                    exception.addSuppressed(cleanupException)
                }
            }
            report(exception)
        } finally {
            refreshProof()
        }
    }

    private fun refreshProof() {
        // Capture proof is awaited while either notice is posted.
        awaitingCaptureProof = reminderPosted || automaticPosted == true
    }

    /**
     * The fields are reset only after cancelAutomatic returns; callers refresh proof afterwards.
     */
    private fun retireAutomaticNotice() {
        cancelAutomatic()
        automaticNoticeOwner = null
        automaticPosted = false
        automaticFailureClearedIntent = false
    }

}
