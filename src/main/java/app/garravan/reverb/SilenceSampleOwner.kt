/*
 * Owns one bindService call to ReverbService for a silence sample, keeping its state in untyped
 * fields that start, release and bind cast as needed. start binds once and sets bound only when
 * the system accepts the binding. release runs only once and unbinds only a bound owner. bind
 * instead stores PlaybackPositionAnchor values in the same fields, grouped under a display-clock
 * owner.
 */
package app.garravan.reverb

import android.content.Context
import android.content.Intent
import garravan.ui.common.PlaybackPositionAnchor
import garravan.ui.common.PlaybackPositionDisplayClock

class SilenceSampleOwner {
    @JvmField var connection: Any? = null
    @JvmField var context: Any? = null
    @JvmField var expectedInput: Any? = null
    @JvmField var released = false
    @JvmField var request: Any? = null
    @JvmField var bound: Boolean

    constructor() {
        bound = true
    }

    constructor(unused: Int) {
        bound = false
    }

    /** A silence sample of expectedInput, delivered to request once start binds ReverbService. */
    internal constructor(context: Context, expectedInput: SilenceCalibrationInput, request: SilenceSampleRequest) {
        bound = false
        this.context = context
        this.expectedInput = expectedInput
        this.request = request
        connection = SilenceSampleConnection(this, context)
    }

    fun bind(
        revision: String,
        trimMode: Boolean,
        anchor: PlaybackPositionAnchor?,
    ) {
        if (anchor == null) {
            context = null
            connection = null
            released = false
            return
        }
        val transportIdentity = anchor.transportIdentity
        val owner = expectedInput as PlaybackPositionDisplayClock.Owner?
        val ownerChanged = owner == null ||
            owner.revision != revision ||
            owner.trimMode != trimMode ||
            owner.identity != transportIdentity
        // A new revision, trim mode or transport identity replaces the owner and drops the stored
        // anchor, so the age check below is skipped.
        if (ownerChanged) {
            expectedInput = PlaybackPositionDisplayClock.Owner(revision, trimMode, transportIdentity)
            request = null
        }
        // Anchors older than the latest accepted one are ignored.
        val current = request as PlaybackPositionAnchor?
        if (
            current != null &&
            (anchor.epoch < current.epoch ||
                anchor.epoch == current.epoch &&
                anchor.sampledAtElapsedRealtimeMillis < current.sampledAtElapsedRealtimeMillis)
        ) return
        // released becomes true when the owner changed or the anchor differs from the previous
        // one. For example, with a stored anchor at epoch 4, a new anchor at epoch 3 has already
        // returned above.
        if (ownerChanged || (context as PlaybackPositionAnchor?) != anchor) released = true
        request = anchor
        context = anchor
    }

    fun start() {
        // Requires a fresh owner, so a second start or a start after release fails this check.
        check(!bound && !released)
        val sample = request as SilenceSampleRequest
        val context = context as Context
        val started = try {
            context.bindService(
                Intent(context, ReverbService::class.java),
                connection as SilenceSampleConnection,
                Context.BIND_AUTO_CREATE,
            )
        } catch (e: RuntimeException) {
            // A RuntimeException from bindService fails the sample with that exception as its
            // cause and leaves bound false.
            sample.fail(
                context.getString(R.string.silence_sample_failed),
                e,
            )
            return
        }
        // bound records only accepted bindings, so release never unbinds a refused one.
        bound = started
        if (!started) {
            sample.fail(
                context.getString(R.string.failure_sampling_connection),
                null,
            )
        }
    }

    fun release() {
        if (released) return
        // This is set before the bound check, so an owner that never bound also cannot be started
        // afterwards.
        released = true
        if (!bound) return
        bound = false
        val context = context as Context
        try {
            context.unbindService(connection as SilenceSampleConnection)
        } catch (e: RuntimeException) {
            AppFeedbackCenter.post(
                actionableErrorMessage(
                    context,
                    context.getString(R.string.silence_sample_failed),
                    e,
                ),
                FeedbackTone.ERROR,
            )
        }
    }
}
