/*
 * Exposes a view's plain text to accessibility services as a non-editable node that supports
 * selection and stepping through the text by granularity. populate fills an AccessibilityNodeInfo
 * from a fresh snapshot and advertises the selection and movement actions only for non-empty text.
 * performAction handles those same three actions and returns null for any other. The cursor, the
 * last traversing identity and a pending-traversal record live in the window scope, which may be
 * shared, so identity tells this instance's traversals apart from others'. The snapshot and
 * exposed lambdas are re-read on every call, so each call sees the current text and visibility.
 */
package app.garravan.reverb.nativeui

import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableString
import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import java.text.BreakIterator
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.text.view.NativePlainTextSegments

internal class PlainTextAccessibility(
    private val view: View,
    private val window: PlainTextAccessibilityWindowScope,
    private val snapshot: () -> PlainTextAccessibilitySnapshot,
    private val exposed: () -> Boolean,
    private val descriptionOnly: Boolean,
) {
    /**
     * Compared by reference with the scope's previousTraversedIdentity and passed to every
     * setSelection call; assigning a new object makes the next traversal start again from the edge
     * of the text.
     */
    var identity: Any = Any()

    /**
     * Returns null when the action is not one of the three handled here, false when the view is
     * detached or not exposed, and otherwise whether the action took effect.
     */
    fun performAction(action: Int, arguments: Bundle?): Boolean? {
        if (action != AccessibilityNodeInfo.ACTION_SET_SELECTION &&
            action != AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY &&
            action != AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY
        ) return null
        if (!view.isAttachedToWindow || !exposed()) return false
        val current = snapshot()
        return when (action) {
            AccessibilityNodeInfo.ACTION_SET_SELECTION -> {
                // Missing arguments give -1 for both ends, and these values are passed to
                // setSelection as they are.
                val start = arguments?.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, -1) ?: -1
                val end = arguments?.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, -1) ?: -1
                val changed = window.setSelection(view, identity, current.originalText, start, end)
                // A selection change is announced with a type-0 event sent through the parent, but
                // only while the accessibility manager is enabled and the view is still attached.
                if (changed) {
                    val manager = window.manager
                    if (manager?.isEnabled == true && view.isAttachedToWindow) {
                        val event = AccessibilityEvent.obtain(0)
                        event.isEnabled = true
                        event.className = View::class.java.name
                        event.packageName = window.root.context.packageName
                        event.setSource(view)
                        view.parent?.requestSendAccessibilityEvent(view, event)
                    }
                }
                changed
            }
            else -> {
                // Without arguments no granularity is known, so the action fails.
                val arguments = arguments ?: return false
                // A missing key reads as 0, which matches no granularity case below, so the action
                // then returns false.
                val granularity = arguments.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT)
                val forward =
                    action == AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                val text = current.originalText
                // If another identity moved last, the shared cursor is reset so that this
                // traversal starts at an edge of this text rather than at an offset taken from
                // other text.
                if (window.previousTraversedIdentity !== identity) {
                    window.cursor = -1
                    window.previousTraversedIdentity = identity
                }
                // The reset above runs even for empty text, so an empty node still takes over the
                // cursor before it fails.
                if (text.isEmpty()) return false
                val locale = window.root.context.resources.configuration.locale
                // Character, word and paragraph iterators are shared instances, created on first
                // use; line and page iterators are made for the current layout.
                val iterator: NativePlainTextSegments.AbstractTextSegmentIterator = when (granularity) {
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER -> {
                        var character = NativePlainTextSegments.WordTextSegmentIterator.characterInstance
                        if (character == null) {
                            character = NativePlainTextSegments.WordTextSegmentIterator(1)
                            character.impl = BreakIterator.getCharacterInstance(locale)
                            NativePlainTextSegments.WordTextSegmentIterator.characterInstance = character
                        }
                        character.text = text
                        character.impl.setText(text)
                        character
                    }
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD -> {
                        var word = NativePlainTextSegments.WordTextSegmentIterator.instance
                        if (word == null) {
                            word = NativePlainTextSegments.WordTextSegmentIterator(0)
                            word.impl = BreakIterator.getWordInstance(locale)
                            NativePlainTextSegments.WordTextSegmentIterator.instance = word
                        }
                        word.text = text
                        word.impl.setText(text)
                        word
                    }
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE ->
                        current.originalSemanticsLayout()?.let { layout ->
                            NativePlainTextSegments.LineTextSegmentIterator(text, layout)
                        }
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH -> {
                        var paragraph = NativePlainTextSegments.ParagraphTextSegmentIterator.instance
                        if (paragraph == null) {
                            paragraph = NativePlainTextSegments.ParagraphTextSegmentIterator()
                            NativePlainTextSegments.ParagraphTextSegmentIterator.instance = paragraph
                        }
                        paragraph.text = text
                        paragraph
                    }
                    AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE ->
                        current.originalSemanticsLayout()?.let { layout ->
                            val geometry = current.geometry() ?: return false
                            NativePlainTextSegments.PageTextSegmentIterator(text, layout, geometry)
                        }
                    else -> null
                } ?: return false
                // A cursor of -1 means there is no position yet: forward starts at 0 and backward
                // at text.length. For example, the first forward word step over "hi there"
                // searches from 0.
                val start = window.cursor.takeIf { it != -1 } ?: if (forward) 0 else text.length
                // A null range means there is no segment in that direction, and the action returns
                // false without touching the cursor or the pending record.
                val range = (if (forward) iterator.following(start) else iterator.preceding(start))
                    ?: return false
                // Records the direction, granularity, segment bounds and uptime of this step in
                // the scope before the selection moves.
                window.pending = PlainTextAccessibilityWindowScope.PendingTraversal(
                    identity,
                    if (forward) AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                    else AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY,
                    granularity,
                    range[0],
                    range[1],
                    SystemClock.uptimeMillis(),
                )
                // The selection collapses at the far end in the direction of travel: forward over
                // the segment [0, 2] puts it at 2, and backward over the same segment puts it at
                // 0.
                val next = if (forward) range[1] else range[0]
                window.setSelection(view, identity, text, next, next)
                true
            }
        }
    }

    /**
     * When the text is not exposed, info is left exactly as the caller built it.
     */
    fun populate(info: AccessibilityNodeInfo) {
        if (!exposed()) return
        // Clears every existing action, going from the last index down so that each removal leaves
        // the indices still to visit valid.
        for (index in info.actionList.indices.reversed()) {
            info.removeAction(info.actionList[index])
        }
        // Only one focus action is offered, the one that toggles the view's current accessibility
        // focus.
        info.addAction(
            if (view.isAccessibilityFocused) AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            else AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS,
        )
        info.isAccessibilityFocused = view.isAccessibilityFocused
        info.isFocusable = false
        info.isFocused = false
        info.isClickable = false
        info.isLongClickable = false
        info.isSelected = false
        info.isEnabled = true
        // These are reset first, and granularities are added back below only for non-empty text.
        info.maxTextLength = -1
        info.movementGranularities = 0
        val current = snapshot()
        // In description-only mode the full text goes into contentDescription without the length
        // cap.
        if (descriptionOnly) info.contentDescription = current.originalText else {
            // Text is capped at 100 000 chars without splitting a surrogate pair.
            val limit = if (current.originalText.length <= 100_000) {
                current.originalText.length
            } else if (
                Character.isHighSurrogate(current.originalText[99_999]) &&
                Character.isLowSurrogate(current.originalText[100_000])
            ) 99_999 else 100_000
            // The text is cut with substring only when the cap applies; for example, a 150
            // 000-char text whose chars at 99 999 and 100 000 form a surrogate pair keeps 99 999
            // chars.
            info.text = SpannableString(
                if (limit == current.originalText.length) current.originalText
                else current.originalText.substring(0, limit),
            )
        }
        info.isEditable = false
        // Empty text gets no selection, no traversal actions and no granularities.
        if (current.originalText.isEmpty()) return
        val cursor = window.cursor
        // A cursor of -1, meaning no traversal yet, is reported as the selection as it is.
        info.setTextSelection(cursor, cursor)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_SELECTION)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_NEXT_AT_MOVEMENT_GRANULARITY)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY)
        // Line and page need the text layout in performAction, so they are offered only when the
        // text is exposed as text rather than as a description.
        info.movementGranularities =
            AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER or
            AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD or
            AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH
        if (!descriptionOnly) {
            info.movementGranularities =
                info.movementGranularities or
                AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE or
                AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE
        }
        if (!descriptionOnly) {
            // distinct keeps the character-location key only once if populate runs again on the
            // same info.
            info.availableExtraData = (info.availableExtraData +
                AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY).distinct()
        }
    }
}
