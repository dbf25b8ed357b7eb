/*
 * Decodes stored tile settings into validated options, maps slots to tile service classes and
 * converts a quick-save amount to seconds. Malformed input throws rather than being skipped, and
 * null storage yields no options.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

val quickSaveTileRevisionPattern = Regex("[0-9a-f]{32}")

fun decodeQuickSaveTileOptions(stored: String?): List<QuickSaveTileOption> {
	if (stored == null) return emptyList()
	require(stored.length <= 1024) { "Quick-save tile settings exceed their limit" }
	val lines = stored.split('\n')
	// First line is the format version, followed by at most eight option lines.
	require(lines.first() == "1" && lines.size <= 9)
	val options = lines.drop(1).map { line ->
		val parts = line.split('|')
		require(parts.size == 5)
		// toInt and valueOf throw on malformed text, so one bad line fails the whole decode.
		val slot = parts[0].toInt()
		val revision = parts[1]
		val buffer = requireNotNull(ReverbService.BufferSlot.fromStorageCode(parts[2].toInt()))
		val amount = parts[3].toInt()
		val unit = QuickSaveUnit.valueOf(parts[4])
		QuickSaveTileOption(slot, revision, buffer, amount, unit)
	}
	val slots = options.map(QuickSaveTileOption::slot)
	// A duplicate slot or revision rejects the whole set, not just the later entry.
	require(slots.toSet().size == options.size)
	require(options.map(QuickSaveTileOption::revision).toSet().size == options.size)
	return options.sortedBy { it.slot }
}

fun quickSaveTileClass(slot: Int): Class<*> = when (slot) {
	0 -> LoopingQuickSaveTileService::class.java
	1 -> OneShotQuickSaveTileService::class.java
	2 -> QuickSaveTile3::class.java
	3 -> QuickSaveTile4::class.java
	4 -> QuickSaveTile5::class.java
	5 -> QuickSaveTile6::class.java
	6 -> QuickSaveTile7::class.java
	7 -> QuickSaveTile8::class.java
	else -> throw IllegalArgumentException("Invalid quick-save tile slot")
}

/**
 * Multiplying as Long keeps the product from wrapping; amount 90 with a unit of 60 seconds gives
 * 5400 and passes, while anything over 86,400 seconds or an amount above 999 yields null.
 */
fun quickSaveTileSeconds(amount: Int, unit: QuickSaveUnit): Int? = (amount.toLong() * unit.seconds).takeIf {
	amount in 1..999 && it in 1..86_400
}?.toInt()

private val Context.recorderPreferences: SharedPreferences
    get() = RecorderPreferences.getRecorderPreferences(this)

/*
 * Stores the quick-save tile options and a per-slot record of whether each tile seems added, keeps
 * both in shared preferences and exposes them as state flows. load reads both under a lock,
 * reconciles the added states and enables or disables the eight tile components to match. refresh
 * runs load on the IO worker, and persist writes a new option list with its history carried
 * forward. Added-state observations pass through one queue and are written by persistObservation.
 * A failed history read or write marks observations unreliable, and then every state shows as
 * UNKNOWN until a later commit succeeds and publishObservations clears the flag.
 */
internal object QuickSaveTileOptions {
    internal val lock = Any()
    /**
     * SupervisorJob keeps one failed launch, such as a refresh, from cancelling the scope and with
     * it the queue consumer started in init.
     */
    private val worker = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val observationLifetimes = QuickSaveTileObservationLifetimes()
    /**
     * With unlimited capacity, trySend in enqueueObservation fails only if the channel is closed,
     * never for lack of space.
     */
    private val observationQueue = Channel<() -> Unit>(Channel.UNLIMITED)
    /**
     * Set by observationFailed and cleared only by publishObservations; while true, readHistory
     * reports every state as UNKNOWN and load retries the history commit.
     */
    private var observationsUnreliable = false
    private val mutableOptions = MutableStateFlow<List<QuickSaveTileOption>?>(null)
    private val mutableError = MutableStateFlow<String?>(null)
    /**
     * Keyed by tile slot, 0 through 7.
     */
    private val mutableAddedStates = MutableStateFlow<Map<Int, QuickSaveTileAddedObservation>>(emptyMap())
    private val mutableAddedStateError = MutableStateFlow<String?>(null)

    val options: StateFlow<List<QuickSaveTileOption>?> = mutableOptions.asStateFlow()
    val error: StateFlow<String?> = mutableError.asStateFlow()
    val addedStates: StateFlow<Map<Int, QuickSaveTileAddedObservation>> = mutableAddedStates.asStateFlow()
    val addedStateError: StateFlow<String?> = mutableAddedStateError.asStateFlow()

    init {
        // Queued observations run one at a time, in order.
        worker.launch {
            for (operation in observationQueue) operation()
        }
    }

    /**
     * Errors are published and then rethrown; because the options flow is set last, a failed load
     * leaves the options flow at its previous value.
     */
    fun load(context: Context) {
        synchronized(lock) {
            try {
                val loaded = read(context)
                val addedHistory = readHistory(context, loaded)
                // The flag stays set after a failed read or an earlier failed write; rewriting the
                // reconciled history and publishing it on success is what recovers.
                if (observationsUnreliable) {
                    try {
                        if (!commitQuickSaveTilePreferences(
                                context.recorderPreferences, null, addedHistory,
                            ) { publishObservations(addedHistory) }
                        ) throw IOException(context.getString(R.string.tile_state_unavailable))
                    } catch (e: Exception) {
                        // The flag is already set here, so observationFailed records no incident
                        // for this repeated failure.
                        observationFailed(context, e)
                    }
                } else {
                    mutableAddedStates.value = addedHistory.observations
                }
                // Runs before the options are published, so if it throws, the options flow keeps
                // its old value and the error flow gets the message.
                synchronizeComponents(context, loaded)
                mutableError.value = null
                mutableOptions.value = loaded
            } catch (e: Exception) {
                mutableError.value = context.actionableErrorMessage(context.getString(R.string.tile_save_failed), e)
                throw e
            }
        }
    }

    /**
     * Uses the application context because the launched work can outlive the caller.
     */
    fun refresh(context: Context) {
        val appContext = context.applicationContext
        worker.launch {
            try {
                load(appContext)
            } catch (e: Exception) {
                // load has already published the error.
            }
        }
    }

    /**
     * Throws IOException when the commit reports failure; a later component sync failure only sets
     * the error flow.
     */
    fun persist(context: Context, previous: List<QuickSaveTileOption>, value: ArrayList<QuickSaveTileOption>) {
        val preferences = context.recorderPreferences
        val previousHistory = readHistory(context, previous)
        val previousStates = reconcileQuickSaveTileAddedStates(previous, previousHistory.observations, emptyMap())
        // A slot is claimed if it was ever used or is held by a previous option. Example: previous
        // slots 0 and 2 with used slots {0, 2, 5}: a new option at slot 3 starts NOT_ADDED, while
        // one at slot 5 starts UNKNOWN because a tile for that slot may still be added.
        val claimed = previousHistory.usedSlots + previous.map(QuickSaveTileOption::slot)
        val observations = value.associate { option ->
            val previousState = previousStates[option.slot]
            // A kept slot keeps its observed state but takes the new revision as its base.
            option.slot to if (previousState != null) {
                previousState.copy(revision = option.revision)
            } else {
                QuickSaveTileAddedObservation(
                    revision = option.revision,
                    lifetimeId = option.revision,
                    state = if (option.slot in claimed) QuickSaveTileAddedState.UNKNOWN
                    else QuickSaveTileAddedState.NOT_ADDED,
                )
            }
        }
        // Used slots only grow here, so a claimed slot is never treated as fresh again.
        val history = QuickSaveTileAddedHistory(observations, claimed + value.map(QuickSaveTileOption::slot))
        if (!commitQuickSaveTilePreferences(preferences, value, history) {
                mutableOptions.value = value
                publishObservations(history)
            }) throw IOException(context.getString(R.string.tile_save_failed))
        // The preferences are already committed at this point, so a sync failure goes to the error
        // flow instead of being thrown.
        try {
            synchronizeComponents(context, value)
            mutableError.value = null
        } catch (e: Exception) {
            mutableError.value = context.getString(R.string.tile_sync_failed)
        }
    }

    internal fun read(context: Context): List<QuickSaveTileOption> {
        val preferences = context.recorderPreferences
        val encoded = preferences.durableStringOrNull("QUICK_SAVE_TILE_OPTIONS")
        return decodeQuickSaveTileOptions(encoded)
    }

    // A missing key reads as null; a value of another type is unreadable.
    private fun SharedPreferences.durableStringOrNull(key: String): String? {
        // This check lets a missing key be told apart from a stored string.
        if (!contains(key)) return null
        return try {
            requireNotNull(getString(key, null))
        } catch (e: ClassCastException) {
            throw IllegalStateException("Unreadable durable preference $key", e)
        }
    }

    /**
     * Last reconciled states, passed back into reconciliation on the next read and replaced by
     * each publish.
     */
    private var observationContinuity: Map<Int, QuickSaveTileAddedObservation> = emptyMap()

    internal fun readHistory(
        context: Context,
        options: List<QuickSaveTileOption>,
    ): QuickSaveTileAddedHistory {
        val loaded = try {
            val preferences = context.recorderPreferences
            val encoded = preferences.durableStringOrNull("QUICK_SAVE_TILE_ADDED_STATES")
            // A decode failure falls into the catch below.
            when {
                encoded != null -> decodeQuickSaveTileAddedStates(encoded)
                // Options without stored states: every slot counts as used.
                preferences.contains("QUICK_SAVE_TILE_OPTIONS") -> QuickSaveTileAddedHistory(
                    emptyMap(),
                    (0 until 8).toSet(),
                )
                else -> QuickSaveTileAddedHistory(emptyMap(), emptySet())
            }
        } catch (e: Exception) {
            // An unreadable history is treated like options stored without states: all eight slots
            // count as used, so no new option is assumed not added.
            observationFailed(context, e)
            QuickSaveTileAddedHistory(
                emptyMap(),
                (0 until 8).toSet(),
            )
        }
        val states = reconcileQuickSaveTileAddedStates(options, loaded.observations, observationContinuity)
        observationContinuity = states
        // While unreliable, every published state is UNKNOWN, but the reconciled states are still
        // kept in observationContinuity.
        val published = if (observationsUnreliable) {
            states.mapValues { (_, observation) -> observation.copy(state = QuickSaveTileAddedState.UNKNOWN) }
        } else {
            states
        }
        // The current options' slots are always included in the used slots.
        return QuickSaveTileAddedHistory(
            published, loaded.usedSlots + options.map(QuickSaveTileOption::slot),
        )
    }

    fun recordObservation(
        context: Context,
        session: QuickSaveTileObservationSession,
        state: QuickSaveTileAddedState,
    ) {
        // UNKNOWN comes only from reconciliation or unreliability, so a recorded observation must
        // be definite.
        require(state != QuickSaveTileAddedState.UNKNOWN)
        // The retired counter is bumped on the calling thread before the queued commit runs;
        // acceptsCommit then decides on the worker whether this session may still write.
        if (session.generation == observationLifetimes.generations.get(session.slot)) {
            observationLifetimes.observationGenerations.incrementAndGet(session.slot)
        }
        enqueueObservation(context) { appContext ->
            val options = read(appContext)
            val option = options.firstOrNull { it.slot == session.slot }
            if (option != null && observationLifetimes.acceptsCommit(session)) {
                // History is reread inside the queue, so each commit builds on the one before it.
                persistObservation(appContext, option, readHistory(appContext, options), state)
            }
        }
    }

    /**
     * Operations run on the worker with the application context, under lock as load does; a
     * failure is reported as an observation failure. getOrThrow rethrows if the send failed.
     */
    fun enqueueObservation(context: Context, operation: (Context) -> Unit) {
        val appContext = context.applicationContext
        observationQueue.trySend {
            synchronized(lock) {
                try {
                    operation(appContext)
                } catch (e: Exception) {
                    observationFailed(appContext, e)
                }
            }
        }.getOrThrow()
    }

    internal fun persistObservation(
        context: Context,
        option: QuickSaveTileOption,
        history: QuickSaveTileAddedHistory,
        state: QuickSaveTileAddedState,
    ) {
        val previous = requireNotNull(history.observations[option.slot])
        // While unreliable, an unchanged state is still written, because only a successful commit
        // clears the flag.
        if (observationsUnreliable || previous.state != state) {
            val values = linkedMapOf<Int, QuickSaveTileAddedObservation>().apply {
                putAll(history.observations)
                put(option.slot, previous.copy(state = state))
            }
            val updated = QuickSaveTileAddedHistory(
                values,
                history.usedSlots,
            )
            if (!commitQuickSaveTilePreferences(context.recorderPreferences, null, updated) {
                    publishObservations(updated)
                }) throw IOException(context.getString(R.string.tile_state_unavailable))
        } else {
            // Nothing changed, so the reread history is published without a write.
            mutableAddedStates.value = history.observations
        }
    }

    /**
     * The only path that clears the unreliable flag and the added-state error.
     */
    private fun publishObservations(value: QuickSaveTileAddedHistory) {
        observationContinuity = value.observations
        observationsUnreliable = false
        mutableAddedStateError.value = null
        mutableAddedStates.value = value.observations
    }

    private fun observationFailed(context: Context, error: Exception) {
        val rejected = observationsUnreliable
        observationsUnreliable = true
        mutableAddedStates.value = emptyMap()
        mutableAddedStateError.value = context.getString(R.string.tile_state_unavailable)
        // An incident is recorded only for the first failure after a reliable period, and never
        // for an IOException.
        if (!rejected && error !is IOException) {
            RecordingIncidentStore.recordUnexpectedErrorInBackground(
                context, "Quick-save tile observation", error,
            )
        }
    }

    private fun synchronizeComponents(context: Context, value: List<QuickSaveTileOption>) {
        repeat(8) { slot ->
            val component = ComponentName(context, quickSaveTileClass(slot))
            val enabled = value.any { it.slot == slot }
            val next = if (enabled) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED
            val current = context.packageManager.getComponentEnabledSetting(component)
            // A component still in its default state is left alone when it should be disabled and
            // is changed only to enable it. Example: current DEFAULT and no option for the slot
            // give next DISABLED, but the second test is false, so nothing is set.
            if (current != next && (current != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || enabled)) {
                context.packageManager.setComponentEnabledSetting(
                    component, next, PackageManager.DONT_KILL_APP,
                )
            }
        }
    }

}
