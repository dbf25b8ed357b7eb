package app.garravan.reverb

import android.content.Context
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.nativeui.EnvironmentCallback
import app.garravan.reverb.nativeui.SettingsStorageState
import garravan.ui.common.ToggleState
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import java.util.Collections
import java.util.IdentityHashMap

class NativeSettingsSections(
    val context: Context,
    val owner: NativeSettingsOwner,
    val environment: EnvironmentCallback,
    val lifecycle: LifecycleRegistry,
    val inputRoot: () -> Unit,
    val frames: MonotonicFrameClock,
    val animationScope: CoroutineScope,
    val parentInterested: (Boolean) -> Unit,
    val focusRetention: () -> ReverbService.BufferSlot?,
    val deleteTargetChanged: (
        NativeQuickSettingsTilesOwner,
        QuickSettingsTileDeleteTarget?,
    ) -> Unit,
    val structureChanged: () -> Unit,
) {
    /**
     * Identity-based set: two Recording instances are distinct members even if they would compare
     * equal, so each composed section is tracked on its own.
     */
    val recordings: MutableSet<NativeSettingsSectionsRecording> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * Move is offered only when the owner can move and settings commit is not blocked; the picked
     * flag reflects the displayed snapshot, not the edit in progress.
     */
    fun storageState(presentation: SettingsDraftPresentation): SettingsStorageState =
        SettingsStorageState(
            owner.exportPathText,
            presentation.displayed.snapshot.exportDirectoryUri != null,
            owner.canMove && !owner.settingsCommitBlocked,
            presentation.persisting,
        )

    /**
     * Tiles accept input only while interaction is ready and no persist is running; editRevision
     * lets consumers tell successive drafts apart.
     */
    fun tilesInputs(): NativeQuickTilesInputs {
        val state = owner.draft.state
        return NativeQuickTilesInputs(
            state.active,
            state.interactionReady && !state.persisting,
            owner.tileCapacityDraftReady(),
            state.editRevision,
        )
    }

    /**
     * The auto-start toggle: usable once the choice is loaded and neither saving nor unavailable;
     * a pending or missing restart access is described under the label.
     */
    fun autoStartState(): ToggleState {
        val choice = owner.autoStartChoice
        return ToggleState(
            context.getString(R.string.onboarding_restart_resume_title),
            choice.enabled,
            choice.loaded && !choice.saving && !choice.unavailable,
            if (choice.permissionPending || choice.unavailable) context.getString(R.string.auto_start_permission_missing) else null,
        )
    }

    class Recording {
        // Input token of the section; set once the section is composed.
        lateinit var activation: Any
    }
}
