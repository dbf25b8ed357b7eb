/*
 * Turns a library snapshot of date headers, recordings, pending saves, recovery notices and a
 * retry action into RecyclerView rows. makeEntry gives each item a string key and keeps its stable
 * id from the previous snapshot. onBindViewHolder picks the row kind from the entry's fields, and
 * recording rows take their state from rowUpdates.pending through presentation. refresh rebinds a
 * recording row only when the generation, formatting revision, waveform permission or play state
 * has moved. Attach, detach and recycle start and stop pending-save motion and the recording row's
 * lifetime, and most changes end with rowNodesChanged.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.InlinePlaybackRowOwner
import app.garravan.reverb.LibraryListItem
import app.garravan.reverb.LibraryListSnapshot
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.R
import app.garravan.reverb.RecordingTileHandoffController
import app.garravan.reverb.SavePhase
import app.garravan.reverb.formatRecordingStartTimestamp
import app.garravan.reverb.formatSavedRecordingDuration
import app.garravan.reverb.formatShortFileSize
import app.garravan.reverb.safeReportedErrorDetail
import app.garravan.reverb.samePlaybackRecording
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupEdges
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbLibraryHeaderView
import garravan.ui.reverb.ReverbLibraryTextAction
import garravan.ui.reverb.library.LibraryRecordingRow
import garravan.ui.reverb.library.ReverbLibraryRecordingRow
import garravan.ui.unit.DensityWithConverter
import garravan.ui.scroll.NativeSourceRecyclerView
import app.garravan.reverb.PendingSave
import app.garravan.reverb.sameRecordingActionTarget
import garravan.ui.reverb.library.LibraryRecordingRowActions

/**
 * formattingRevision is fixed for the life of this view and is compared with each recording
 * holder's bound revision, so text formatted under a different revision is never reused.
 */
class ReverbLibraryListView(
    context: Context,
    val environment: ReverbEnvironment,
    val animationScope: CoroutineScope,
    val nativeInputRoot: NativeMainScreenView,
    val rowUpdates: RecordingTileHandoffController,
    val workObserver: LibraryListWorkObserver,
    private val formattingRevision: Long,
) : FrameLayout(context) {
    /** The row actions the screen sets; the guarded actions read them at call time. */
    var currentActions = LibraryRecordingRowActions(null, null, null, null)

    /** The recycler that shows the rows; it is this view's only child. */
    val list = NativeSourceRecyclerView(context)
    val rows = LibraryRowsAdapter()

    init {
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = rows
        addView(list, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Shows [items] in this order. A key seen before keeps its stable id, and every bound row is
     * rebound against the current row state.
     */
    fun submit(items: List<LibraryListItem>) {
        val previous = LinkedHashMap<String, Entry>()
        rows.entries.forEach { previous[it.key] = it }
        val next = AdapterEntries()
        items.forEachIndexed { index, item -> next += rows.makeEntry(items, index, item, previous) }
        rows.entries = next
        rows.recordingsById = next.mapNotNull { entry -> entry.recording?.let { it.id to entry } }.toMap()
        rows.notifyDataSetChanged()
    }

    /** The recording a playback request waits to reveal; null when no reveal is pending. */
    var pendingRecordingRevealId: String? = null
    /** Told when a pending reveal is cancelled; cleared when the list is disposed. */
    var onPendingRecordingRevealCancelled: (() -> Unit)? = null

    /** Drops a pending reveal, so the list no longer moves to it, and reports the cancellation. */
    fun cancelPendingRecordingReveal() {
        if (pendingRecordingRevealId == null) return
        pendingRecordingRevealId = null
        onPendingRecordingRevealCancelled?.invoke()
    }

    /** The attached row showing [recordingId], the anchor of its pointer menu; null when not attached. */
    fun attachedRecordingAnchor(recordingId: String): View? {
        val position = rows.recordingIndex(recordingId)
        if (position < 0) return null
        return list.findViewHolderForAdapterPosition(position)?.itemView?.takeIf { it.isAttachedToWindow }
    }

    /** Scrolls the list so an attached rename header's field shows; with an error, the whole outlined field. */
    fun revealRenameHeader(header: View, field: View, outlinedField: View, error: Boolean) {
        if (!header.isAttachedToWindow) return
        val target = if (error) outlinedField else field
        target.requestRectangleOnScreen(Rect(0, 0, target.width, target.height), false)
    }

    /**
     * Handed to the rows, so a row keeps the same action objects across binds; each forwards to the
     * matching current action, if there is one.
     */
    val guardedActions = LibraryRecordingRowActions(
        { id -> currentActions.activate?.invoke(id) },
        { id -> currentActions.longClick?.invoke(id) },
        { id -> currentActions.leadingLongClick?.invoke(id) },
        { x, y -> currentActions.pointerLongClick?.invoke(x, y) },
    )


    /**
     * Each position maps to one Entry in entries, and the entry's fields decide the view type, the
     * stable id and what gets bound.
     */
    inner class LibraryRowsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Only ever grows, so a key that was not in the previous snapshot gets an id that no
         * earlier row has used.
         */
        var nextStableId = 0L
        var snapshot: LibraryListSnapshot? = null
        var entries = AdapterEntries()
        /**
         * Read by refresh. A bound recording whose id is missing here has its holder retired
         * rather than rebound.
         */
        var recordingsById: Map<String, Entry> = emptyMap()

        init {
            // RecyclerView rejects a change to stable ids once the adapter has observers, so this
            // is set during construction.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = entries.size

        /**
         * Returns the id makeEntry kept for this key. An unchanged recording therefore reports the
         * same id in every snapshot.
         */
        override fun getItemId(position: Int): Long = entries[position].stableId

        /**
         * Footer is tested first. Recovery-status entries carry header text, so they get header
         * type 0, and an entry with none of these flags is a recording.
         */
        override fun getItemViewType(position: Int): Int = when {
            entries[position].footer -> 2
            entries[position].header != null -> 0
            entries[position].pendingSave != null -> 3
            entries[position].retryFailedSaves -> 4
            else -> 1
        }

        /**
         * Example: a recording "a" gets the key "recording:a". If the previous map held stableId 7
         * under that key it keeps 7. Otherwise it takes nextStableId and the counter moves on.
         * Edges mark the first and last rows of a run of the same kind. For [Header, Rec, Rec,
         * Header], index 1 gets (true, false) and index 2 gets (false, true). getOrNull yields
         * null past either end, and null is not a Recording, so the list ends also count as edges.
         */
        fun makeEntry(
            items: List<LibraryListItem>,
            index: Int,
            item: LibraryListItem,
            previous: LinkedHashMap<String, Entry>,
        ): Entry {
            // Keys are prefixed by kind, so a header and a recording with the same text or id
            // cannot collide.
            val key = when (item) {
                is LibraryListItem.Header -> "header:" + item.dateLabel
                is LibraryListItem.Recording -> "recording:" + item.recording.id
                is LibraryListItem.Pending -> "save-job:" + item.save.id
                is LibraryListItem.SaveRecoveryStatus ->
                    if (item.catalog) "library-catalog-recovery" else "save-job-recovery"
                LibraryListItem.RetryFailedSaves -> "save-jobs-retry"
            }
            // Rows keep their stable id across snapshots so RecyclerView can animate them in place.
            val stableId = previous[key]?.stableId ?: nextStableId++
            return when (item) {
                is LibraryListItem.Header -> Entry(key, stableId, header = item.dateLabel)
                is LibraryListItem.Pending -> Entry(
                    key,
                    stableId,
                    pendingSave = item.save,
                    edges = NativeGroupEdges(
                        0,
                        items.getOrNull(index - 1) !is LibraryListItem.Pending,
                        items.getOrNull(index + 1) !is LibraryListItem.Pending,
                        false,
                        false,
                    ),
                )
                is LibraryListItem.SaveRecoveryStatus ->
                    Entry(key, stableId, header = item.message, alwaysCompactHeader = true)
                LibraryListItem.RetryFailedSaves -> Entry(key, stableId, retryFailedSaves = true)
                is LibraryListItem.Recording -> Entry(
                    key,
                    stableId,
                    recording = item.recording,
                    edges = NativeGroupEdges(
                        0,
                        items.getOrNull(index - 1) !is LibraryListItem.Recording,
                        items.getOrNull(index + 1) !is LibraryListItem.Recording,
                        false,
                        false,
                    ),
                )
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemView = holder.itemView
            val entry = entries[position]
            val pendingHolder = holder as? PendingSaveHolder
            // This is the save bound by the previous bind. It is read here before the assignment
            // near the end of this method overwrites it.
            val boundSave = pendingHolder?.boundSave
            // A pending save whose progress alone moved keeps the same row nodes.
            val onlyProgressChanged = boundSave != null &&
                entry.pendingSave?.let { pendingSaveOnlyProgressChanged(boundSave, it) } == true
            val isRecording = holder is RecordingHolder
            if (!isRecording) {
                workObserver
            }
            val pendingSave = entry.pendingSave
            if (entry.footer) {
                // The footer is a fixed 84 density units tall. At a density of 2.75 that comes to
                // 231 pixels. This replaces the WRAP_CONTENT params set in onCreateViewHolder.
                itemView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    (84f * (environment.theme.density as DensityWithConverter).density).roundToInt(),
                )
            } else if (entry.retryFailedSaves) {
                (itemView as ReverbLibraryTextAction).bind(
                    environment,
                    context.getString(R.string.library_retry),
                ) { workObserver.retryFailedSaves() }
            } else if (pendingSave != null) {
                val presentation = (holder as PendingSaveHolder).presentation
                val progress = presentation.progress
                // Active only when pending state exists and reports screenActive. With no state
                // the progress is treated as inactive.
                val active = (rowUpdates.pending as NativeLibraryRowState?)?.screenActive == true
                presentation.active = active
                progress.setPresentationActive(active)
                presentation.updateMotion()
                val edges = entry.edges
                val id = pendingSave.id
                val row = presentation.row
                row.setEnvironment(environment)
                val palette = environment.theme.palette as NativeColorScheme
                progress.setColor(palette.primary)
                val phase = pendingSave.phase
                // Failed saves show no progress slot.
                row.setSummarySlots(if (phase == SavePhase.FAILED) null else progress, null)
                val rowContext = presentation.context
                val phaseLabel = rowContext.getString(
                    when (phase) {
                        SavePhase.QUEUED -> R.string.save_job_queued
                        SavePhase.SAVING -> R.string.save_job_materializing
                        SavePhase.RECOVERING -> R.string.save_job_recovering
                        SavePhase.FAILED -> R.string.save_job_failed
                    },
                )
                val errorDetail = safeReportedErrorDetail(512, pendingSave.error)
                // A null error becomes an empty string, and blank parts are then filtered out. A
                // queued save with no error and no codec summary reads as just the phase and the
                // duration joined by a bullet.
                val summary = listOf(
                    phaseLabel,
                    errorDetail ?: "",
                    formatSavedRecordingDuration(rowContext, pendingSave.durationMillis),
                    pendingSave.codecSummary,
                ).filter { !it.isBlank() }.joinToString(" \u2022 ")
                // The row id uses the same "save-job:" prefix as the entry key. All selection,
                // expansion and playing flags are false, and no actions are given.
                row.bind(
                    LibraryRecordingRow(
                        "save-job:$id",
                        pendingSave.displayName,
                        summary,
                        formatRecordingStartTimestamp(rowContext, pendingSave.startedAtMillis),
                        false,
                        false,
                        false,
                        edges,
                        false,
                        null,
                        false,
                    ),
                    presentation.noActions,
                )
                // Primary colour at low alpha for the progress fill.
                presentation.overlayColor = palette.primary and 0xffffff or 0x22000000
                // When the presentation is reused for another save, the old driver is closed and
                // the fill is reset to zero. The new save's bar therefore starts empty instead of
                // animating from the previous save's level.
                if (presentation.identity != id) {
                    presentation.driver?.close()
                    presentation.driver = null
                    presentation.identity = id
                    presentation.target = 0f
                    presentation.fill.snapTo(0f)
                }
                // The target only grows while a save is in progress. If the target is 0.4 and 0.3
                // is reported, it stays 0.4. A report of 1.0 is clamped to 0.99. A missing or
                // non-finite report keeps the old target. A failed save resets it to 0.
                val target = presentation.target
                var fill = 0f
                if (phase != SavePhase.FAILED) {
                    val reported = pendingSave.progress?.takeIf { it.isFinite() }
                    if (reported != null) {
                        // Never shows a full bar before the save has finished.
                        fill = reported.coerceIn(0f, 0.99f)
                    }
                    fill = max(target, fill)
                }
                // The new target is stored before updateMotion and paint run, so both use it.
                presentation.target = fill
                presentation.updateMotion()
                presentation.paint()
            } else if (isRecording) {
                (holder as RecordingHolder).bind(presentation(entry, null))
            } else {
                val headerView = itemView as ReverbLibraryHeaderView
                headerView.setEnvironment(environment)
                // Throws if the entry carries no header. Both header and recovery-status entries
                // set this field.
                val header = checkNotNull(entry.header)
                // The first row and every recovery notice use the compact top.
                val compact = entry.alwaysCompactHeader || position == 0
                headerView.label.text = header
                // Layout is requested only when the compact flag actually flips.
                if (headerView.compactTop != compact) {
                    headerView.compactTop = compact
                    headerView.requestLayout()
                }
            }
            // This records the save for the next onlyProgressChanged check. Non-pending holders
            // have no field to update.
            pendingHolder?.boundSave = pendingSave
            // A progress-only change on the same save skips rowNodesChanged. Every other bind
            // reports it.
            if (!onlyProgressChanged) {
                workObserver.rowNodesChanged()
            }
        }

        /**
         * View types match getItemViewType. The remaining type, the footer, becomes a plain spacer
         * hidden from accessibility.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val holder: RecyclerView.ViewHolder = when (viewType) {
                0 -> object : RecyclerView.ViewHolder(ReverbLibraryHeaderView(context, environment)) {}
                1 -> RecordingHolder(
                    ReverbLibraryRecordingRow(context, environment, animationScope, nativeInputRoot),
                )
                3 -> PendingSaveHolder(
                    LibraryPendingSaveRowPresentation(context, environment, animationScope, nativeInputRoot),
                )
                4 -> object : RecyclerView.ViewHolder(
                    ReverbLibraryTextAction(context, environment, nativeInputRoot, false),
                ) {}
                else -> {
                    val spacer = View(context)
                    spacer.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    object : RecyclerView.ViewHolder(spacer) {}
                }
            }
            holder.itemView.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            return holder
        }

        /**
         * State may have moved while the row was off screen, so pending rows re-read whether they
         * are active, and recording rows are refreshed before being marked attached.
         */
        override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
            val pendingHolder = holder as? PendingSaveHolder
            if (pendingHolder != null) {
                val presentation = pendingHolder.presentation
                val active = (rowUpdates.pending as NativeLibraryRowState?)?.screenActive == true
                presentation.active = active
                presentation.progress.setPresentationActive(active)
                presentation.updateMotion()
            }
            val recordingHolder = holder as? RecordingHolder
            if (recordingHolder != null) {
                refresh(recordingHolder)
                recordingHolder.presentationAttached(true)
            }
            workObserver.rowNodesChanged()
        }

        /**
         * Detached pending rows are forced inactive so that their motion stops while off screen.
         */
        override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
            val pendingHolder = holder as? PendingSaveHolder
            if (pendingHolder != null) {
                val presentation = pendingHolder.presentation
                presentation.active = false
                presentation.progress.setPresentationActive(false)
                presentation.updateMotion()
            }
            (holder as? RecordingHolder)?.presentationAttached(false)
            workObserver.rowNodesChanged()
        }

        /**
         * Clearing boundSave means the next bind of this holder is never treated as progress-only.
         * The presentation is closed here, and recording holders are retired.
         */
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            (holder as? RecordingHolder)?.retire()
            val pendingHolder = holder as? PendingSaveHolder
            if (pendingHolder != null) {
                pendingHolder.boundSave = null
                pendingHolder.presentation.close()
            }
        }

        /**
         * Builds the row model for a recording entry from rowUpdates.pending. It throws if the
         * entry has no recording, no edges or there is no pending state. Example: with the info
         * panel open on "b", row "b" is expanded, enabled and labelled with the hide action. Row
         * "a" is disabled and renameBlocked. Waveform reads are allowed for every row except the
         * expanded one, unless the state allows them for all.
         */
        fun presentation(entry: Entry, previous: LibraryRecordingRow?): Entry {
            val recording = checkNotNull(entry.recording)
            val id = recording.id
            val state = checkNotNull(rowUpdates.pending as NativeLibraryRowState?)
            val expandedRecordingId = state.expandedRecordingId
            val infoOpen = state.infoRecordingId == id
            val renaming = state.renameRecordingId == id
            // The recording whose info or rename panel is open locks out the other rows.
            val lockedRecordingId = state.infoRecordingId ?: state.renameRecordingId
            val expanded = infoOpen || expandedRecordingId == id
            // Reusing the previous row's subtitle and timestamp avoids reformatting. Otherwise the
            // subtitle is the duration and the short file size joined by a bullet.
            val subtitle = previous?.subtitle
                ?: (formatSavedRecordingDuration(context, recording.durationMillis) + " \u2022 " +
                    formatShortFileSize(recording.sizeBytes))
            val timestamp = previous?.timestamp
                ?: formatRecordingStartTimestamp(context, recording.startedAtMillis)
            val selected = id in state.selectedIds
            val selectionActive = state.selectionActive
            // The row being renamed is itself disabled, and blocked ids are always disabled.
            val enabled = id !in state.blockedIds && !renaming &&
                (lockedRecordingId == null || lockedRecordingId == id)
            val edges = checkNotNull(entry.edges)
            val playing = state.playingRecording?.let { samePlaybackRecording(it, recording) } == true
            val actionLabel = if (infoOpen) context.getString(R.string.recording_details_hide) else null
            val row = LibraryRecordingRow(
                recording.id,
                recording.displayName,
                subtitle,
                timestamp,
                selected,
                selectionActive,
                enabled,
                edges,
                expanded,
                actionLabel,
                playing,
            )
            // The inline playback owner is passed only to the expanded row. Every other row gets
            // null.
            val expandedOwner = state.expandedOwner as InlinePlaybackRowOwner?
            val owner = if (expandedOwner != null && expanded) expandedOwner else null
            return entry.copy(
                row = row,
                expandedOwner = owner,
                waveformReadAllowed = state.waveformReadAllowed || expandedRecordingId != id,
                trimRequested = state.trimRequestRecordingId == id,
                screenActive = state.screenActive,
                info = infoOpen,
                rename = renaming,
                modalHidden = lockedRecordingId != null && lockedRecordingId != id,
            )
        }

        /**
         * Returns -1 when no entry holds that recording.
         */
        fun recordingIndex(id: String): Int = entries.indexOfFirst { it.recording?.id == id }

        /**
         * Returns without effect if the holder has no bound recording.
         */
        fun refresh(holder: RecordingHolder) {
            val current = holder.binding ?: return
            val recording = current.recording ?: return
            val id = recording.id
            val entry = recordingsById[id]
            // The recording has left the current snapshot, so the holder is retired instead of
            // rebound.
            if (entry == null) {
                holder.retire()
                return
            }
            val latest = entry.recording
            val state = checkNotNull(rowUpdates.pending as NativeLibraryRowState?)
            // Rebinding is skipped only when the holder was bound at the current generation and
            // formatting revision, its waveform permission is unchanged, and its playing flag
            // still matches. Any one difference falls through to a full bind.
            if (holder.boundRevision == rowUpdates.nextGeneration &&
                holder.boundFormattingRevision == formattingRevision
            ) {
                val waveformReadAllowed = state.waveformReadAllowed || state.expandedRecordingId != id
                if (current.waveformReadAllowed == waveformReadAllowed) {
                    val row = current.row
                    if (row != null) {
                        val playing = state.playingRecording?.let {
                            samePlaybackRecording(it, checkNotNull(latest))
                        } == true
                        if (row.isPlaying == playing) {
                            return
                        }
                    }
                }
            }
            // Formatted text is reused only while formatting and the recording itself are unchanged.
            val reuseRow = holder.boundFormattingRevision == formattingRevision && recording === latest
            holder.bind(presentation(entry, if (reuseRow) current.row else null))
        }
    }

    /*
     * Binds library recording rows in a RecyclerView to entries and gives each expanded row an inline
     * expansion lease, either a player or an info presentation. bind compares the incoming entry with
     * the one the holder already has and retires the holder when the key or the recording target
     * changes. It then sets the header, actions and expansion, and hands the holder's attached flag to
     * the lease. presentationAttached rebinds the lease whenever attachment changes. releaseExpansion
     * and retire run every teardown step even when one throws, then rethrow the first failure.
     */
    /**
     * Inner so each holder can read the list's hosts, actions and revisions; a null binding means
     * the holder is unbound.
     */
    inner class RecordingHolder(
        val row: ReverbLibraryRecordingRow,
    ) : RecyclerView.ViewHolder(row) {
        var binding: Entry? = null
        var expansion: LibraryInlineExpansionLease? = null
        /**
         * Both revisions are set on every bind and reset to -1 by retire.
         */
        var boundRevision = -1L
        var boundFormattingRevision = -1L
        /**
         * Last value passed to presentationAttached; the lease is told it is screen-active only
         * while this is true.
         */
        var attached = false
        /**
         * Identifies the lease created by the current expansion, so an exit callback left over
         * from an earlier lease compares unequal and does nothing.
         */
        var expansionToken: Any? = null

        init {
            row.parentInterestedInDown = { true }
        }

        fun bind(binding: Entry) {
            val rowState = binding.row
            val recording = binding.recording
            val info = binding.info
            val view = this@ReverbLibraryListView
            val inlineHost = view.workObserver
            val existing = this.binding
            val existingRecording = existing?.recording
            requireNotNull(recording)
            // Retire on a new key, or on the same key with a different recording instance that is
            // not the same action target; a new instance with the same action target keeps its
            // lease.
            if (existing?.key != binding.key ||
                existingRecording != null && existingRecording !== recording &&
                !sameRecordingActionTarget(existingRecording, recording)
            ) {
                retire()
            }
            // An expanded row that switches between info and player mode drops its old lease, so
            // the creation step below builds the other kind.
            if (expansion != null && rowState != null && rowState.expanded && this.binding?.info != info) {
                releaseExpansion()
            }
            this.binding = binding
            boundRevision = view.rowUpdates.nextGeneration
            boundFormattingRevision = view.formattingRevision
            row.setEnvironment(view.environment)
            // From here the row state must be non-null, although the check above allowed null.
            requireNotNull(rowState)
            val id = rowState.recordingId
            // A modal hides the row and its descendants from accessibility; otherwise only the row
            // itself is skipped and its children stay reachable.
            row.importantForAccessibility =
                if (binding.modalHidden) {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            // The rename header is shown only when renaming and when the header belongs to this
            // recording id; in every other case it is cleared.
            row.setHeaderView(
                if (binding.rename) {
                    inlineHost.content.renameHeader
                        ?.takeIf { it.recordingId == id }
                        ?.let { it.presentation.view }
                } else {
                    null
                },
            )
            val guardedActions = view.guardedActions
            val currentActions = view.currentActions
            // Each guarded action is passed only if its current action exists. Long-click variants
            // are dropped in info mode, and pointer long-click also needs a plain long-click. For
            // example, with info true at most activate is non-null.
            row.bind(
                rowState,
                LibraryRecordingRowActions(
                    guardedActions.activate.takeIf {
                        currentActions.activate != null
                    },
                    guardedActions.longClick.takeIf {
                        currentActions.longClick != null && !info
                    },
                    guardedActions.leadingLongClick.takeIf {
                        currentActions.leadingLongClick != null && !info
                    },
                    guardedActions.pointerLongClick.takeIf {
                        currentActions.pointerLongClick != null &&
                            currentActions.longClick != null &&
                            !info
                    },
                ),
            )
            // A lease is built only for an expanded row that has none, and the captured token ties
            // the exit callback to this lease.
            if (rowState.expanded && expansion == null) {
                val token = Any().also { expansionToken = it }
                row.onExpansionExit = {
                    if (expansionToken === token) releaseExpansion()
                }
                val content = inlineHost.content
                val created: LibraryInlineExpansionLease =
                    if (info) {
                        // Info leases go on no lease list; only player leases are registered with
                        // the content.
                        NativeLibraryInfoLease(view.context, content.environment, content.animationScope)
                    } else {
                        val player =
                            NativeLibraryPlayerLease(
                                view.context,
                                id,
                                content.environment,
                                content.owner,
                                content.lifecycleOwner,
                                inlineHost.backDispatcher,
                                content.animationScope,
                                inlineHost.frameClock,
                                inlineHost.durationScale,
                                content.inputRoot,
                                content::changedNodes,
                            )
                        content.leases.add(player)
                        // Closing the expansion also removes the player from the screen's lease list.
                        object : LibraryInlineExpansionLease by player {
                            override fun closePresentation() {
                                content.leases.remove(player)
                                player.closePresentation()
                            }
                        }
                    }
                expansion = created
                row.setExpansionView(created.view)
                // The new lease starts with the holder's current attached flag.
                created.setPresentationAttached(attached)
            }
            val current = expansion
            if (current != null) {
                current.setEnvironment(view.environment)
                val owner = binding.expandedOwner
                val expanded = rowState.expanded
                // Screen-active requires the entry's screen flag, an expanded row and an attached
                // holder; all three must be true.
                current.bind(
                    recording,
                    owner,
                    expanded,
                    binding.screenActive && expanded && attached,
                    binding.trimRequested,
                    binding.waveformReadAllowed,
                )
            }
        }

        /**
         * Uses the same arguments as bind with the new attached value. It returns early when
         * unbound or without a lease, and reads a null row state as not expanded.
         */
        fun presentationAttached(value: Boolean) {
            attached = value
            expansion?.setPresentationAttached(value)
            val binding = binding ?: return
            val current = expansion ?: return
            val recording = requireNotNull(binding.recording)
            val rowState = binding.row
            val expanded = rowState != null && rowState.expanded
            current.bind(
                recording,
                binding.expandedOwner,
                expanded,
                binding.screenActive && expanded && value,
                binding.trimRequested,
                binding.waveformReadAllowed,
            )
        }

        /**
         * The token and exit callback are cleared first, so a callback fired during teardown finds
         * no match. The lease field is nulled before closing, so the holder holds no lease even if
         * closing throws.
         */
        fun releaseExpansion() {
            expansionToken = null
            row.onExpansionExit = null
            val held = expansion
            expansion = null
            // Both steps always run; the first failure is rethrown with later ones suppressed.
            var failure: Throwable? = null
            try {
                row.setExpansionView(null)
            } catch (e: Throwable) {
                failure = e
            }
            if (held != null) {
                try {
                    held.closePresentation()
                } catch (e: Throwable) {
                    if (failure == null) {
                        failure = e
                    } else if (e !== failure) {
                        failure.addSuppressed(e)
                    }
                }
            }
            if (failure != null) {
                throw failure
            }
        }

        /**
         * Binding and revisions are cleared before teardown, so the holder ends up unbound even if
         * releaseExpansion or unbind throws; the first failure wins and the second is suppressed.
         */
        fun retire() {
            row.setHeaderView(null)
            binding = null
            boundRevision = -1L
            boundFormattingRevision = -1L
            var failure: Throwable? = null
            try {
                releaseExpansion()
            } catch (e: Throwable) {
                failure = e
            }
            try {
                row.unbind()
            } catch (e: Throwable) {
                if (failure == null) {
                    failure = e
                } else if (e !== failure) {
                    failure.addSuppressed(e)
                }
            }
            if (failure != null) {
                throw failure
            }
        }
    }

    /**
     * Holder whose view is the presentation's row; boundSave records the save it last showed.
     */
    class PendingSaveHolder(
        val presentation: LibraryPendingSaveRowPresentation,
    ) : RecyclerView.ViewHolder(presentation.row) {
        var boundSave: PendingSave? = null
    }
}
