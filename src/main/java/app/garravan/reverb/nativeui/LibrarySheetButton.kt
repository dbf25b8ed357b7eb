/*
 * Helpers for the capture and library sheets. They build sheet buttons and text sheets from a
 * ReverbEnvironment's theme, rebind an open text sheet, and run a batch of release actions while
 * collecting every failure. They also load the incident strings, test and walk view trees for
 * accessibility, and turn a buffer-clear status into a progress presentation. The functions share
 * no state; the only top-level state is the two label objects.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Path
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.BufferClearPhase
import app.garravan.reverb.BufferClearStatus
import app.garravan.reverb.PendingSave
import app.garravan.reverb.R
import app.garravan.reverb.RetentionMode
import app.garravan.reverb.ReverbService.BufferSlot
import app.garravan.reverb.formatShortFileSize

import garravan.ui.common.SegmentOption
import garravan.ui.components.NativeActionSheetContentContext
import garravan.ui.components.NativePathMorph
import garravan.ui.icons.MaterialRoundedPaths
import garravan.ui.reverb.bindReverbTheme
import garravan.ui.reverb.bindSupportingParagraph
import garravan.ui.reverb.ReverbClearProgressPresentation
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.ReverbIncidentTexts
import garravan.ui.reverb.ReverbPlayerLabels
import garravan.ui.reverb.ReverbRangeLabels
import garravan.ui.reverb.ReverbSheetButton
import garravan.ui.reverb.ReverbTextSheet
import garravan.ui.reverb.ReverbSheetActions
import garravan.ui.reverb.ReverbSheetTextBody
import garravan.ui.components.NativeActionSheet
import garravan.ui.reverb.settings.ReverbRetentionMode
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.NativeSourceAccessibilityNode

/**
 * Top-level vals, so each label object is created once and shared by every caller.
 */
val reverbPlayerLabels = ReverbPlayerLabels()
val reverbRangeLabels = ReverbRangeLabels()

/**
 * Only environment.theme is taken from the environment; icon defaults to none and destructive to
 * false.
 */
internal fun LibrarySheetButton(
    context: Context,
    content: NativeActionSheetContentContext,
    environment: ReverbEnvironment,
    primary: Boolean,
    text: String,
    requestDismiss: () -> Unit,
    icon: ReverbIcon? = null,
    destructive: Boolean = false,
): ReverbSheetButton = ReverbSheetButton(
    context,
    content,
    environment.theme,
    primary,
    text,
    requestDismiss,
    icon,
    destructive,
)

/**
 * Reapplies theme, title, dismiss action and message to an existing sheet, in that order; a closed
 * sheet is left untouched.
 */
internal fun ReverbTextSheet.bind(
    title: String?,
    message: String,
    environment: ReverbEnvironment,
    requestDismiss: (() -> Unit)?,
) {
    val theme = environment.theme
    if (closed) return
    val dialog = dialog as NativeActionSheet
    bindReverbTheme(dialog, theme)
    dialog.bind(title.orEmpty(), requestDismiss)
    val text = (body as ReverbSheetTextBody).text
    // The body text view gets the body-medium supporting-paragraph styling before the message is
    // set on it.
    bindSupportingParagraph(theme, text, NativeTypographyRole.BODY_MEDIUM)
    text.setText(message)
    (actions as ReverbSheetActions).bindEnvironment(theme)
}

/**
 * A null primaryAction or secondaryAction is passed to ReverbTextSheet as is, with the environment
 * reduced to its theme.
 */
internal fun CaptureTextSheet(
    view: View,
    environment: ReverbEnvironment,
    primaryText: String?,
    secondaryText: String,
    primaryAction: (() -> Unit)?,
    secondaryAction: ((NativeActionSheetContentContext) -> List<ReverbSheetButton>)?,
): ReverbTextSheet {
    return ReverbTextSheet(
        view,
        environment.theme,
        primaryText,
        secondaryText,
        primaryAction,
        secondaryAction,
    )
}

/// Runs every release action, then rethrows the first failure with any
/// later failures attached as suppressed exceptions.
internal fun captureReleaseAll(actions: List<() -> Unit>) {
    // Holds the first failure; every later one is attached to it.
    var cleanupFailure: Throwable? = null
    for (i in 0 until actions.size) {
        try {
            actions[i]()
        } catch (failure: Throwable) {
            val current = cleanupFailure
            if (current == null) {
                cleanupFailure = failure
            } else if (current !== failure) {
                current.addSuppressed(failure)
            }
        }
    }
    // An empty list or all-successful actions end without throwing.
    cleanupFailure?.let { throw it }
}

/**
 * Every string is read from the context's resources at call time. Only the selected-count text is
 * a lambda, so it formats whatever count it is given.
 */
internal fun Context.incidentTexts(): ReverbIncidentTexts {
    return ReverbIncidentTexts(
        getString(R.string.incidents_title),
        getString(R.string.back),
        getString(R.string.clear_selection),
        { count: Int -> getString(R.string.incidents_selected_count, count) },
        getString(R.string.multi_select),
        getString(R.string.incidents_select_all),
        getString(R.string.incidents_deselect_all),
        getString(R.string.incidents_delete_selected),
        getString(R.string.incidents_clear_all),
        getString(R.string.incidents_clear_all_detail),
        getString(R.string.cancel),
        getString(R.string.incidents_empty),
        getString(R.string.incidents_empty_detail),
        getString(R.string.incidents_loading),
        getString(R.string.incidents_unavailable),
        getString(R.string.incidents_stale),
        getString(R.string.incident_select),
        getString(R.string.incident_deselect),
        getString(R.string.incident_mark_checked),
        getString(R.string.incident_mark_unchecked),
        getString(R.string.open_options),
        getString(R.string.incident_copy),
        getString(R.string.delete_recording),
    )
}

/// True when [view] is [ancestor] or one of its descendants.
internal fun isWithin(view: View?, ancestor: View?): Boolean {
    // Walks up from view through its parents. A null view yields false, and so does a null
    // ancestor, because current is never null inside the loop.
    var current = view
    while (current != null) {
        if (current === ancestor) return true
        // The top of the hierarchy has a parent that is not a View, so the safe cast ends the walk
        // there.
        current = current.parent as? View
    }
    return false
}

/**
 * The morph runs from the rounded back-arrow path to the incidents path, paired with an incidents
 * icon drawable at iconSize.
 */
internal fun libraryBackIncidentMorph(iconSize: Float): NativePathMorph {
    val from = Path(MaterialRoundedPaths.backPath0)
    val to = Path(MaterialRoundedPaths.incidentsPath0)
    return NativePathMorph(from, to, ReverbIconDrawable(ReverbIcon.Incidents, iconSize, 0))
}

/**
 * True when next equals previous with only progress replaced. It is also true when nothing
 * changed, and false when any other field differs.
 */
internal fun pendingSaveOnlyProgressChanged(previous: PendingSave, next: PendingSave): Boolean =
    previous.copy(progress = next.progress) == next

internal fun BufferClearStatus.presentation(context: Context): ReverbClearProgressPresentation {
    val totalBytes = totalBytes
    val totalChunks = totalChunks
    val phase = phase
    // COMPLETED always reports 1. Otherwise bytes are preferred over chunks, and remaining is
    // clamped into range first. For example, total 1000 bytes with 250 remaining gives 0.75. Null
    // means neither total is known.
    val fraction: Float? = when {
        phase == BufferClearPhase.COMPLETED -> 1f
        totalBytes > 0L ->
            ((totalBytes - remainingBytes.coerceIn(0L, totalBytes)).toDouble() / totalBytes)
                .toFloat()
                .coerceIn(0f, 1f)
        totalChunks > 0 ->
            ((totalChunks - remainingChunks.coerceIn(0, totalChunks)).toFloat() / totalChunks)
                .coerceIn(0f, 1f)
        else -> null
    }
    val cancelling = phase == BufferClearPhase.CANCELLING
    // The percentage detail needs a byte total. With only chunk totals, the starting text is shown
    // even though fraction is set. For example, 0.75 and 250 bytes remaining give 75 plus the
    // formatted size.
    val detail = if (totalBytes > 0L) {
        context.getString(
            R.string.clear_buffer_progress_detail,
            ((fraction ?: 0f) * 100f).toInt().coerceIn(0, 100),
            formatShortFileSize(remainingBytes),
        )
    } else {
        context.getString(R.string.clear_buffer_progress_starting)
    }
    // The title depends only on the slot: the one-shot title for ONE_SHOT, the loop title for any
    // other slot.
    val title = context.getString(
        if (bufferSlot == BufferSlot.ONE_SHOT) R.string.clear_one_shot_progress_title
        else R.string.clear_loop_progress_title,
    )
    // While CANCELLING, the action label switches to the cancelling text and the enabled flag
    // passed is false.
    return ReverbClearProgressPresentation(
        title,
        detail,
        context.getString(R.string.clear_buffer_cancel_note),
        context.getString(if (cancelling) R.string.clear_buffer_cancelling else R.string.cancel),
        !cancelling,
        fraction,
        operationId,
        phase.isTerminal,
    )
}

/// Collects the visible accessibility-relevant descendants of [group]; without
/// an [order] callback, children whose source node is absent are dropped.
internal fun sourceChildren(
    group: ViewGroup,
    node: (View) -> NativeSourceAccessibilityNode,
    order: ((MutableList<View>, Int, () -> Unit) -> Unit)?,
): ArrayList<View> {
    val list = ArrayList<View>()

    // Invisible or gone views, and views that hide their descendants, are skipped with their whole
    // subtree. An important view is collected without descending into it, and unimportant groups
    // are flattened into their children.
    fun visit(view: View) {
        if (view.visibility != View.VISIBLE ||
            view.importantForAccessibility == View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        ) {
            return
        }
        if (view.isImportantForAccessibility) {
            list.add(view)
            return
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                visit(view.getChildAt(i))
            }
        }
    }

    for (i in 0 until group.childCount) {
        visit(group.getChildAt(i))
    }
    if (list.isNotEmpty()) {
        // With an order callback, the list is handed over starting at index 0 with an empty
        // callback and returned without the node-presence filter.
        if (order != null) {
            order(list, 0) {}
            return list
        }
        // In-place compaction keeps the original order. For example, [a, b, c] with b absent
        // becomes [a, c] after the tail is cleared.
        var kept = 0
        for (index in 0 until list.size) {
            val child = list[index]
            if (node(child).present) {
                list[kept] = child
                kept++
            }
        }
        if (kept != list.size) {
            list.subList(kept, list.size).clear()
        }
    }
    return list
}

/**
 * One-shot comes first, then looping; any caller indexing the options relies on this order.
 */
internal fun tileBufferOptions(context: Context) = listOf(
    SegmentOption(BufferSlot.ONE_SHOT, context.getString(R.string.buffer_one_shot)),
    SegmentOption(BufferSlot.LOOPING, context.getString(R.string.buffer_loop)),
)

/**
 * The when is exhaustive, so a new RetentionMode value will not compile until it is mapped here.
 */
internal fun RetentionMode.toReverbRetentionMode(): ReverbRetentionMode = when (this) {
    RetentionMode.SIZE -> ReverbRetentionMode.SIZE
    RetentionMode.TIME -> ReverbRetentionMode.TIME
}
