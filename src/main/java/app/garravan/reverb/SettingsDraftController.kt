/*
 * Keeps a settings editing draft beside the last persisted baseline and reports both to the UI
 * through onChanged and onChildEditorReadiness. hydrate reads settled settings through the shared
 * commit barrier and installs the baseline and draft. edited and applyPendingDirectoryResult
 * change the draft. committed folds a finished save back in, and finishPersistence clears the
 * in-flight attempt. Revision counters and the activation token are captured before suspending
 * reads and saves, so that results arriving after later edits or another activation are merged or
 * dropped instead of overwriting them. saveDraft and the restored lists let an unsaved draft
 * survive state restoration.
 */
package app.garravan.reverb

import app.garravan.reverb.SettingsCommitBarrierKt.processSettingsCommitBarrier

class SettingsDraftController(
    initialActive: Boolean,
    restoredState: List<Any?>,
    restoredDirectoryPickerState: List<Any?>?,
    private val isPanelActive: () -> Boolean,
    private val onChanged: (SettingsDraftPresentation) -> Unit,
    internal val onThemePreview: (AppThemeMode?) -> Unit,
    private val onChildEditorReadiness: (active: Boolean, hydrated: Boolean) -> Unit,
) {
    /**
     * hydrate reads through this shared barrier with readSettled, so a read waits for the
     * barrier's settled state.
     */
    private val barrier = processSettingsCommitBarrier
    internal var alive = true
    internal var active = initialActive
    internal var hydrated = false
    internal var interactionReady = false
    /**
     * hydrate and committed capture this token and compare it later, so results that belong to a
     * different activation are discarded.
     */
    internal var activation = Any()
    /**
     * Non-null while a save attempt is in flight. needsHydration is false during that time, and
     * committed insists its submission carries this same attempt.
     */
    internal var persistence: PcmStreamNormalizer? = null
    /**
     * Defaults held until hydrate installs the real baseline; displayed starts from the same
     * snapshot, so the draft does not count as unsaved.
     */
    private var baseline = SettingsSnapshot(
        AppThemeMode.SYSTEM,
        RetentionMode.TIME,
        0,
        0L,
        0,
        0L,
        null,
        null,
        PcmSampleFormat.PCM_16,
        null,
        null,
        null,
        0,
        null,
        5,
        true,
        120,
        encodeSilenceGate(SilenceGateConfig()),
        null,
        false,
    )
    internal var displayed = SettingsUiDraft(
        snapshot = baseline,
        oneShotTimeText = formatRetentionTimeInput(0),
        oneShotSizeText = formatRetentionSizeBytes(0),
        loopingTimeText = formatRetentionTimeInput(0),
        loopingSizeText = formatRetentionSizeBytes(0),
    )
    /**
     * True when the displayed snapshot differs from the baseline or a retention text in the active
     * mode fails to parse; recomputeUnsaved keeps it current.
     */
    internal var unsaved = false
    /**
     * Raw silence gate value as last read by hydrate or saved through committed; only those two
     * methods assign it.
     */
    var silenceRaw: String? = null
        private set
    /**
     * editRevision rises on every edit. outputRevision rises on edits that invalidate calibration
     * and on draft replacement. calibrationResetRevision rises only when hydrate or undoDraft
     * replaces the draft.
     */
    internal var editRevision = 0L
    internal var outputRevision = 0L
    private var calibrationResetRevision = 0

    // The auto-start override is only read from index 25 when the list starts with 3.
    internal val restoration = Restoration(
        restore(restoredState),
        if (restoredState.firstOrNull() == 3) restoredState.getOrNull(25) as? Boolean else null,
    )
    /**
     * Without saved picker state (none or an empty list), the picker follows initialActive and
     * has no pending folder; a saved empty string at index 3 becomes null.
     */
    internal val directoryPicker =
        if (!restoredDirectoryPickerState.isNullOrEmpty()) {
            SettingsDirectoryPickerState(
                restoredDirectoryPickerState[0] as Boolean,
                restoredDirectoryPickerState[1] as Boolean,
                restoredDirectoryPickerState[2] as Boolean,
                (restoredDirectoryPickerState[3] as String).takeIf { it.isNotEmpty() },
            )
        } else {
            SettingsDirectoryPickerState(initialActive, false, false, null)
        }

    /**
     * Starting inactive drops any pending folder and restored draft, and marks the picker retired
     * if it is still awaiting a result.
     */
    init {
        directoryPicker.panelActive = initialActive
        if (!initialActive) {
            directoryPicker.pendingTreeUri = null
            directoryPicker.retired = directoryPicker.awaitingResult
            restoration.draft = null
            restoration.autoStartAfterRestart = null
        }
    }

    /**
     * Holds a draft recovered from saved state until hydrate merges it over the freshly read
     * settings, or until undo or inactivity discards it.
     */
    internal class Restoration(
        var draft: SettingsUiDraft?,
        var autoStartAfterRestart: Boolean?,
    )

    /**
     * Captured when a save starts; committed compares its revisions with the current ones to
     * detect edits made during the save.
     */
    class Submission(
        val attempt: PcmStreamNormalizer,
        val activation: Any,
        val snapshot: SettingsSnapshot,
        val editRevision: Long,
        val outputRevision: Long,
        val originalSilenceRaw: String?,
    )

    val state: SettingsDraftPresentation
        get() {
            return SettingsDraftPresentation(
                activation = activation,
                active = active,
                hydrated = hydrated,
                interactionReady = interactionReady,
                persisting = persistence != null,
                baseline = baseline,
                displayed = displayed,
                hasUnsavedChanges = unsaved,
                editRevision = editRevision,
                outputSelectionRevision = outputRevision,
                calibrationResetRevision = calibrationResetRevision,
                originalSilenceRaw = silenceRaw,
            )
        }

    /**
     * Hydration is skipped while a save is in flight or edits are unsaved, so a read never
     * overwrites local changes.
     */
    val needsHydration: Boolean get() = alive && active && persistence == null && !unsaved

    fun edited(snapshot: SettingsUiDraft, invalidatesCalibration: Boolean) {
        displayed = snapshot
        if (invalidatesCalibration) outputRevision++
        editRevision++
        recomputeUnsaved()
        publish()
    }

    /**
     * Returns true when the draft matches the new baseline after the merge. Example: submission
     * editRevision 4 and current 5 mean the user kept typing, so their draft stays and only the
     * saved format and auto-start flag are adopted.
     */
    fun committed(
        submission: Submission,
        savedFormat: ExportFormat,
        autoStartAfterRestart: Boolean,
    ): Boolean {
        val snapshot = submission.snapshot
        // A commit must belong to the attempt currently in flight; otherwise check throws
        // IllegalStateException.
        check(persistence == submission.attempt) { "Check failed." }
        val editedDuringSave = submission.editRevision != editRevision
        val committed = snapshot.copy(
            format = savedFormat,
            autoStartAfterRestart = autoStartAfterRestart,
        )
        baseline = committed
        silenceRaw = snapshot.silenceGate
        // If calibration-affecting edits happened during the save, the user's current format is
        // kept, falling back to WAV when it is null.
        val formatReference =
            if (submission.outputRevision == outputRevision) {
                savedFormat
            } else {
                displayed.snapshot.format ?: ExportFormat.WAV
            }
        displayed =
            if (editedDuringSave) {
                displayed.copy(
                    snapshot = displayed.snapshot.copy(
                        format = formatReference,
                        autoStartAfterRestart = autoStartAfterRestart,
                    ),
                )
            } else {
                SettingsUiDraft(
                    snapshot = committed,
                    oneShotTimeText = formatRetentionTimeInput(committed.oneShotRetentionTime),
                    oneShotSizeText = formatRetentionSizeBytes(committed.oneShotRetentionSizeBytes),
                    loopingTimeText = formatRetentionTimeInput(committed.loopingRetentionTime),
                    loopingSizeText =
                        formatRetentionSizeBytes(committed.loopingRetentionSizeBytes),
                )
            }
        recomputeUnsaved()
        // The theme preview is cleared only when this is still the same live activation and the
        // draft's theme now equals the committed one.
        if (
            alive && active && isPanelActive() &&
            activation == submission.activation &&
            displayed.snapshot.themeMode == committed.themeMode
        ) onThemePreview(null)
        publish()
        return !unsaved
    }

    /**
     * An empty list means nothing is worth restoring. Before hydration the still-pending restored
     * draft is passed on. After hydration an idle draft equal to the baseline, with canonically
     * formatted retention texts, is skipped. The auto-start value is saved only when it differs
     * from the baseline.
     */
    fun saveDraft(): List<Any?> = when {
        !alive || !active || !isPanelActive() -> emptyList()
        !hydrated ->
            restoration.draft?.save(state = restoration.autoStartAfterRestart)
                ?: emptyList<Any?>()
        persistence == null && displayed.snapshot == baseline &&
            displayed == SettingsUiDraft(
            snapshot = displayed.snapshot,
            oneShotTimeText = formatRetentionTimeInput(displayed.snapshot.oneShotRetentionTime),
            oneShotSizeText = formatRetentionSizeBytes(displayed.snapshot.oneShotRetentionSizeBytes),
            loopingTimeText = formatRetentionTimeInput(displayed.snapshot.loopingRetentionTime),
            loopingSizeText = formatRetentionSizeBytes(displayed.snapshot.loopingRetentionSizeBytes),
        ) -> emptyList()
        else -> displayed.save(
            state = displayed.snapshot.autoStartAfterRestart
                .takeIf { it != baseline.autoStartAfterRestart },
        )
    }

    /**
     * Resets the draft to the baseline and raises every revision, so a pending hydrate returns
     * SUPERSEDED and committed treats the draft as edited. It does not publish; finishPersistence
     * publishes after calling it.
     */
    fun undoDraft() {
        if (!unsaved) return
        restoration.draft = null
        restoration.autoStartAfterRestart = null
        directoryPicker.pendingTreeUri = null
        directoryPicker.retired = directoryPicker.awaitingResult
        editRevision++
        outputRevision++
        calibrationResetRevision++
        displayed = SettingsUiDraft(
            snapshot = baseline,
            oneShotTimeText = formatRetentionTimeInput(baseline.oneShotRetentionTime),
            oneShotSizeText = formatRetentionSizeBytes(baseline.oneShotRetentionSizeBytes),
            loopingTimeText = formatRetentionTimeInput(baseline.loopingRetentionTime),
            loopingSizeText = formatRetentionSizeBytes(baseline.loopingRetentionSizeBytes),
        )
        unsaved = false
        onThemePreview(baseline.themeMode)
    }

    /**
     * Consumes the picked folder at most once, and only after hydration with interaction ready.
     * Otherwise it returns false and leaves pendingTreeUri in place for a later call.
     */
    fun applyPendingDirectoryResult(): Boolean {
        if (!alive || !active || !isPanelActive()) return false
        val canBindOutputFolder = alive && active && hydrated && interactionReady
        val outputFolderUri =
            if (directoryPicker.panelActive && canBindOutputFolder) {
                directoryPicker.pendingTreeUri.also { directoryPicker.pendingTreeUri = null }
            } else {
                null
            } ?: return false
        displayed = displayed.copy(snapshot = displayed.snapshot.copy(exportDirectoryUri = outputFolderUri))
        editRevision++
        recomputeUnsaved()
        return true
    }

    /**
     * Edits made while read suspends give SUPERSEDED. Deactivation or a changed activation gives
     * RETIRED. Otherwise the fresh settings become the baseline and any restored draft is shown
     * over them, with the saved auto-start override taking precedence.
     */
    suspend fun hydrate(
        read: suspend () -> SettingsDraftBaseline,
        overlay: (SettingsUiDraft) -> SettingsUiDraft,
    ): SettingsDraftHydrationResult {
        if (!needsHydration) return SettingsDraftHydrationResult.NOT_NEEDED
        val targetActivation = activation
        val targetEditRevision = editRevision
        // Editors are reported not ready while the read is pending.
        interactionReady = false
        publish()
        val settled = barrier.readSettled(read)
        if (!alive || !active || activation != targetActivation) return SettingsDraftHydrationResult.RETIRED
        val hydration =
            if (targetEditRevision == editRevision) {
                val normalized = settled.normalized
                val restoredDraft = restoration.draft?.let {
                    it.copy(
                        snapshot = it.snapshot.copy(
                            autoStartAfterRestart = restoration.autoStartAfterRestart
                                ?: normalized.snapshot.autoStartAfterRestart,
                        ),
                    )
                }
                restoration.draft = null
                restoration.autoStartAfterRestart = null
                SettingsDraftHydration(normalized.snapshot, restoredDraft ?: normalized, restoredDraft != null)
            } else {
                null
            }
        if (hydration == null) {
            // Edits arrived during the read, so interaction is re-enabled without replacing the
            // user's draft.
            if (active && persistence == null && unsaved) {
                interactionReady = true
                publish()
            }
            return SettingsDraftHydrationResult.SUPERSEDED
        }
        baseline = hydration.baseline
        silenceRaw = settled.silenceRaw
        // A restored draft raises outputRevision twice: from 2 to 3 here, then to 4 below.
        outputRevision++
        calibrationResetRevision++
        displayed =
            if (hydration.restored) {
                outputRevision++
                overlay(hydration.displayed)
            } else {
                hydration.displayed
            }
        recomputeUnsaved()
        hydrated = true
        interactionReady = true
        // The theme is previewed only when the shown draft differs from the baseline; otherwise
        // null clears the preview.
        val previewMode = hydration.displayed.snapshot
            .themeMode
            .takeIf { it != hydration.baseline.themeMode }
        onThemePreview(previewMode)
        // Now that hydrated and interactionReady are true, a folder picked before hydration can be
        // applied.
        applyPendingDirectoryResult()
        publish()
        return SettingsDraftHydrationResult.APPLIED
    }

    /**
     * Stale attempts are ignored. If the panel went inactive during the save, the draft is undone
     * and the theme preview cleared. Otherwise interaction stays ready only while the hydrated
     * draft still has unsaved changes.
     */
    fun finishPersistence(attempt: PcmStreamNormalizer) {
        if (persistence != attempt) return
        persistence = null
        if (!alive) return
        if (!active) {
            undoDraft()
            onThemePreview(null)
        } else {
            interactionReady = active && hydrated && unsaved
        }
        publish()
    }

    internal fun recomputeUnsaved() {
        // Only the texts for the active mode count. Example: under SIZE, an oneShotSizeText of
        // "-1" or unparsable text marks the draft dirty even when the snapshot equals the
        // baseline.
        val retentionDirty = when (displayed.snapshot.retentionMode) {
            RetentionMode.TIME ->
                parseRetentionTimeSeconds(displayed.oneShotTimeText) == null ||
                    parseRetentionTimeSeconds(displayed.loopingTimeText) == null
            RetentionMode.SIZE ->
                parseRetentionSizeMib(displayed.oneShotSizeText)?.takeIf { it >= 0.0 } == null ||
                    parseRetentionSizeMib(displayed.loopingSizeText)?.takeIf { it >= 0.0 } == null
        }
        unsaved =
            displayed.snapshot != baseline || retentionDirty
    }

    /**
     * Editors count as ready only when they are both hydrated and interaction-ready.
     */
    internal fun publish() {
        if (!alive) return
        onChanged(state)
        onChildEditorReadiness(active, hydrated && interactionReady)
    }
}
