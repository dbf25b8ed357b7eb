/*
 * Keeps untyped fields that each method casts to the role it needs, so one class does four
 * separate jobs: loading and deleting incident history, gating native drag pointer events for an
 * interop view, flushing batches of pending items while collecting failures, and answering
 * accessibility queries for a plain text node. Which methods work depends on the constructor used,
 * because a field holding the wrong type fails its cast at runtime. The history methods share
 * onHiddenTerminal as the last published UI state, while dispatch and dispatchToView use it as the
 * interop dispatch state. flush and result share the pending and failed sets and the first error,
 * and performAction and populate share the window scope's cursor.
 */
package app.garravan.reverb

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.text.BreakIterator
import java.time.ZoneId
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import garravan.ui.input.phase.NativeAndroidInteropDispatch
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.text.MultiParagraph
import garravan.ui.text.view.NativePlainTextSegments.AbstractTextSegmentIterator
import garravan.ui.text.view.NativePlainTextSegments.LineTextSegmentIterator
import garravan.ui.text.view.NativePlainTextSegments.PageTextSegmentIterator
import garravan.ui.text.view.NativePlainTextSegments.ParagraphTextSegmentIterator
import garravan.ui.text.view.NativePlainTextSegments.WordTextSegmentIterator
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import garravan.ui.text.view.PlainTextAccessibilitySnapshot
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.text.view.PlainTextAccessibilityWindowScope.PendingTraversal

// The fields serve several roles; what each one holds depends on the constructor used.
@Suppress("UNCHECKED_CAST")
class RenameUiCallbackGate {
    /**
     * Holds the text View, the object whose registry impl gives the Context, the pointer handler
     * that takes a cancel flag, or the callback told about a failed flush.
     */
    @JvmField
    var onRenamed: Any? = null

    /**
     * Holds the accessibility window scope or the function that processes one flushed batch and
     * reports success.
     */
    @JvmField
    var onRejected: Any? = null

    /**
     * Holds the snapshot supplier, the pending set, the time zone supplier, or the callback run
     * while dispatching; it is never read as the same type twice in one role.
     */
    @JvmField
    var onUncertain: Any? = null

    /**
     * Holds the visibility predicate, the current IncidentHistoryUiState, the interop dispatch
     * state, or the first flush error, depending on the method.
     */
    @JvmField
    var onHiddenTerminal: Any? = null

    /**
     * For history it guards against a second observer; for pointer dispatch and accessibility it
     * is a mode flag; result also treats it as a failure signal.
     */
    @JvmField
    var attached: Boolean = false

    /**
     * Holds the node identity, the set of failed items, the time zone flow, or the last event
     * dispatched on the initial pass.
     */
    @JvmField
    var isVisibleCallback: Any? = null

    constructor(
        onRenamed: View,
        onRejected: PlainTextAccessibilityWindowScope,
        onUncertain: () -> PlainTextAccessibilitySnapshot,
        onHiddenTerminal: () -> Boolean,
        attached: Boolean,
    ) {
        // The five arguments map onto the view, scope, snapshot supplier, visibility predicate and
        // attached mode used by performAction and populate.
        this.onRenamed = onRenamed
        this.onRejected = onRejected
        this.onUncertain = onUncertain
        this.onHiddenTerminal = onHiddenTerminal
        this.attached = attached
        // Identity of this node for text traversal bookkeeping.
        isVisibleCallback = Any()
    }

    /**
     * Sets up the flush role: pending items collect in onUncertain and items from failed batches
     * collect in isVisibleCallback, both in insertion order.
     */
    constructor(onRenamed: (Exception?) -> Unit, onRejected: (Set<Any?>) -> Boolean) {
        this.onRenamed = onRenamed
        this.onRejected = onRejected
        onUncertain = LinkedHashSet<Any?>()
        isVisibleCallback = LinkedHashSet<Any?>()
    }

    /**
     * Leaves every reference field null and attached false, so a caller must assign the fields its
     * role needs before calling a method.
     */
    constructor()

    /** Told when a rename may or may not have gone through, with the failure that left it unknown. */
    fun interface RecoveryCallback {
        fun onStateUncertain(failure: Throwable)
    }

    /** How a rename ended: the renamed recording, or the failure when there is none. */
    class TerminalEvent(@JvmField val renamed: RecordingEntity?, @JvmField val failure: Throwable?)

    fun deleteOccurrences(occurrences: List<*>) {
        // Deleting is ignored unless the history has loaded successfully, so nothing is removed
        // while the state is loading or unavailable.
        if ((onHiddenTerminal as IncidentHistoryUiState).status != IncidentHistoryLoadStatus.READY || occurrences.isEmpty()) return

        val applicationContext = ((onRenamed as StateSlots).impl as Context).applicationContext
        // The launched coroutine works on a copy, so later changes to the caller's list cannot
        // alter what is deleted.
        val snapshot = occurrences.toList()
        RecordingIncidentStore.historyMutationScope.launch {
            RecordingIncidentStore.deleteOccurrences(applicationContext, snapshot)
        }
    }

    fun dispatch(
        event: NativeDragPointerEvent,
        pass: NativePointerPass,
        disconnectsWhenHandled: Boolean,
    ) {
        // An event counts as initial when no change went down or up, and an empty change list also
        // counts as initial.
        val isInitial = event.changes.isEmpty() || event.changes.all {
            !it.changedToDown && !it.changedToUp
        }

        // The view keeps getting events in attached mode, on any press or release, and on initial
        // events that nobody has closed.
        val isDispatching = attached ||
            event.changes.any { it.changedToDown || it.changedToUp } ||
            (isInitial && event.changes.none { it.consumption.consumed })

        // Once the state is NOT_DISPATCHING, the view gets nothing more until a release resets the
        // state on the final pass.
        if ((onHiddenTerminal as NativeAndroidInteropDispatch.State) != NativeAndroidInteropDispatch.State.NOT_DISPATCHING) {
            if (pass == NativePointerPass.INITIAL && isDispatching) {
                // The event is remembered so the main and final passes can tell whether the view
                // already saw it.
                isVisibleCallback = event

                // needsToCancel is true for a press or release, or in attached mode, so
                // dispatchToView consumes those changes if the view takes them.
                dispatchToView(
                    event = event,
                    needsToCancel = isInitial.not() || attached,
                    disconnectsWhenHandled = disconnectsWhenHandled,
                )
            }

            if (pass == NativePointerPass.MAIN && isInitial && event === isVisibleCallback && attached) {
                event.changes.forEach { it.consume() }
            }

            // An event that skipped the initial pass is still sent to the view on the final pass,
            // with cancel forced on.
            if (pass == NativePointerPass.FINAL && !isDispatching && event !== isVisibleCallback) {
                dispatchToView(
                    event = event,
                    needsToCancel = true,
                    disconnectsWhenHandled = disconnectsWhenHandled,
                )
            }
        }

        if (pass == NativePointerPass.FINAL) {
            // all on an empty list is true, so an empty event also resets the gesture state here.
            if (event.changes.all { it.changedToUp }) {
                onHiddenTerminal = NativeAndroidInteropDispatch.State.UNKNOWN
                attached = false
                isVisibleCallback = null
            }

            // After a reset the remembered event is null, so this branch runs only for events
            // remembered earlier in the same gesture.
            if (event === isVisibleCallback && isInitial) {
                if (event.changes.any { it.consumption.consumed } && !attached) {
                    if (onHiddenTerminal == NativeAndroidInteropDispatch.State.DISPATCHING) {
                        (onRenamed as (Boolean) -> Boolean).invoke(true)
                    }
                    onHiddenTerminal = NativeAndroidInteropDispatch.State.NOT_DISPATCHING
                    return
                }

                event.changes.forEach { it.consume() }
            }
        }
    }

    fun dispatchToView(
        event: NativeDragPointerEvent,
        needsToCancel: Boolean,
        disconnectsWhenHandled: Boolean,
    ) {
        // The handler takes true to cancel what the view was doing and false to deliver the event;
        // its Boolean result means the view handled it.
        val handler = onRenamed as (Boolean) -> Boolean

        // If any change is already closed, the view is cancelled, but only when it was
        // dispatching, and it gets no more events for this gesture.
        if (event.changes.isNotEmpty() && event.changes.any { it.consumption.consumed }) {
            if (onHiddenTerminal == NativeAndroidInteropDispatch.State.DISPATCHING) {
                handler.invoke(true)
            }
            onHiddenTerminal = NativeAndroidInteropDispatch.State.NOT_DISPATCHING
            return
        }

        val disconnected = handler.invoke(false)
        // Without disconnectsWhenHandled the state is left as it was, so the handler's result
        // changes nothing.
        if (disconnectsWhenHandled) {
            onHiddenTerminal = if (disconnected) {
                NativeAndroidInteropDispatch.State.DISPATCHING
            } else {
                NativeAndroidInteropDispatch.State.NOT_DISPATCHING
            }
        }

        // While the view is dispatching, onUncertain gets true when not in attached mode and false
        // when attached.
        if (onHiddenTerminal == NativeAndroidInteropDispatch.State.DISPATCHING) {
            if (needsToCancel) {
                event.changes.forEach { it.consume() }
            }
            (onUncertain as (Boolean) -> Unit).invoke(!attached)
        }
    }

    fun flush() {
        val failed = isVisibleCallback as LinkedHashSet<Any?>
        val pending = onUncertain as LinkedHashSet<Any?>
        if (pending.isNotEmpty()) {
            val batch = pending.toSet()
            // Clearing before the batch runs means items added during processing wait for the next
            // flush instead of being lost or counted twice.
            pending.clear()
            var error: Exception? = null
            val succeeded = try {
                (onRejected as (Set<Any?>) -> Boolean).invoke(batch)
            } catch (e: CancellationException) {
                // A cancelled batch is still recorded as failed before the cancellation is
                // rethrown.
                failed.addAll(batch)
                throw e
            } catch (e: Exception) {
                error = e
                // A thrown exception is treated like a false result, with the exception kept to
                // report.
                false
            }
            if (!succeeded) {
                // Keep only the first failure.
                if (onHiddenTerminal == null) {
                    onHiddenTerminal = error
                }
                failed.addAll(batch)
                // The error callback gets null when the batch only returned false.
                try {
                    (onRenamed as (Exception?) -> Unit).invoke(error)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // An exception from the callback is attached to the batch error as suppressed;
                    // when there is no batch error it is dropped.
                    if (error != null && e !== error) {
                        error.addSuppressed(e)
                    }
                }
            }
        }
    }

    /**
     * Returns true after publishing READY and false after publishing UNAVAILABLE; a state equal to
     * the current one is stored but onState is not called again.
     */
    suspend fun loadIncidents(zoneId: ZoneId, onState: (IncidentHistoryUiState) -> Unit): Boolean {
        val presentation: IncidentHistoryPresentation = try {
            val source = onRenamed as StateSlots
            withContext(Dispatchers.IO) {
                RecordingIncidentStore.loadHistory(source.impl as Context, zoneId)
            }
        } catch (e: CancellationException) {
            // Rethrowing lets collectLatest cancel a load without publishing an UNAVAILABLE state
            // for it.
            throw e
        } catch (e: Exception) {
            // Keeps the history already shown and only changes the status, so a failed reload does
            // not blank the list.
            val unavailable = IncidentHistoryUiState(
                (onHiddenTerminal as IncidentHistoryUiState).history,
                IncidentHistoryLoadStatus.UNAVAILABLE,
            )
            if (onHiddenTerminal != unavailable) {
                onHiddenTerminal = unavailable
                onState(unavailable)
            }
            return false
        }

        val ready = IncidentHistoryUiState(presentation, IncidentHistoryLoadStatus.READY)
        if (onHiddenTerminal != ready) {
            onHiddenTerminal = ready
            onState(ready)
        }
        return true
    }

    suspend fun observeHistory(onState: (IncidentHistoryUiState) -> Unit) {
        val zoneIdFlow = isVisibleCallback as MutableStateFlow<ZoneId>
        // Only one observer may run at a time; a second call fails at once instead of starting a
        // second reload loop.
        if (attached) {
            throw IllegalStateException("Incident history already has an observer")
        }
        attached = true
        try {
            // The zone is read again at the start so a change made while nobody was observing is
            // picked up.
            zoneIdFlow.value = (onUncertain as () -> ZoneId).invoke()
            // The current state is published before the first load finishes, so the caller has
            // something to show right away.
            onState(onHiddenTerminal as IncidentHistoryUiState)
            // Reload whenever the stored history or the time zone changes.
            combine(RecordingIncidentStore.historyRevision, zoneIdFlow) { revision, zoneId -> revision to zoneId }
                .distinctUntilChanged()
                .collectLatest { (_, zoneId) -> loadIncidents(zoneId, onState) }
        } finally {
            // Reset in finally so a cancelled or failed observer lets a later call observe again.
            attached = false
        }
    }

    /**
     * Returns null for actions this method does not handle, true when the selection changed or the
     * cursor moved, and false otherwise.
     */
    fun performAction(action: Int, arguments: Bundle?): Boolean? {
        val view = onRenamed as View
        val scope = onRejected as PlainTextAccessibilityWindowScope
        var iterator: AbstractTextSegmentIterator? = null
        if (action != AccessibilityNodeInfo.ACTION_SET_SELECTION &&
            action != AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY &&
            action != AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
        ) {
            return null
        }
        // A detached view or a false predicate makes every supported action fail without touching
        // the selection.
        if (view.isAttachedToWindow && (onHiddenTerminal as () -> Boolean).invoke()) {
            val snapshot = (onUncertain as () -> PlainTextAccessibilitySnapshot).invoke()
            var moved = false
            if (action == AccessibilityNodeInfo.ACTION_SET_SELECTION) {
                // A missing bundle or key gives -1 for that end, and setSelection decides what -1
                // means.
                val start = arguments?.getInt("ACTION_ARGUMENT_SELECTION_START_INT", -1) ?: -1
                val end = arguments?.getInt("ACTION_ARGUMENT_SELECTION_END_INT", -1) ?: -1
                val changed = scope.setSelection(this, snapshot.originalText, start, end)
                if (changed) {
                    val manager = scope.manager
                    // The event goes through the view's parent only while accessibility is on and
                    // the view is still attached.
                    if (manager != null && manager.isEnabled && view.isAttachedToWindow) {
                        val event = AccessibilityEvent.obtain(0)
                        event.isEnabled = true
                        event.className = "android.view.View"
                        event.packageName = scope.root.context.packageName
                        event.setSource(view)
                        view.parent?.requestSendAccessibilityEvent(view, event)
                    }
                }
                return changed
            }
            if (arguments == null) {
                return false
            }
            // A bundle without the granularity key gives 0, which matches no branch, so nothing
            // moves.
            val granularity = arguments.getInt("ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT")
            val forward = action == AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
            val text = snapshot.originalText
            // A new node identity restarts traversal from the text boundary.
            if (scope.previousTraversedIdentity !== isVisibleCallback) {
                scope.cursor = -1
                scope.previousTraversedIdentity = isVisibleCallback
            }
            if (text.isNotEmpty()) {
                val layout = snapshot.originalSemanticsLayout
                val locale = scope.root.context.resources.configuration.locale
                when (granularity) {
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER -> {
                        // Character and word iterators are shared across all nodes and built once;
                        // the locale is applied only when they are first built, and each use loads
                        // the current text.
                        var instance = WordTextSegmentIterator.characterInstance
                        iterator = instance
                        if (instance == null) {
                            instance = WordTextSegmentIterator(1.toByte())
                            iterator = instance
                            instance.impl = BreakIterator.getCharacterInstance(locale)
                            WordTextSegmentIterator.characterInstance = instance
                        }
                        instance.initialize(text)
                    }

                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD -> {
                        var instance = WordTextSegmentIterator.instance
                        iterator = instance
                        if (instance == null) {
                            instance = WordTextSegmentIterator(0.toByte())
                            iterator = instance
                            instance.impl = BreakIterator.getWordInstance(locale)
                            WordTextSegmentIterator.instance = instance
                        }
                        instance.initialize(text)
                    }

                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE -> {
                        // Line movement needs a laid out MultiParagraph; without one no iterator
                        // is chosen and the method returns false.
                        val paragraph = layout.invoke() as MultiParagraph?
                        if (paragraph != null) {
                            iterator = LineTextSegmentIterator(text, paragraph)
                        }
                    }

                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH -> {
                        var paragraphIterator = ParagraphTextSegmentIterator.instance
                        if (paragraphIterator == null) {
                            paragraphIterator = ParagraphTextSegmentIterator()
                            ParagraphTextSegmentIterator.instance = paragraphIterator
                        }
                        paragraphIterator.text = text
                        iterator = paragraphIterator
                    }

                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE -> {
                        // Page movement needs both the layout and the geometry; if either is
                        // missing nothing moves.
                        val paragraph = layout.invoke() as MultiParagraph?
                        if (paragraph != null) {
                            val geometry = snapshot.geometry.invoke() as PlainTextAccessibilityGeometry?
                            if (geometry != null) {
                                iterator = PageTextSegmentIterator(text, paragraph, geometry)
                            }
                        }
                    }
                }
                if (iterator != null) {
                    var cursor = scope.cursor
                    // A reset cursor starts at the near boundary: for text of length 11, moving
                    // forward starts at 0 and moving back starts at 11.
                    if (cursor == -1) {
                        cursor = if (forward) 0 else text.length
                    }
                    val range = if (forward) iterator.following(cursor) else iterator.preceding(cursor)
                    if (range != null) {
                        val start = range[0]
                        val end = range[1]
                        // Records which node moved, in which direction and by what unit, along
                        // with the segment bounds and the time, for the scope to report later.
                        scope.pending = PendingTraversal(
                            isVisibleCallback,
                            if (forward) {
                                AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                            } else {
                                AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
                            },
                            granularity,
                            start,
                            end,
                            SystemClock.uptimeMillis(),
                        )
                        // The selection collapses to the far edge of the segment in the direction
                        // of travel: for a segment from 6 to 11 that is 11 going forward and 6
                        // going back.
                        val selection = if (forward) end else start
                        scope.setSelection(this, text, selection, selection)
                        moved = true
                    }
                }
            }
            return moved
        }
        return false
    }

    fun populate(info: AccessibilityNodeInfo) {
        val view = onRenamed as View
        // Copied into a local because the accessibility branch reads it several times.
        val attached = this.attached
        if ((onHiddenTerminal as () -> Boolean).invoke()) {
            val actionList = info.actionList
            // Removing from the last index down keeps the remaining indices valid, which leaves
            // the node with only the actions added below.
            for (index in actionList.size - 1 downTo 0) {
                info.removeAction(actionList[index])
            }
            info.addAction(
                if (view.isAccessibilityFocused) {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                } else {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
                }
            )
            info.setAccessibilityFocused(view.isAccessibilityFocused)
            info.setFocusable(false)
            info.setFocused(false)
            info.setClickable(false)
            info.setLongClickable(false)
            info.setSelected(false)
            info.setEnabled(true)
            info.setMaxTextLength(-1)
            info.setMovementGranularities(0)
            val text = (onUncertain as () -> PlainTextAccessibilitySnapshot).invoke().originalText
            if (attached) {
                // In attached mode the whole text goes into the content description and is not
                // capped.
                info.setContentDescription(text)
            } else {
                // Cap the exposed text without splitting a surrogate pair.
                var length = 100000
                // For example, text of 100001 characters with a pair at 99999 and 100000 is cut to
                // 99999 characters; without that pair it is cut to 100000.
                if (text.length <= 100000) {
                    length = text.length
                } else if (text[99999].isHighSurrogate() && text[100000].isLowSurrogate()) {
                    length = 99999
                }
                info.setText(SpannableString(if (length == text.length) text else text.substring(0, length)))
            }
            info.setEditable(false)
            if (text.isNotEmpty()) {
                val cursor = (onRejected as PlainTextAccessibilityWindowScope).cursor
                // A collapsed selection at the shared cursor reports where traversal currently is;
                // empty text gets no selection and no movement actions.
                info.setTextSelection(cursor, cursor)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_AT_MOVEMENT_GRANULARITY)
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY)
                // Character, word and paragraph.
                info.setMovementGranularities(11)
                // Together with the 11 set above, a node that is not in attached mode ends up with
                // 31, all five granularities.
                if (!attached) {
                    // Line and page need layout, which only the visible text has.
                    info.setMovementGranularities(info.movementGranularities or 0x14)
                }
                if (!attached) {
                    val availableExtraData = info.availableExtraData
                    info.setAvailableExtraData(
                        (availableExtraData + "android.view.accessibility.extra.DATA_TEXT_CHARACTER_LOCATION_KEY")
                            .toMutableSet()
                            .toList()
                    )
                }
            }
        }
    }

    fun result(requested: List<*>): RecordingDeletionBatchResult =
        RecordingDeletionBatchResult(
            requested as List<RecordingDeletionOutcome>,
            attached || (isVisibleCallback as LinkedHashSet<*>).isNotEmpty(),
            cleanupFailure = onHiddenTerminal as Exception?,
        )
}
