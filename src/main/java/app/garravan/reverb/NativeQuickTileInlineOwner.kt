/*
 * Runs an inline editor that adds a quick-settings save tile. It reloads tile capacity data
 * whenever its inputs change, and its save checks the requested duration against that capacity
 * before storing a new tile option. Callers pass fresh inputs through bind, which compares a
 * LoadKey and starts a cancellable background read that feeds capacityLoad. save checks the edit
 * revision before and after its own read and may ask for confirmation through shortened and
 * message. Otherwise it writes the option under QuickSaveTileOptions.lock. close cancels pending
 * loads but not a save already running, and that save always ends by clearing target.busy and
 * calling changed.
 */
package app.garravan.reverb

import android.content.Context
import androidx.lifecycle.Lifecycle.State
import androidx.lifecycle.LifecycleRegistry
import java.io.IOException
import java.util.UUID
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.common.DropdownGroupKt.formatDurationInput
import garravan.ui.reverb.ReverbTheme
import garravan.ui.runtime.LongCell
import garravan.ui.runtime.ValueState

class NativeQuickTileInlineOwner(
    private val context: Context,
    private val lifecycle: LifecycleRegistry,
    scope: CoroutineScope,
    internal val owner: ReverbTheme,
    internal val target: QuickSettingsTileEditorTarget,
    internal var inputs: NativeQuickTilesInputs,
    private val readEditRevision: () -> Long?,
    private val readDraftRevision: () -> Long?,
    internal val changed: () -> Unit
) : AutoCloseable {
    internal var attached = true
    /**
     * The SupervisorJob is parented to the caller's Job, so a failing child does not cancel its
     * siblings, and close cancels only this owner's work.
     */
    internal val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    internal val capacityLoad = QuickTileCapacityLoad()
    internal val durationInteraction = StateSlots(18.toByte())
    private var loadKey: LoadKey? = null
    private var loadJob: Job? = null
    var message: String? = null
    var retry: Long = 0L
    /**
     * Holds the capacity the user was last warned about, so a second save against the same
     * capacity gets past the shorter-duration check.
     */
    var shortened: TileCapacity? = null

    val enabled: Boolean
        get() = inputs.interactionReady &&
            inputs.durationSubmissionAllowed &&
            !target.busy &&
            lifecycle.currentState.isAtLeast(State.RESUMED)

    fun bind(inputs: NativeQuickTilesInputs) {
        if (!attached) return
        this.inputs = inputs
        val key = LoadKey(
            inputs.interactionReady,
            inputs.durationSubmissionAllowed,
            inputs.editRevision,
            lifecycle.currentState,
            retry
        )
        // An equal key means nothing that affects loading has changed, so a repeated bind with the
        // same inputs while resumed starts no new read.
        if (loadKey == key) return
        loadKey = key
        // The old load is cancelled and the result and warning are cleared first, so an earlier
        // read cannot show a stale capacity.
        loadJob?.cancel()
        val input = draftAdmission()
        capacityLoad.result.value = null
        // A null draft admission means the owner is closed, shows another target or is not
        // resumed, so pending stays null and no read starts.
        val request = input?.let { LongCell(it) }
        capacityLoad.pending = request
        shortened = null
        if (request != null) {
            loadJob = scope.launch {
                val read = withContext(Dispatchers.IO) { readTileCapacities(context.applicationContext) }
                // The admission is read again after the background read, so finish gets both the
                // original request and the state at completion.
                capacityLoad.finish(request, draftAdmission(), read)
                // The editor shows the loaded capacity (its wheel and Save) on the next render.
                changed()
            }
        }
    }

    /**
     * Unlike draftAdmission this does not check attached, so the check after the read inside save
     * still works after close.
     */
    internal fun admission(): Long? =
        readEditRevision().takeIf {
            owner.target == target && lifecycle.currentState.isAtLeast(State.RESUMED)
        }

    private fun draftAdmission(): Long? =
        readDraftRevision().takeIf {
            attached &&
                owner.target == target &&
                lifecycle.currentState.isAtLeast(State.RESUMED)
        }

    fun save(buffer: ReverbService.BufferSlot, seconds: Int) {
        val revision = admission() ?: return
        val confirmed = shortened
        // busy is set before the launch, so enabled turns false at once and a second tap cannot
        // start another save.
        target.busy = true
        scope.launch {
            // The save runs to completion even if the owner is closed meanwhile.
            withContext<Unit>(NonCancellable) {
                try {
                    val capacities = withContext(Dispatchers.IO) { readTileCapacities(context.applicationContext) }
                    val current = admission()
                    // A revision that differs from the one captured before the read means the edit
                    // changed during the read, so the save stops with interrupted feedback.
                    if (current != null && current == revision) {
                        capacityLoad.result.value = null
                        val request = LongCell(revision)
                        capacityLoad.pending = request
                        capacityLoad.finish(request, admission(), capacities)
                        val maximum = capacities.maximumSeconds
                        val available = if (buffer == ReverbService.BufferSlot.LOOPING) {
                            capacities.loopingSeconds
                        } else {
                            capacities.oneShotSeconds
                        }
                        val capacity = TileCapacity(maximum, available)
                        when {
                            // For example, seconds 90 against maximum 60 shows the maximum message
                            // and saves nothing.
                            seconds > maximum -> {
                                message = context.getString(
                                    R.string.tiles_ui_maximum,
                                    formatDurationInput(maximum.toLong())
                                )
                                return@withContext
                            }
                            available == null -> {
                                message = context.getString(R.string.tiles_ui_disabled_buffer)
                                return@withContext
                            }
                            // For example, with available 30.5 and seconds 45, the first save
                            // stores the capacity and shows floor(30.5) = 30. A second save with
                            // an equal capacity goes on to persist the option. Below 1.0 the
                            // less-than-a-second text is used.
                            seconds > available && confirmed != capacity -> {
                                shortened = capacity
                                val duration = if (available < 1.0) {
                                    context.getString(R.string.tiles_ui_less_than_second)
                                } else {
                                    formatDurationInput(floor(available).toLong())
                                }
                                message = context.getString(R.string.tiles_ui_shorter, duration)
                                return@withContext
                            }
                        }
                    } else {
                        AppFeedbackCenter.post(
                            context.getString(R.string.tiles_ui_save_interrupted),
                            FeedbackTone.ERROR
                        )
                        return@withContext
                    }

                    val unit = quickTileAmountAndUnit(seconds)
                    val amount = unit.first
                    val selected = unit.second
                    withContext(Dispatchers.IO) {
                        val applicationContext = context.applicationContext
                        // The lock makes the read, slot choice and persist one step for every
                        // caller in this process.
                        synchronized(QuickSaveTileOptions.lock) {
                            val current = QuickSaveTileOptions.read(applicationContext)
                            val slots = current.map(QuickSaveTileOption::slot).toSet()
                            // The first free slot in 0 to 7 is used. When all eight are taken, the
                            // IOException is caught below and becomes the error message.
                            val slot = (0 until 8).firstOrNull { it !in slots }
                                ?: throw IOException(applicationContext.getString(R.string.tile_limit))
                            val option = QuickSaveTileOption(
                                slot,
                                UUID.randomUUID().toString().replace("-", ""),
                                buffer,
                                amount,
                                selected
                            )
                            QuickSaveTileOptions.persist(applicationContext, current, ArrayList(current + option))
                            option
                        }
                    }
                    // fontResolver is reset only while the owner still shows this editor.
                    if (owner.target == target) (owner.slot2 as ValueState<Any?>).value = null
                    AppFeedbackCenter.post(context.getString(R.string.tiles_ui_saved), FeedbackTone.SUCCESS)
                } catch (error: Exception) {
                    val message = actionableErrorMessage(
                        context,
                        context.getString(R.string.tile_save_failed),
                        error
                    )
                    // The error is shown inline while attached. After close nothing shows it
                    // inline, so it goes to the global feedback instead.
                    if (attached) {
                        this@NativeQuickTileInlineOwner.message = message
                    } else {
                        AppFeedbackCenter.post(message, FeedbackTone.ERROR)
                    }
                } finally {
                    // Runs on every path, including the early returns, so busy is always cleared
                    // and listeners always refresh.
                    target.busy = false
                    changed()
                }
            }
        }
    }

    override fun close() {
        // Repeated calls do nothing after the first one.
        if (!attached) return
        attached = false
        scope.cancel()
    }

    /**
     * Two keys are equal only when all of these fields match, and that equality decides whether
     * bind reloads.
     */
    private data class LoadKey(
        val ready: Boolean,
        val allowed: Boolean,
        val revision: Long,
        val lifecycle: State,
        val retry: Long
    )
}
