/*
 * Mirrors one slot's stored quick-save option in a quick-settings tile and requests that quick
 * save on tap. Subclasses choose the slot. Creation opens an observation session, and listening
 * attaches a collector of stored options and records the tile as added. Removal or destruction
 * bumps a generation counter so that pending clicks are dropped.
 */
package app.garravan.reverb

import android.content.Intent
import android.graphics.drawable.Icon
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

abstract class QuickSaveTileService : TileService() {
	open val optionSlot: Int
		get() = 0
	private var displayed: QuickSaveTileOption? = null
	private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
	private var listener: Job? = null
	/**
	 * Bumped on removal and on destroy; a click's action runs only if the value it captured is
	 * still unchanged.
	 */
	private var actionGeneration = 0L
	private var destroyed = false
	private lateinit var observationSession: QuickSaveTileObservationSession

	override fun onCreate() {
		super.onCreate()
		val observationContext = applicationContext
		val slot = optionSlot
		require(slot in 0..7)
		val lifetime = QuickSaveTileOptions.observationLifetimes.generations.get(slot)
		val session = QuickSaveTileObservationSession(slot, lifetime)
		QuickSaveTileOptions.enqueueObservation(observationContext, QuickSaveTileObservationBinder(session))
		observationSession = session
	}

	override fun onStartListening() {
		super.onStartListening()
		val listenerContext = applicationContext
		QuickSaveTileOptions.recordObservation(listenerContext, observationSession, QuickSaveTileAddedState.ADDED)
		// Cancel any earlier collector so repeated start calls never leave two of them updating
		// displayed.
		listener?.cancel()
		listener = scope.launch {
			// Show this tile's option only while the stored options could be read.
			combine(
				QuickSaveTileOptions.options,
				QuickSaveTileOptions.error
			) { options: List<QuickSaveTileOption>?, storedOptionsFailure: String? ->
				options?.firstOrNull { it.slot == optionSlot }.takeIf { storedOptionsFailure == null }
			}.collect { option ->
				displayed = option
				// The tile shows its option's glyph, and is unavailable while its slot has none.
				qsTile?.let { tile ->
					tile.state = if (option == null) Tile.STATE_UNAVAILABLE else Tile.STATE_INACTIVE
					option?.let { tile.icon = Icon.createWithBitmap(quickSaveTileBitmap(it.buffer, it.amount, it.unit)) }
					tile.updateTile()
				}
			}
		}
		QuickSaveTileOptions.refresh(this)
	}

	override fun onStopListening() {
		listener?.cancel()
		listener = null
		super.onStopListening()
	}

	override fun onTileAdded() {
		super.onTileAdded()
		QuickSaveTileOptions.recordObservation(applicationContext, observationSession, QuickSaveTileAddedState.ADDED)
	}

	override fun onTileRemoved() {
		actionGeneration++
		QuickSaveTileOptions.recordObservation(applicationContext, observationSession, QuickSaveTileAddedState.NOT_ADDED)
		super.onTileRemoved()
	}

	override fun onClick() {
		super.onClick()
		// With no option for this slot, or after a read failure, a tap does nothing.
		val option = displayed ?: return
		val writeGeneration = actionGeneration
		// Ignore clicks whose tile was removed or destroyed before the action ran.
		val writer = {
			if (!destroyed && writeGeneration == actionGeneration) {
				requestQuickSave(option)
			}
		}
		// On a locked device the write waits for unlock, which may come after removal, so it
		// relies on the generation check.
		if (isLocked) {
			unlockAndRun { writer() }
		} else {
			writer()
		}
	}

	// Asks ReverbService to save the last seconds of the option's buffer.
	private fun requestQuickSave(option: QuickSaveTileOption) {
		startForegroundService(
			Intent(this, ReverbService::class.java).setAction(ReverbService.ACTION_QUICK_SAVE)
				.putExtra(ReverbService.EXTRA_BUFFER_SLOT, if (option.buffer.storageCode) 1 else 0)
				.putExtra(ReverbService.EXTRA_SECONDS, requireNotNull(quickSaveTileSeconds(option.amount, option.unit)))
		)
	}

	override fun onDestroy() {
		actionGeneration++
		destroyed = true
		// Cancelling the scope stops the collector even if onStopListening was never called.
		scope.cancel()
		super.onDestroy()
	}
}
