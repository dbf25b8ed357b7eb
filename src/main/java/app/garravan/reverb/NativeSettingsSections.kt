/*
 * Builds the settings screen's views one section at a time and routes user input back to the owner
 * as snapshot edits. section() creates one view per ReverbSettingsSectionKey. Five of its seven
 * branches seed an activation ref from the draft and give it to their callbacks, which check
 * owner.acceptsInput with the ref's element before editing. Recording sections are collected in
 * recordings. The quick tiles branch builds a NativeQuickSettingsTilesOwner fed from tilesInputs()
 * and the owner's revision getters. storageState, storageSectionState and autoStartState rebuild
 * their state from the owner's flags on every call, and nothing is cached.
 */
package app.garravan.reverb

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.nativeui.ReverbIcon
import app.garravan.reverb.nativeui.SettingsQuickTilesView
import app.garravan.reverb.nativeui.SettingsRetentionInputView
import app.garravan.reverb.nativeui.SettingsRetentionSection
import app.garravan.reverb.nativeui.SettingsRetentionValueView
import app.garravan.reverb.nativeui.SettingsWakeLockView
import garravan.ui.reverb.settings.ReverbSettingsBackgroundWarningView
import garravan.ui.reverb.settings.ReverbSettingsSection
import garravan.ui.reverb.settings.ReverbSettingsSectionKey
import garravan.ui.reverb.settings.ReverbSettingsStorageSection
import garravan.ui.reverb.settings.ReverbSettingsStorageState
import garravan.ui.reverb.settings.ReverbThemeSelector
import kotlin.jvm.internal.Ref
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.nativeui.EnvironmentCallback
import app.garravan.reverb.nativeui.SettingsStorageState
import garravan.ui.common.ToggleState
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import java.util.Collections
import java.util.IdentityHashMap

/**
 * section() passes inputRoot to the retention, storage, quick tiles and wake lock views, and
 * routes the tiles view's delete targets to deleteTargetChanged.
 */
class NativeSettingsSections(
    val context: Context,
    val owner: NativeSettingsOwner,
    val environment: EnvironmentCallback,
    val lifecycle: LifecycleRegistry,
    val inputRoot: () -> View?,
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
     * This set compares by identity, so two recording sections that are equal are both kept, and
     * removing one needs that exact instance. Every section built by the RECORDING branch is added
     * here.
     */
    val recordings: MutableSet<NativeSettingsSectionsRecording> = Collections.newSetFromMap(IdentityHashMap())

    /**
     * hasCustomDirectory is true when the displayed snapshot has an export URI. canMove uses the
     * same owner.canMove && !owner.settingsCommitBlocked test as the move action's tap gate.
     */
    fun storageState(presentation: SettingsDraftPresentation): SettingsStorageState =
        SettingsStorageState(
            owner.exportPathText,
            presentation.displayed.snapshot.exportDirectoryUri != null,
            owner.canMove && !owner.settingsCommitBlocked,
            presentation.persisting,
        )

    /** The storage state with the access flags the storage section shows. */
    fun storageSectionState(presentation: SettingsDraftPresentation): ReverbSettingsStorageState =
        storageState(presentation).let {
            // After the four storage fields come: whether SDK_INT is at least API 30 (R), so it is
            // false on API 29; the owner's all-files flag; whether recordingAudioReadPermission()
            // returns non-null; and the owner's audio-read flag.
            ReverbSettingsStorageState(
                it.pathText, it.hasCustomDirectory, it.canMove, it.settingsPersisting,
                android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R,
                owner.allFilesAllowed,
                recordingAudioReadPermission() != null,
                owner.audioReadAllowed,
            )
        }

    /**
     * Builds the unparented section of key. Each section shares one activation ref with its tap
     * actions; bind() writes the draft's activation into it, so a tap checks the latest one.
     */
    fun section(parent: ViewGroup, key: ReverbSettingsSectionKey): ReverbSettingsSection {
        val context = parent.context
        // Callbacks read element at tap time rather than capturing its value, so one later write
        // reaches every callback that shares this ref.
        val activation = Ref.ObjectRef<Any>().apply { element = owner.draft.state.activation }
        // The ids given to the numbered dispatcher are distinct per action: 0, 2 and 3 on the
        // warning view, 5 to 8 and 1 on the storage view, and 4 for inputAccepted.
        fun tap(classId: Int): () -> Unit {
            val action = NativeSettingsSectionsExternalSyntheticLambda0(this, activation, classId.toByte())
            return { action() }
        }
        val inputAccepted = NativeSettingsSectionsExternalSyntheticLambda0(this, activation, 4.toByte())
        return when (key) {
            // The three owner flags are read once, when the section is built.
            ReverbSettingsSectionKey.BACKGROUND_WARNING -> NativeSettingsSectionsTheme1(
                ReverbSettingsBackgroundWarningView(
                    context, environment(), inputAccepted, owner.batteryOptimizationRestricted,
                    owner.resumeNotificationBlocked, owner.restartAccessMissing, tap(0), tap(2), tap(3),
                ),
                activation,
                this,
            )
            // Unlike most keys, this branch creates no activation ref for the section; the section
            // is only recorded in recordings.
            ReverbSettingsSectionKey.RECORDING -> NativeSettingsSectionsRecording(this).also { recordings.add(it) }
            ReverbSettingsSectionKey.RETENTION -> {
                val state = owner.draft.state
                // environment() is called once here, and its view environment is shared by every
                // retention view.
                val viewEnvironment = environment().viewEnvironment()
                val firstLabel = context.getString(R.string.buffer_one_shot)
                val secondLabel = context.getString(R.string.buffer_loop)
                // Each value row gets its own editor. The editors, labels and rows are also handed
                // to the wrapper below.
                val firstEditor = SettingsRetentionInputView(context, viewEnvironment)
                val secondEditor = SettingsRetentionInputView(context, viewEnvironment)
                val first = SettingsRetentionValueView(context, ReverbIcon.OneShot, firstLabel, firstEditor, viewEnvironment)
                val second = SettingsRetentionValueView(context, ReverbIcon.Looping, secondLabel, secondEditor, viewEnvironment)
                // The initial mode comes from the displayed snapshot. Mode picks go through the
                // second dispatcher with id 1, on this section's activation ref.
                val body = SettingsRetentionSection(
                    context, state.displayed.snapshot.retentionMode, viewEnvironment, inputRoot,
                    NativeSettingsSectionsExternalSyntheticLambda4(this, activation, 1.toByte()), first, second,
                )
                NativeSettingsSectionsRetention1(
                    body, this, activation, firstEditor, firstLabel, secondEditor, secondLabel, first, second,
                )
            }
            ReverbSettingsSectionKey.STORAGE -> NativeSettingsSectionsTheme1(
                ReverbSettingsStorageSection(
                    context, storageSectionState(owner.draft.state), environment(), inputRoot,
                    tap(5), tap(6), tap(7), tap(8), tap(1),
                ),
                this,
                activation,
            )
            ReverbSettingsSectionKey.QUICK_TILES -> {
                // The tiles owner reads this revision through a cast to Long?; a result that is
                // not a Long throws ClassCastException.
                val actionRevision = NativeSettingsSectionsTilesController3(owner, 0.toByte())
                // lateinit lets the delete-target callback capture tiles. It is assigned before
                // the view is built, so the callback never reads it uninitialised.
                lateinit var tiles: NativeQuickSettingsTilesOwner
                // tilesInputs() is evaluated once here. The second getter returns null whenever
                // owner.view lacks window focus; otherwise it returns the owner's tile action
                // revision.
                tiles = NativeQuickSettingsTilesOwner(
                    context, lifecycle, owner.scope, owner.quickTileEditorState, tilesInputs(),
                    { actionRevision() as Long? },
                    { owner.tileActionRevision()?.takeIf { owner.view.hasWindowFocus() } },
                    owner::tileActionRevision,
                    owner::tileActionRevision,
                )
                // Delete-target changes from the view go to deleteTargetChanged together with this
                // tiles owner, while child interaction changes go straight to the owner.
                NativeSettingsSectionsTiles1(
                    SettingsQuickTilesView(context, tiles, environment(), inputRoot, owner::childInteractionChanged) {
                        deleteTargetChanged(tiles, it)
                    },
                    this,
                )
            }
            ReverbSettingsSectionKey.THEME -> {
                // Theme picks go through the second dispatcher with id 0; the selector's other
                // callback ignores its value.
                val select = NativeSettingsSectionsExternalSyntheticLambda4(this, activation, 0.toByte())
                NativeSettingsSectionsTheme1(
                    ReverbThemeSelector(
                        context, environment().theme, owner.draft.state.displayed.snapshot.themeMode.toNativeThemeMode(),
                        { mode -> select(mode) }, { _ -> },
                    ),
                    this,
                    activation,
                )
            }
            // The wake-lock toggle edits the snapshot directly, checking the shared activation at
            // tap time; a rejected tap leaves the snapshot unchanged.
            ReverbSettingsSectionKey.WAKE_LOCK -> NativeSettingsSectionsWakeLock1(
                SettingsWakeLockView(
                    context, owner.draft.state.displayed.snapshot.wakeLockEnabled, environment().viewEnvironment(), inputRoot,
                    { enabled: Boolean ->
                        if (owner.acceptsInput(activation.element)) owner.editSnapshot(owner.snapshot.copy(wakeLockEnabled = enabled))
                    },
                ),
                this,
                activation,
            )
        }
    }

    /**
     * The inputs are read from the draft at call time. The second flag is true only when
     * interaction is ready and nothing is persisting; for example, interactionReady=true with
     * persisting=true gives false.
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

    /**
     * The recording change handlers read activation from this holder. Reading it before it is set
     * throws UninitializedPropertyAccessException.
     */
    class Recording {
        // Input token of the section; set once the section is composed.
        lateinit var activation: Any
    }
}
