package app.garravan.reverb

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.garravan.reverb.ReverbService.BufferSlot
import java.util.EnumSet
import java.util.concurrent.Executors

internal object RecordingQuickTileStateCache {
    private val stateLock = Any()
    /**
     * A single worker runs reads and writes in submission order, so a write queued before a read
     * is applied first. As a daemon thread it never keeps the process alive.
     */
    internal val persistedReadExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "reverb-tile-persisted-state").apply {
            isDaemon = true
        }
    }
    private val pendingClearedBuffers = EnumSet.noneOf(BufferSlot::class.java)

    // In-memory tile state, so that rendering the tile never reads
    // preferences. It is replaced under stateLock by runtime updates and by
    // the persisted-read thread.
    @Volatile
    internal var cachedSnapshot: RecordingTileSnapshot? = null
        private set
    private var hydrationGeneration: Long? = null
    private var stateGeneration = 0L
    private var runtimeOwner: Any? = null
    private var runtimeAuthoritative = false
    internal var oneShotFullRuntimeGeneration = 0L
        private set
    private var latestRuntimeOneShotFull: Boolean? = null
    private var runtimeOwnerStopped = false
    internal val oneShotFullPreferenceLock = Any()

    // Read persisted state off the caller's thread. The generation check
    // discards the result if a runtime update raced with the disk read.
    fun hydratePersistedAsync(context: Context) {
        val appContext = context.applicationContext
        val generation = synchronized(stateLock) {
            if (runtimeAuthoritative) return
            val current = stateGeneration
            val cached = cachedSnapshot
            // A read for this generation is already queued, so a second call while it is pending
            // schedules nothing.
            if (hydrationGeneration == current) return
            hydrationGeneration = current
            current to cached
        }
        persistedReadExecutor.execute {
            // Any exception from the read is treated as "no data" and the cache keeps its current
            // value.
            val loaded = runCatching { readPersisted(appContext) }.getOrNull()
            if (loaded == null) {
                synchronized(stateLock) {
                    // On a failed read the marker is reset so a later call can retry for the same
                    // generation. A newer request's marker is left alone.
                    if (hydrationGeneration == generation.first) {
                        hydrationGeneration = null
                    }
                }
                return@execute
            }
            val shouldRefresh = synchronized(stateLock) {
                // Pending clears are reapplied because the disk read may predate the queued
                // zero-duration write and would otherwise bring back cleared durations.
                val clearedLoaded = pendingClearedBuffers.fold(loaded) { snapshot, slot ->
                    recordingTileSnapshotAfterClear(snapshot, slot)
                }
                if (hydrationGeneration == generation.first) {
                    hydrationGeneration = null
                }
                if (!runtimeAuthoritative &&
                    generation.first == stateGeneration &&
                    cachedSnapshot === generation.second &&
                    cachedSnapshot != clearedLoaded
                ) {
                    // A disk read must never replace a snapshot that a runtime
                    // update installed while hydration was running.
                    cachedSnapshot = clearedLoaded
                    stateGeneration += 1L
                    // A value loaded from durable storage is never authoritative.
                    runtimeAuthoritative = false
                    true
                } else {
                    false
                }
            }
            if (shouldRefresh) {
                RecordingQuickTiles.refreshCachedSnapshot(
                    appContext,
                    forceOneShotFullPreference = true
                )
            }
        }
    }

    fun markRuntimeUnavailable(
        context: Context,
        allowPersistedWrite: Boolean,
        expectedOwner: Any? = null
    ): RecordingTileSnapshot {
        val appContext = context.applicationContext
        val owner: Any?
        val unavailable: RecordingTileSnapshot
        val generation: Long
        synchronized(stateLock) {
            // A release carrying an owner that no longer matches returns the current state
            // unchanged.
            if (expectedOwner != null && runtimeOwner !== expectedOwner) {
                // A stale owner has already been released and must not erase
                // the recorder that installed itself after it.
                return cachedSnapshot ?: failClosedRecordingTileSnapshot(null)
            }
            if (expectedOwner != null) {
                runtimeOwnerStopped = true
            }
            owner = runtimeOwner
            val old = cachedSnapshot
            // The fail-closed snapshot is installed immediately, before any disk work, so the tile
            // never shows the released recorder as available.
            unavailable = failClosedRecordingTileSnapshot(old)
            cachedSnapshot = unavailable
            stateGeneration += 1L
            generation = stateGeneration
            runtimeAuthoritative = false
        }
        val persist = Runnable {
            // Persisted writes and reads run off the caller's thread.
            if (allowPersistedWrite) persistOwnedDurations(appContext, owner)
            val loaded = runCatching { readPersisted(appContext) }.getOrNull() ?: return@Runnable
            // Availability, slot and the full flag come from disk, but the fail-closed durations
            // are kept over the stored ones.
            val merged = loaded.copy(
                oneShotSeconds = unavailable.oneShotSeconds,
                loopingSeconds = unavailable.loopingSeconds
            )
            val shouldRefresh = synchronized(stateLock) {
                // Apply the disk read only if no other mutation has replaced
                // the fail-closed snapshot while this task waited.
                if (!runtimeAuthoritative &&
                    generation == stateGeneration &&
                    cachedSnapshot === unavailable
                ) {
                    cachedSnapshot = pendingClearedBuffers.fold(merged) { snapshot, slot ->
                        recordingTileSnapshotAfterClear(snapshot, slot)
                    }
                    stateGeneration += 1L
                    runtimeAuthoritative = false
                    true
                } else {
                    false
                }
            }
            if (shouldRefresh) {
                RecordingQuickTiles.refreshCachedSnapshot(
                    appContext,
                    forceOneShotFullPreference = true
                )
            }
        }
        persistedReadExecutor.execute(persist)
        return unavailable
    }

    fun observeRuntimeOneShotFullLocked(
        preferences: SharedPreferences,
        value: Boolean
    ) {
        // The new generation is stored only after the preference is compared and written. An
        // exception from the write leaves the previous generation in place.
        val generation = oneShotFullRuntimeGeneration + 1L
        val persisted = try {
            preferences.getBoolean("QUICK_TILE_ONE_SHOT_FULL", false)
        } catch (_: ClassCastException) {
            false
        }
        if (persisted != value) {
            preferences.edit { putBoolean(PrefKey.QUICK_TILE_ONE_SHOT_FULL, value) }
        }
        // Remembered so that a failed settings write can be reconciled with
        // the latest runtime value.
        latestRuntimeOneShotFull = value
        oneShotFullRuntimeGeneration = generation
    }

    internal fun persistOwnedDurations(context: Context, owner: Any?) {
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        val editor = preferences.edit()
        synchronized(stateLock) {
            // The owner is checked again on the worker, because a new recorder may have installed
            // itself after this task was queued. In that case nothing is written.
            if (runtimeOwner !== owner) return
            val snapshot = cachedSnapshot ?: return
            editor.putLong(
                PrefKey.QUICK_TILE_ONE_SHOT_DURATION_MILLIS,
                quickTileDurationMillis(snapshot.oneShotSeconds)
            )
            editor.putLong(
                PrefKey.QUICK_TILE_LOOPING_DURATION_MILLIS,
                quickTileDurationMillis(snapshot.loopingSeconds)
            )
            editor.apply()
        }
    }

    // Reads the tile state from preferences; malformed values fall back to
    // defaults.
    fun readPersisted(context: Context): RecordingTileSnapshot {
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        val availability = RecorderPreferences.getConfiguredBufferAvailability(context)
        val storedSlot = preferences.safeInt(
            PrefKey.CAPTURE_BUFFER_SLOT,
            Int.MIN_VALUE
        )
        // Int.MIN_VALUE marks a missing or unreadable numeric code. Only then is the key read
        // again as a legacy name string.
        val selectedSlot = when {
            storedSlot != Int.MIN_VALUE -> BufferSlot.fromStorageCode(storedSlot)
            else -> try {
                preferences.getString("CAPTURE_BUFFER_SLOT", null)
            } catch (_: ClassCastException) {
                null
            }?.let { BufferSlot.fromLegacyName(it) }
        }
        val oneShotFull = try {
            preferences.getBoolean("QUICK_TILE_ONE_SHOT_FULL", false)
        } catch (_: ClassCastException) {
            false
        }
        return RecordingTileSnapshot(
            activeBuffer = selectedSlot,
            oneShotEnabled = availability.oneShotEnabled,
            oneShotFull = oneShotFull,
            loopingEnabled = availability.loopingEnabled,
            oneShotSeconds = (
                preferences.safeLong(PrefKey.QUICK_TILE_ONE_SHOT_DURATION_MILLIS, 0L)
                    .coerceAtLeast(0L) / 1_000.0
                ).toFloat(),
            loopingSeconds = (
                preferences.safeLong(PrefKey.QUICK_TILE_LOOPING_DURATION_MILLIS, 0L)
                    .coerceAtLeast(0L) / 1_000.0
                ).toFloat(),
            durationCountersKnown = true
        )
    }

    // After a failed settings write, restore only the Full Buffer key to the
    // latest runtime value.
    fun reconcileOneShotFullAfterFailedSettings(
        preferences: SharedPreferences,
        token: OneShotFullPreferenceRollbackToken
    ) {
        synchronized(oneShotFullPreferenceLock) {
            // Only a runtime observation made after the token was issued is
            // reapplied; otherwise the rolled-back value stands.
            val value = latestRuntimeOneShotFull
                ?.takeIf { oneShotFullRuntimeGeneration != token.runtimeGeneration }
                ?: return
            try {
                preferences.edit { putBoolean(PrefKey.QUICK_TILE_ONE_SHOT_FULL, value) }
            } catch (_: Throwable) {
                // A broken preference provider must not crash the caller.
            }
        }
    }

    // Updates the cached snapshot immediately, then persists the cleared
    // duration off the caller's thread.
    fun recordBufferCleared(context: Context, owner: Any, slot: BufferSlot) {
        val appContext = context.applicationContext
        synchronized(stateLock) {
            if (runtimeOwner !== owner) return
            cachedSnapshot = recordingTileSnapshotAfterClear(
                cachedSnapshot ?: failClosedRecordingTileSnapshot(null),
                slot
            )
            // The slot is remembered until its zero duration is written, so a disk read finishing
            // earlier cannot undo the clear.
            pendingClearedBuffers += slot
            stateGeneration += 1L
        }
        persistedReadExecutor.execute {
            val preferences = RecorderPreferences.getRecorderPreferences(appContext)
            val editor = preferences.edit()
            // Lock order is oneShotFullPreferenceLock, then stateLock. Any other path taking both
            // must use the same order.
            synchronized(oneShotFullPreferenceLock) {
                synchronized(stateLock) {
                    if (runtimeOwner !== owner) return@execute
                    // A cleared One-Shot buffer is no longer full.
                    if (slot == BufferSlot.ONE_SHOT) {
                        observeRuntimeOneShotFullLocked(preferences, false)
                    }
                    editor.putLong(
                        if (slot == BufferSlot.ONE_SHOT) {
                            PrefKey.QUICK_TILE_ONE_SHOT_DURATION_MILLIS
                        } else {
                            PrefKey.QUICK_TILE_LOOPING_DURATION_MILLIS
                        },
                        0L
                    )
                    editor.apply()
                    // The slot leaves the pending set only after its zero write is queued with
                    // apply(), so later reads either see the zero or still apply the clear.
                    pendingClearedBuffers -= slot
                }
            }
            RecordingQuickTiles.refreshCachedSnapshot(
                appContext,
                forceOneShotFullPreference = true
            )
            // Rehydration runs after the write so the cache picks up the persisted state, pending
            // clears included.
            hydratePersistedAsync(appContext)
        }
    }

    /**
     * Installs the running recorder's snapshot as authoritative, with owner as the runtime owner
     * (the service's quickTileStateOwner), keeps the Full Buffer preference in step, and refreshes
     * the tiles when the snapshot changed.
     */
    fun publishRuntime(context: Context, owner: Any, snapshot: RecordingTileSnapshot) {
        val preferences = RecorderPreferences.getRecorderPreferences(context)
        val changed = synchronized(oneShotFullPreferenceLock) {
            synchronized(stateLock) {
                if (latestRuntimeOneShotFull != snapshot.oneShotFull) {
                    observeRuntimeOneShotFullLocked(preferences, snapshot.oneShotFull)
                }
                runtimeOwner = owner
                runtimeOwnerStopped = false
                runtimeAuthoritative = true
                (cachedSnapshot != snapshot).also {
                    if (it) {
                        cachedSnapshot = snapshot
                        stateGeneration += 1L
                    }
                }
            }
        }
        if (changed) RecordingQuickTiles.refreshCachedSnapshot(context.applicationContext, false)
    }

    /**
     * The action runs while holding stateLock, so the snapshot and generation it receives belong
     * together. It must not block or call back into code that waits on this object from another
     * thread.
     */
    fun <T> withCurrentSnapshot(
        action: (RecordingTileSnapshot, Long) -> T
    ): T = synchronized(stateLock) {
        action(
            cachedSnapshot ?: failClosedRecordingTileSnapshot(null),
            stateGeneration
        )
    }

}
