/*
 * The Library screen: its top bar (normal or selection), the recordings list or the status view
 * (loading, failed, empty), the pull-to-refresh indicator and the undo card, laid out by a
 * WaveformContainer body. It builds the NativeLibraryController from the screen input's owner
 * part; each controller delivery rebuilds a NativeLibraryPresentation, which binds the parts and
 * is handed on to onPresentation. It also holds what the pointer, accessibility and inline-player
 * parts read: the body, the viewports, the inline modal state and its revision, the player leases,
 * the pointer menu origin, the open rename header and the playback reveal of a notification tap.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Matrix
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.R
import app.garravan.reverb.LibraryDeletionState
import app.garravan.reverb.LibraryListItem
import app.garravan.reverb.NativeActivityAccessibilityManager
import app.garravan.reverb.NativeLibraryController
import app.garravan.reverb.NativeLibraryPresentation
import app.garravan.reverb.NativeMainAccessibility
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeRecordingRenameCallbacks
import app.garravan.reverb.OnboardingPointerGeometry
import app.garravan.reverb.RecordingEntity
import app.garravan.reverb.RecordingTileHandoffController
import app.garravan.reverb.SavePhase
import app.garravan.reverb.viewEnvironment
import garravan.ui.reverb.LibraryBodyMode
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbLibraryStatusLabels
import garravan.ui.reverb.ReverbLibraryPullRefreshIndicator
import garravan.ui.reverb.WaveformContainer
import garravan.ui.common.SlotHolder3
import garravan.ui.reverb.library.LibraryRecordingRowActions
import garravan.ui.reverb.library.ReverbLibraryRecordingRow
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.unit.DensityWithConverter
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope

class ReverbLibraryScreenContent internal constructor(
    context: Context,
    var environment: ReverbEnvironment,
    var input: NativeLibraryScreenInput,
    val lifecycleOwner: LifecycleOwner,
    val dispatcher: OnBackPressedDispatcher,
    val accessibilityManager: NativeActivityAccessibilityManager,
    val inputRoot: NativeMainScreenView,
    val frames: MonotonicFrameClock,
    val animationScope: CoroutineScope,
    nestedScroll: NativeVerticalNestedHost,
    internal val savedPosition: NativeLibrarySavedScrollPosition?,
    val windowText: OnboardingPointerGeometry,
    val sourceNode: NativeMainAccessibility,
    val scrollEvents: ReverbAudioChoices,
    private val onPresentation: (NativeLibraryPresentation) -> Any?,
) : FrameLayout(context), LibraryListWorkObserver, AutoCloseable {
    /** The token and generation of the playback request being revealed (a saved-recording tap). */
    class PlaybackReveal {
        var mutableActiveIds: String? = null
        var activeIds: String? = null
        var activeGenerations: Any? = null
        var lock: Any? = null
        var nextGeneration = 0L
    }

    var closed = false
        private set
    private val density get() = (environment.theme.density as DensityWithConverter).density

    /** Pull-to-refresh over the outer nested scroll; a completed pull refreshes with the spinner. */
    val pull = NativeLibraryPullRefreshOwner(animationScope, environment.theme.density as DensityWithConverter, nestedScroll) {
        owner.refresh(true)
    }

    /** The list and status viewports scroll through the pull first, then the outer host. */
    val nestedScroll: NativeVerticalNestedHost get() = pull.nested

    internal val toolbar = ReverbLibraryToolbarView(context, environment, inputRoot)
    internal val refreshIndicator = ReverbLibraryPullRefreshIndicator(
        context, environment, pull, frames, animationScope, ::animatorDurationScale,
    )
    /** The row-state holder: pending is the current NativeLibraryRowState, nextGeneration its revision. */
    private val rowUpdates = RecordingTileHandoffController()
    val list = ReverbLibraryListView(context, environment, animationScope, inputRoot, rowUpdates, this, System.nanoTime())
    /** Built when the body first shows a status (loading, failed or empty). */
    var status: ReverbLibraryStatusView? = null
        private set
    var undo: ReverbLibraryUndoCard? = null
        private set
    var listVisible = false
        private set

    /** The view the pointer binding treats as the Library's root. */
    val bodyPointerView: View = WaveformContainer(this, context)

    internal var presentation: NativeLibraryPresentation? = null
        private set
    internal var renameHeader: LibraryRenameHeader? = null
    var inlineInfoActive = false
        private set
    var inlineModalActive = false
        private set
    /** Moves on each change of the inline modal state, so pointer nodes are rebuilt. */
    var inlinePointerRevision = 0L
        private set
    val inlineBackdropVisible: Boolean get() = inlineModalActive
    val pointerInputActive: Boolean get() = !closed && input.owner.active
    val pointerEnvironment: ReverbEnvironment get() = environment
    /** A new dismiss action restarts an edge gesture in progress. */
    val pointerDismissKey: Any? get() = input.dismiss
    var pointerMenuOrigin: Any? = null
    val leases = LinkedHashSet<NativeLibraryPlayerLease>()
    val playbackReveal = PlaybackReveal()

    var selectionBackActive = false
    var selectionBackProgress = 0f
    var selectionBackDirection = 1f

    /** Scratch for remapping generic motion events into the inline list. */
    val spotlightWindowLocation = IntArray(2)
    val spotlightWindowTransform = Matrix()
    val spotlightMotionTransform = Matrix()

    /** The list's recycler, its only child. */
    val listViewport: NativeSourceRecyclerView? get() = list.list
    val statusViewport: NativeVerticalViewport? get() = status?.statusViewport

    val owner = NativeLibraryController(
        context, this, lifecycleOwner, animationScope, frames, accessibilityManager, input.owner, ::deliver,
    )

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(bodyPointerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        (bodyPointerView as WaveformContainer).addView(list)
        bodyPointerView.addView(refreshIndicator)
        list.currentActions = LibraryRecordingRowActions(
            ReverbLibraryScreenContentRowAction(this, 0),
            ReverbLibraryScreenContentRowAction(this, 1),
            ReverbLibraryScreenContentRowAction(this, 2),
            null,
        )
        setOnGenericMotionListener(ReverbLibraryScreenContentGenericMotionListener(this))
        pull.attach()
        bindInsets()
    }

    fun dp(value: Float): Int = (value * density).roundToInt()

    override fun getContent(): ReverbLibraryScreenContent = this
    override fun getBackDispatcher(): OnBackPressedDispatcher = dispatcher
    override fun getFrameClock(): MonotonicFrameClock = frames
    override fun getDurationScale(): Function0<Float> = ::animatorDurationScale

    private fun animatorDurationScale(): Float =
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)

    // The refresh hands the failed saves back to the service's recovery, which writes them again.
    override fun retryFailedSaves() = owner.refresh(showSpinner = true, removeCompletedOutputConflict = true)

    override fun rowNodesChanged() = changedNodes()

    /** Rows, leases or the rename header changed their pointer or accessibility nodes. */
    fun changedNodes() {
        if (!closed) inputRoot.requestRender()
    }

    /** A recording the list may act on: known to the controller and not waiting for deletion. */
    fun currentRecording(id: String): RecordingEntity? =
        owner.recordings.firstOrNull { it.id == id && !owner.pendingDeletions.containsKey(id) }

    fun dismissFromEdge() {
        if (!closed) input.dismiss.invoke()
    }

    fun sourceClip(view: View): NativeTextSemanticsClip? = toolbar.sourceClip(view)

    /** Takes the window's newest input and environment; the controller sees the new owner part. */
    fun bind(input: NativeLibraryScreenInput, environment: ReverbEnvironment) {
        if (closed) return
        val inputChanged = input != this.input
        this.input = input
        if (input.owner != owner.input) {
            owner.input = input.owner
            owner.invalidate()
        }
        if (environment !== this.environment) {
            this.environment = environment
            toolbar.setEnvironment(environment)
            status?.setEnvironment(environment)
            requestLayout()
        }
        if (inputChanged) presentation?.let { bindToolbar(it) }
        bindInsets()
    }

    /** The list's first row starts below the top bar drawn over it and keeps clear of the scaffold's side and bottom insets; rows scroll on under the bar (clipToPadding off). */
    private fun bindInsets() {
        val insets = input.scaffoldInsets
        val top = (environment.theme.appearance as garravan.ui.components.NativeUiAppearance).toolbars.compactHeightPx(density)
        list.list.setPadding(insets.left, top, insets.right, insets.bottom)
    }

    /** The controller's delivery: a fresh presentation from its state. */
    private fun deliver() {
        val c = owner
        val visible = c.recordings.filterNot { c.pendingDeletions.containsKey(it.id) }
        val selected = c.selectedIds.keys.toSet()
        publish(
            NativeLibraryPresentation(
                LibraryNativeListState(
                    visible, selected, selected.isNotEmpty(), c.activeMutationRecordingIds,
                    c.localTrimBusyOwners.values.toSet(), c.expandedRecordingOwner, c.trimRequestRecordingId,
                    c.input.active, c.infoRecording?.id, c.renameRecording?.id, c.playingRecording, c.waveformCatalogReady,
                ),
                visible, c.hasLoaded, c.loadFailed, c.isRefreshing, selected.size,
                selected.any { it in c.activeMutationRecordingIds },
                c.deletionState.phase == LibraryDeletionState.Phase.IDLE || c.deletionState.phase == LibraryDeletionState.Phase.UNDO,
                c.undoNotice,
                c.contextMenuRecordingId?.let { id -> visible.firstOrNull { it.id == id } },
                c.renameRecording,
                c.infoRecording,
            ),
        )
    }

    internal fun publish(presentation: NativeLibraryPresentation) {
        if (closed) return
        this.presentation = presentation
        val modal = presentation.renameRecording != null || presentation.infoRecording != null
        if (modal != inlineModalActive || (presentation.infoRecording != null) != inlineInfoActive) inlinePointerRevision++
        inlineModalActive = modal
        inlineInfoActive = presentation.infoRecording != null
        if (pull.isRefreshing != presentation.isRefreshing) {
            pull.isRefreshing = presentation.isRefreshing
            pull.bind()
        }
        bindToolbar(presentation)
        bindRename(presentation.renameRecording)
        bindBody(presentation)
        bindUndo(presentation)
        bindMenu(presentation.menuRecording)
        bodyPointerView.requestLayout()
        onPresentation(presentation)
    }

    private val menuHost by lazy { ReverbActionMenuHost(environment.viewEnvironment(), frames, animationScope) }
    private var menu: ReverbLibraryScreenContentMenuLifetime? = null

    /** The context menu of menuRecording, anchored on its row (the long-pressed one when known); dismissing it clears contextMenuRecordingId. */
    private fun bindMenu(recording: RecordingEntity?) {
        val anchor = recording?.let { r ->
            ((pointerMenuOrigin as? SlotHolder3)?.takeIf { it.mMetadataRepo == r.id }?.mSpanFactory ?: list.attachedRecordingAnchor(r.id)
                // Right after submit the rows wait for layout, found only by their stable id.
                ?: list.rows.recordingsById[r.id]?.let { list.list.findViewHolderForItemId(it.stableId)?.itemView }) as? ReverbLibraryRecordingRow
        }
        val current = menu
        if (current != null && (recording == null || current.id != recording.id || current.anchor !== anchor)) {
            menu = null
            menuHost.dismiss(current.identity)
        }
        if (recording == null || anchor == null) return
        val lifetime = menu ?: ReverbLibraryScreenContentMenuLifetime(recording.id, anchor).also { menu = it }
        val palette = environment.viewEnvironment().palette
        val actions = listOf(
            R.string.rename_recording to ReverbIcon.Edit, R.string.recording_info to ReverbIcon.Info,
            R.string.share_recording to ReverbIcon.Share, R.string.trim_recording to ReverbIcon.Trim,
            R.string.delete_recording to ReverbIcon.Delete, R.string.recording_select to ReverbIcon.MultiSelect,
        ).mapIndexed { classId, (label, icon) ->
            val color = if (icon == ReverbIcon.Delete) palette.error else palette.onSurface
            val iconColor = if (icon == ReverbIcon.Delete) palette.error else palette.onSurfaceVariant
            ReverbMenuAction(context.getString(label), icon, color, iconColor, true, ReverbLibraryScreenContentRecordingAction(this, recording, classId.toByte()))
        }
        menuHost.show(lifetime.identity, anchor, actions, palette.surfaceContainerHigh) { owner.contextMenuRecordingId = null }
    }

    /** The inline rename header of renameRecording, which its row shows above itself; closed when the rename ends. */
    private fun bindRename(recording: RecordingEntity?) {
        val current = renameHeader
        if (current != null && current.recordingId != recording?.id) {
            renameHeader = null
            current.presentation.close()
        }
        if (recording == null || renameHeader != null) return
        val callbacks = NativeRecordingRenameCallbacks(
            FunctionReferenceAdapter(0, owner, NativeLibraryController::class.java, "closeRename", "closeRename()V", 0, 22),
            ReverbLibraryScreenContentRenameCompletedRef(owner),
            // An uncertain rename closes the field; the refresh lists the catalog's name.
            { owner.renameRecording = null; owner.refresh(false) },
        )
        lateinit var presentation: NativeLibraryRenamePresentation
        presentation = NativeLibraryRenamePresentation(
            this, environment, recording, owner.input.active, lifecycleOwner, animationScope, callbacks, ::changedNodes,
        ) { list.revealRenameHeader(presentation.view, presentation.view.editor, presentation.view.outlinedField, presentation.owner.state.error != null) }
        renameHeader = LibraryRenameHeader(recording.id, presentation)
    }

    private fun bindToolbar(presentation: NativeLibraryPresentation) {
        toolbar.bind(
            LibraryToolbarState(
                presentation.selectedCount, presentation.selectionHasBusyMutation, presentation.acceptsDeletions,
                input.hasIncidents, presentation.selectedCount == 0, selectionBackActive, selectionBackProgress,
                selectionBackDirection,
            ),
            toolbarActions(),
        )
    }

    fun toolbarActions(): LibraryToolbarActions = LibraryToolbarActions(
        { input.dismiss.invoke(); Unit },
        { input.brand.invoke(); Unit },
        { input.incidents.invoke(); Unit },
        { input.settings.invoke(); Unit },
        ReverbLibraryScreenContentClearSelectionRef(owner),
        ReverbLibraryScreenContentShareSelectedRef(owner),
        ReverbLibraryScreenContentDeleteSelectedRef(owner),
    )

    /** The list shows once something is listed; before that, and on failure, the status view. */
    private fun bindBody(presentation: NativeLibraryPresentation) {
        // Suppressed saves are not listed (see listItems), so they leave the list hidden.
        listVisible = presentation.recordings.isNotEmpty() || owner.pendingSaves.any { !it.suppressed }
        list.visibility = if (listVisible) VISIBLE else GONE
        // The status view is built when first needed; it binds LOADING, FAILED (retry: owner.refresh(true)) or EMPTY.
        if (!listVisible) {
            val view = status ?: ReverbLibraryStatusView(
                context, environment, frames, animationScope, nestedScroll, inputRoot,
                ReverbLibraryStatusLabels({ context.getString(R.string.recordings_refresh_failed) }, { context.getString(R.string.library_retry) }),
                ::animatorDurationScale,
            ).also { status = it; (bodyPointerView as WaveformContainer).addView(it, 0) }
            val mode = when {
                presentation.loadFailed -> LibraryBodyMode.FAILED
                !presentation.hasLoaded -> LibraryBodyMode.LOADING
                else -> LibraryBodyMode.EMPTY
            }
            view.bind(mode, null) { owner.refresh(true) }
        }
        status?.let { it.visibility = if (listVisible) GONE else VISIBLE }
        val c = owner
        val rows = NativeLibraryRowState(
            presentation.list.selectedIds, presentation.list.selectionActive,
            presentation.list.activeMutationIds + presentation.list.localOperationBusyIds,
            c.expandedRecordingOwner?.recordingId, c.expandedRecordingOwner, c.trimRequestRecordingId, c.input.active,
            c.infoRecording?.id, c.renameRecording?.id, c.playingRecording, c.waveformCatalogReady,
        )
        if (rows != rowUpdates.pending) {
            rowUpdates.pending = rows
            rowUpdates.nextGeneration++
        }
        list.submit(listItems(presentation.recordings))
    }

    /** Pending saves first, then the recordings under one header per calendar day (long date format). */
    private fun listItems(recordings: List<RecordingEntity>): List<LibraryListItem> {
        val dateFormat = android.text.format.DateFormat.getLongDateFormat(context)
        var previousDate = ""
        return buildList {
            owner.pendingSaves.filterNot { it.suppressed }.forEach { add(LibraryListItem.Pending(it)) }
            // A failed save is offered again below the pending saves.
            if (owner.pendingSaves.any { !it.suppressed && it.phase == SavePhase.FAILED }) add(LibraryListItem.RetryFailedSaves)
            for (recording in recordings) {
                val date = dateFormat.format(java.util.Date(recording.startedAtMillis))
                if (date != previousDate) {
                    add(LibraryListItem.Header(date))
                    previousDate = date
                }
                add(LibraryListItem.Recording(recording))
            }
        }
    }

    private fun bindUndo(presentation: NativeLibraryPresentation) {
        val body = bodyPointerView as WaveformContainer
        if (presentation.undo != null && undo == null) {
            undo = ReverbLibraryUndoCard(context, environment.viewEnvironment(), inputRoot).also { body.addView(it) }
        } else if (presentation.undo == null) {
            undo?.let { undo = null; body.removeView(it) }
        }
        val notice = presentation.undo
        undo?.row?.let { row ->
            if (notice != null) {
                val viewEnvironment = environment.viewEnvironment()
                row.message.setText(notice.message)
                row.action.bind(viewEnvironment, context.getString(R.string.undo), viewEnvironment.palette.primary, ReverbLibraryScreenContentExternalSyntheticLambda15(this, notice))
            }
        }
        val undoVisible = owner.input.active && presentation.undo != null
        if (undoVisible != lastUndoVisible) {
            lastUndoVisible = undoVisible
            owner.input.callbacks.onUndoVisibleChange.invoke(undoVisible)
        }
    }
    private var lastUndoVisible = false

    override fun close() {
        if (closed) return
        closed = true
        for (lease in leases.toList()) lease.closePresentation()
        leases.clear()
        renameHeader?.let { renameHeader = null; it.presentation.close() }
        pull.close()
        menuHost.close()
        owner.close()
    }
}
