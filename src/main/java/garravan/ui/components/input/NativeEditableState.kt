/*
 * Keeps an Android text editor and an IME-style EditingBuffer in step with each other and with an
 * owner's text. acceptOwnerText and applyFieldValue write into the editor's Editable with
 * applyingOwner set for the duration, then call afterTextApplied. process snapshots the editor,
 * brings the stored TextFieldValue and buffer in editProcessor up to date, applies a batch of edit
 * commands and returns the result. Native edits are counted by nativeEditDepth. When the outermost
 * one ends with nativeEditPending set, publishNativeRaw reports the text to onRawChanged and then
 * re-applies the owner's text.
 */
package garravan.ui.components.input

import android.graphics.Paint
import android.graphics.text.LineBreakConfig
import android.os.Build
import android.os.LocaleList
import android.text.InputFilter
import android.text.Layout
import android.text.Selection
import android.text.TextUtils
import android.text.method.TextKeyListener
import android.view.Gravity
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.widget.TextView

import garravan.ui.common.NativeEditableInputView
import garravan.ui.foundation.MutatorMutex
import garravan.ui.text.AnnotatedString
import garravan.ui.text.TextRange
import garravan.ui.text.input.CommitTextCommand
import garravan.ui.text.input.DeleteSurroundingTextCommand
import garravan.ui.text.input.DeleteSurroundingTextInCodePointsCommand
import garravan.ui.text.input.EditCommand
import garravan.ui.text.input.EditingBuffer
import garravan.ui.text.input.FinishComposingTextCommand
import garravan.ui.text.input.SetComposingRegionCommand
import garravan.ui.text.input.SetComposingTextCommand
import garravan.ui.text.input.SetSelectionCommand
import garravan.ui.text.input.TextFieldValue

/**
 * Owns the mutable native editor state and the immediate processing mechanism used by its commands.
 */
class NativeEditableState(
    val editor: NativeEditableInputView,
    val afterTextApplied: () -> Unit,
) {
    // currentMutator holds the last TextFieldValue, mutex holds the EditingBuffer.
    val editProcessor = MutatorMutex(19.toByte(), false).apply {
        currentMutator = TextFieldValue()
        mutex = EditingBuffer(AnnotatedString(""), TextRange.Zero)
    }
    /**
     * Shares this state's Editable, so applyFieldValue can mark composing regions on the editor's
     * own text.
     */
    internal val composingSpans = ComposingSpansConnection(this, editor)
    /**
     * Called by publishNativeRaw with the editor text, only when that text differs from
     * lastCallbackText.
     */
    var onRawChanged: ((String) -> Unit)? = null
    /**
     * Read after each publish; a null result skips re-applying owner text.
     */
    var readCurrentRaw: (() -> String?)? = null
    /**
     * Last text either reported or received from the owner; publishing the same text again does
     * not call onRawChanged.
     */
    var lastCallbackText: String? = null
    var nativeEditPending = false
    var applyingOwner = false
    /**
     * Nesting depth of native edits; endNativeEdit decrements it and publishes only on reaching
     * zero.
     */
    var nativeEditDepth: Int = 0

    fun acceptOwnerText(ownerText: String) {
        // lastCallbackText is refreshed with every owner text, so an editor echo of that text will
        // not be reported back, while an edit the owner rejected is reported again when retyped.
        lastCallbackText = ownerText
        // Equal text returns early, leaving selection and composing spans untouched and skipping
        // afterTextApplied.
        if (TextUtils.equals(editor.text, ownerText)) return
        // The old selection is clamped to the new text. For example, a caret at 10 with owner text
        // "abc" becomes 3, and a negative selection offset becomes 0.
        val start = editor.selectionStart.coerceAtLeast(0).coerceAtMost(ownerText.length)
        val end = editor.selectionEnd.coerceAtLeast(0).coerceAtMost(ownerText.length)
        applyingOwner = true
        try {
            val editable = editor.editableText ?: error("Required value was null.")
            // Composing spans are dropped first so no IME composing region carries over into the
            // replaced text.
            BaseInputConnection.removeComposingSpans(editable)
            editable.replace(0, editor.length(), ownerText)
            Selection.setSelection(editable, start, end)
            afterTextApplied()
        } finally {
            applyingOwner = false
        }
    }

    fun applyFieldValue(value: TextFieldValue) {
        applyingOwner = true
        try {
            val editable = editor.editableText ?: error("Required value was null.")
            // Replacement is skipped when the text already matches, but the composing spans below
            // are still rebuilt.
            if (!TextUtils.equals(editable, value.annotatedString.text)) {
                editable.replace(0, editable.length, value.annotatedString.text)
            }
            // Spans are always cleared, then re-added only when the value has a composition, so a
            // null composition leaves none.
            BaseInputConnection.removeComposingSpans(editable)
            value.composition?.let { composingSpans.setComposingRegion(it.min, it.max) }
            // Unlike acceptOwnerText, the selection is not clamped, so it must lie within the
            // value's text.
            Selection.setSelection(editable, value.selection.start, value.selection.end)
            afterTextApplied()
        } finally {
            applyingOwner = false
        }
    }

    fun currentFieldValue(): TextFieldValue {
        val editable = editor.editableText ?: error("Required value was null.")
        val composingStart = BaseInputConnection.getComposingSpanStart(editable)
        val composingEnd = BaseInputConnection.getComposingSpanEnd(editable)
        return TextFieldValue(
            editable.toString(),
            selection = TextRange(
                editor.selectionStart.coerceAtLeast(0),
                editor.selectionEnd.coerceAtLeast(0),
            ),
            composition = if (composingStart >= 0 && composingEnd >= 0 && composingStart != composingEnd) {
                TextRange(composingStart, composingEnd)
            } else {
                null
            },
        )
    }

    /**
     * Each nested native edit ends here; only the call that brings the depth to zero publishes, so
     * nested edits publish once.
     */
    fun endNativeEdit() {
        nativeEditDepth -= 1
        if (nativeEditDepth == 0 && nativeEditPending) publishNativeRaw()
    }

    /**
     * Strips padding, decoration, autosizing, hyphenation, justification, filters and autofill,
     * leaving a plain single-line editor whose layout follows only font and paint settings.
     */
    fun initializeUnrestrictedSingleLineEditor() {
        val editor = editor
        editor.isFocusableInTouchMode = true
        editor.background = null
        editor.foreground = null
        editor.defaultFocusHighlightEnabled = false
        editor.setPadding(0, 0, 0, 0)
        editor.compoundDrawablePadding = 0
        editor.minimumWidth = 0
        editor.minimumHeight = 0
        editor.minWidth = 0
        editor.minHeight = 0
        editor.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE)
        editor.includeFontPadding = false
        editor.isFallbackLineSpacing = true
        editor.gravity = Gravity.TOP or Gravity.START
        editor.textAlignment = View.TEXT_ALIGNMENT_GRAVITY
        editor.textDirection = View.TEXT_DIRECTION_FIRST_STRONG
        editor.paintFlags = Paint.ANTI_ALIAS_FLAG
        editor.paint.hinting = Paint.HINTING_ON
        editor.paint.isSubpixelText = false
        editor.paint.isLinearText = false
        editor.paint.textSkewX = 0f
        editor.paint.isFakeBoldText = false
        editor.fontFeatureSettings = ""
        editor.textScaleX = 1f
        editor.setTextLocales(LocaleList.getDefault())
        editor.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        editor.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
        editor.justificationMode = Layout.JUSTIFICATION_MODE_NONE
        // The line-break style setters need API 33 and the bounds and overhang setters need API
        // 35; older devices keep their defaults.
        if (Build.VERSION.SDK_INT >= 33) {
            editor.setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_NONE)
            editor.setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE)
        }
        if (Build.VERSION.SDK_INT >= 35) {
            editor.setUseBoundsForWidth(false)
            editor.setShiftDrawingOffsetForStartOverhang(false)
        }
        editor.keyListener = TextKeyListener.getInstance(
            /* autoText = */false,
            TextKeyListener.Capitalize.NONE,
        )
        // An empty filter array removes any length or character filtering.
        editor.filters = emptyArray<InputFilter>()
        editor.isSingleLine = true
        // Runs after isSingleLine, which installs a single-line transformation; clearing it here
        // shows the text as stored.
        editor.transformationMethod = null
        editor.setHorizontallyScrolling(true)
        editor.setSelectAllOnFocus(false)
        editor.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
    }

    /**
     * Starts from the editor's live value rather than the stored one. Each batch therefore sees
     * edits made outside the IME, and the returned value is stored for the next comparison.
     */
    internal fun process(editCommands: List<EditCommand>): TextFieldValue {
        var value = currentFieldValue()
        val selection = value.selection
        val composition = value.composition
        val annotatedString = value.annotatedString
        // Compares the editor's composition with the buffer's, not with the stored value.
        val compositionChanged = composition != (editProcessor.mutex as EditingBuffer).composition
        val textChanged = (editProcessor.currentMutator as TextFieldValue).annotatedString.text !=
            annotatedString.text
        var selectionChanged = false
        // Changed text rebuilds the buffer from the editor. If only the selection moved, it is
        // copied in min/max order; for example, (5,2) is stored as 2..5.
        if (textChanged) {
            editProcessor.mutex = EditingBuffer(annotatedString, selection)
        } else if ((editProcessor.currentMutator as TextFieldValue).selection != selection) {
            val buffer = editProcessor.mutex as EditingBuffer
            val min = selection.min
            val max = selection.max
            buffer.checkRange(min, max)
            buffer.selectionStart = min
            buffer.selectionEnd = max
            selectionChanged = true
        }

        // An empty composition range leaves the buffer's composition as it is.
        if (composition == null) {
            (editProcessor.mutex as EditingBuffer).commitComposition()
        } else if (composition.start != composition.end) {
            (editProcessor.mutex as EditingBuffer).setComposition(composition.min, composition.max)
        }

        // A selection change suppresses the reset, so the editor's composition survives a plain
        // caret move.
        if (textChanged || (!selectionChanged && compositionChanged)) {
            // Backend set a different editing buffer then IME expected or the composition is
            // different, create a new mutator without composition.
            (editProcessor.mutex as EditingBuffer).commitComposition()
            value = TextFieldValue(
                annotatedString,
                selection,
                composition = null
            )
        }
        // Stored before the commands run, so oldSelection below is this pre-batch selection.
        editProcessor.currentMutator = value

        // Tracks the command in progress so the error report marks it with ">". Earlier commands
        // stay applied to the buffer, while currentMutator keeps the pre-batch value.
        var failedCommand: EditCommand? = null
        try {
            for (editCommand in editCommands) {
                failedCommand = editCommand
                editCommand.applyTo(editProcessor.mutex as EditingBuffer)
            }
        } catch (e: Exception) {
            val buffer = editProcessor.mutex as EditingBuffer
            // The report records text lengths and command parameters, never the text itself.
            val commands = buildString {
                append("Error applying IME batch (length=${buffer.content.length}, ")
                append("composition=${buffer.composition}, ")
                append("selection=${TextRange(buffer.selectionStart, buffer.selectionEnd)}):")
                for (editCommand in editCommands) {
                    append('\n')
                    append(if (editCommand === failedCommand) " > " else "   ")
                    append(
                        when (editCommand) {
                            is CommitTextCommand -> "CommitTextCommand(text.length=${editCommand.annotatedString.text.length}, newCursorPosition=${editCommand.newCursorPosition})"
                            is SetComposingTextCommand -> "SetComposingTextCommand(text.length=${editCommand.annotatedString.text.length}, newCursorPosition=${editCommand.newCursorPosition})"

                            is SetComposingRegionCommand,
                            is SetSelectionCommand,
                            is FinishComposingTextCommand,
                            is DeleteSurroundingTextCommand,
                            is DeleteSurroundingTextInCodePointsCommand -> editCommand.toString()

                            else -> "Unknown EditCommand: ${editCommand::class.java.simpleName}"
                        }
                    )
                }
            }
            throw RuntimeException(commands, e)
        }

        val buffer = editProcessor.mutex as EditingBuffer
        var newSelection = TextRange(
            buffer.selectionStart,
            buffer.selectionEnd
        )

        val text = buffer.content.toString()

        // Only plain text is kept; any annotations on the buffer content are not carried into the
        // result.
        val resultText = AnnotatedString(text)

        val oldSelection = (editProcessor.currentMutator as TextFieldValue).selection

        // Keep the direction of the previous selection.
        if (oldSelection.start > oldSelection.end) {
            // For example, an old selection (5,2) and a buffer range 3..7 give (7,3).
            newSelection = TextRange(newSelection.max, newSelection.min)
        }

        val resultComposition = buffer.composition

        val newValue = TextFieldValue(
            annotatedString = resultText,
            selection = newSelection,
            composition = resultComposition
        )
        // Becomes the baseline that the next process call compares against.
        editProcessor.currentMutator = newValue
        return newValue
    }

    fun publishNativeRaw() {
        // Cleared first, so a publish triggered again during the callbacks below starts from a
        // clean flag.
        nativeEditPending = false
        val ownerText = editor.text.toString()
        val changed = ownerText != lastCallbackText
        lastCallbackText = ownerText
        if (changed) onRawChanged?.invoke(ownerText)
        // The owner's current text is read back and applied, so text the owner rejected or altered
        // replaces what the editor holds. Equal text leaves the editor as it is.
        readCurrentRaw?.invoke()?.let(::acceptOwnerText)
        // Runs even when nothing changed, and may follow a call already made inside
        // acceptOwnerText.
        afterTextApplied()
    }
}
