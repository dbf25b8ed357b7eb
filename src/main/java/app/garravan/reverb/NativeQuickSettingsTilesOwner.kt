/*
 * Coordinates the quick-tiles part of an editor. It decides when tile actions and delete
 * confirmations may run. It keeps at most one inline owner, for the editor's current target. It
 * also turns changes in the shared tile flows and the lifecycle into calls to the changed
 * callback. bind supplies new inputs, start begins collection once, and close detaches everything:
 * after close, bind fails its check and notifications stop.
 */
package app.garravan.reverb

import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import garravan.ui.reverb.ReverbTheme
import garravan.ui.runtime.ValueState

/** Supervises QuickTiles live collection, inline state, and stale sheet actions. */
class NativeQuickSettingsTilesOwner(
    internal val context: Context,
    internal val lifecycle: LifecycleRegistry,
    scope: CoroutineScope,
    internal val editorState: ReverbTheme,
    internal var inputs: NativeQuickTilesInputs,
    private val readActionRevision: () -> Long?,
    private val readSheetActionRevision: () -> Long?,
    internal val readEditRevision: () -> Long?,
    private val readSheetEditRevision: () -> Long?,
) : AutoCloseable {
    /**
     * The SupervisorJob is parented to the caller's Job. Cancelling this scope on close therefore
     * stops only this owner's coroutines, and one failing child does not cancel its siblings.
     */
    internal val scope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext[Job]))
    internal var inline: NativeQuickTileInlineOwner? = null
    private var attached = true
    var changed: () -> Unit = {}
    private var started = false
    /**
     * Last (active, interactionReady) pair seen. Options refresh only when the pair changes to
     * both true. For example, (true, false) then (true, true) refreshes, but a second (true, true)
     * does not.
     */
    private var refreshKey: Pair<Boolean, Boolean>? = null

    fun bind(value: NativeQuickTilesInputs) {
        check(attached)
        inputs = value
        // Reconciling first means a newly created inline owner is built from the new inputs. The
        // bind further down then reaches whichever owner now exists.
        reconcileInline()
        val nextKey = value.active to value.interactionReady
        if (refreshKey != nextKey) {
            refreshKey = nextKey
            if (value.active && value.interactionReady) QuickSaveTileOptions.refresh(context)
        }
        inline?.bind(value)
    }

    val options: List<QuickSaveTileOption>? get() = QuickSaveTileOptions.options.value
    val failure: String? get() = QuickSaveTileOptions.error.value
    /**
     * True only while the sheet action revision still equals the inputs' editRevision, the
     * lifecycle is at least RESUMED, no controls are open and no mutation is running.
     */
    val interactive: Boolean
        get() {
            val value = inputs
            val revision = value.editRevision
            return value.active && value.interactionReady &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                (editorState.slot5 as ValueState<*>).value == null &&
                !editorState.mutationInProgress &&
                readSheetActionRevision() == revision
        }

    fun actionRevision(): Long? {
        val value = inputs
        val revision = value.editRevision
        // Yields null if the reader returns null or any gate fails, so callers get a revision only
        // when it is current.
        return readActionRevision()
            ?.takeIf { it == revision && value.active && value.interactionReady }
            ?.takeIf {
                lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
                    (editorState.slot5 as ValueState<*>).value == null &&
                    !editorState.mutationInProgress
            }
    }

    /**
     * Every check must hold. The editor must still hold this exact target by identity, and the
     * sheet revision must be unchanged. The slot's current option must equal the target's, and no
     * failure may be reported. A stale sheet fails at least one check.
     */
    fun canConfirmDelete(target: QuickSettingsTileDeleteTarget, stateAllowed: Boolean): Boolean {
        val option = target.option
        val deleting = editorState.deleting
        val revision = readSheetActionRevision()
        val current = options?.firstOrNull { it.slot == option.slot }
        val ready = inputs.active && inputs.interactionReady &&
            (editorState.slot5 as ValueState<*>).value == null &&
            !editorState.mutationInProgress && failure == null
        return deleting === target && revision == target.editRevision &&
            current == option && stateAllowed && ready
    }

    fun dismissDelete(target: QuickSettingsTileDeleteTarget) {
        if (!attached) return
        // Ignored while appearance is true; confirmDelete clears appearance when it finishes.
        if (editorState.deleting !== target || (editorState.slot4 as ValueState<*>).value as Boolean) return
        editorState.deleting = null
        notifyChanged()
    }

    /** Deletes the target's slot off the main thread; the outcome is settled even if the owner is closed meanwhile. */
    fun confirmDelete(target: QuickSettingsTileDeleteTarget) {
        scope.launch { deleteTile(target) }
    }

    private fun reconcileInline() {
        val target = editorState.target.takeIf { inputs.active }
        // Compared by identity, so the same target keeps its owner. Inactive inputs give a null
        // target, which closes the owner and leaves none.
        if (inline?.target === target) return
        inline?.close()
        inline = target?.let {
            NativeQuickTileInlineOwner(
                context, lifecycle, scope, editorState, it,
                inputs, readEditRevision, readSheetEditRevision, ::notifyChanged,
            ).also { owner -> owner.bind(inputs) }
        }
    }

    /** Collects each tile signal in its own coroutine so one failing collector does not cancel the others. */
    fun start() {
        if (started) return
        started = true
        scope.launch { QuickSaveTileOptions.options.collect { notifyChanged() } }
        scope.launch { QuickSaveTileOptions.error.collect { notifyChanged() } }
        scope.launch { QuickSaveTileOptions.addedStates.collect { notifyChanged() } }
        scope.launch { QuickSaveTileOptions.addedStateError.collect { notifyChanged() } }
        scope.launch {
            // Each lifecycle change rebinds the inline owner so its own gating re-evaluates before
            // listeners are told.
            lifecycle.currentStateFlow.collect {
                inline?.bind(inputs)
                notifyChanged()
            }
        }
    }

    internal fun notifyChanged() {
        if (!attached) return
        reconcileInline()
        changed()
    }

    override fun close() {
        if (!attached) return
        // Cleared first, so any notifyChanged reached during teardown returns at once. Resetting
        // changed drops the listener reference.
        attached = false
        changed = {}
        inline?.close()
        inline = null
        scope.cancel()
    }
}
