/*
 * Binds library recording rows in a RecyclerView to entries and gives each expanded row an inline
 * expansion lease, either a player or an info presentation. bind compares the incoming entry with
 * the one the holder already has and retires the holder when the key or the recording target
 * changes. It then sets the header, actions and expansion, and hands the holder's attached flag to
 * the lease. presentationAttached rebinds the lease whenever attachment changes. releaseExpansion
 * and retire run every teardown step even when one throws, then rethrow the first failure.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView

import app.garravan.reverb.PendingSave
import app.garravan.reverb.sameRecordingActionTarget

import garravan.ui.reverb.library.LibraryRecordingRowActions
import garravan.ui.reverb.library.ReverbLibraryRecordingRow

class ReverbLibraryListView(
    context: Context,
) : FrameLayout(context) {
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
            row.setParentInterestedInDown { true }
        }

        fun bind(binding: Entry) {
            val rowState = binding.row
            val recording = binding.recording
            val info = binding.info
            val view = this@ReverbLibraryListView
            val inlineHost = view.inlineHost
            view.workObserver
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
                row.setOnExpansionExit {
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
                                content.scope,
                                inlineHost.frameClock,
                                inlineHost.onPresentationDismissed,
                                content.inputRoot,
                                content.changedNodes,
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
            row.setOnExpansionExit(null)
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
