/*
 * Refreshes the two recording tiles after their cached snapshot changed: it asks the system to
 * rebind each tile, whose onStartListening then renders the cache. The one-shot full flag is
 * already applied to the cache by then, so forceOneShotFullPreference needs nothing more here;
 * hydrate also queues a read of the persisted state first.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.Context
import android.service.quicksettings.TileService

internal object RecordingQuickTiles {
    fun refreshCachedSnapshot(context: Context, forceOneShotFullPreference: Boolean, hydrate: Boolean = false) {
        if (hydrate) RecordingQuickTileStateCache.hydratePersistedAsync(context)
        for (tile in listOf(OneShotRecordingTileService::class.java, LoopingRecordingTileService::class.java)) {
            // A tile that is not added, or a host that refuses, simply stays as it is.
            runCatching { TileService.requestListeningState(context, ComponentName(context, tile)) }
        }
    }
}
