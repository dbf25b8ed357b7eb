/*
 * An EditText for a retention value in time or size mode that keeps an owner's raw string and the
 * native editor in step. The owner pushes text, mode, environment, focus wish and callbacks
 * through bind, and acceptOwnerText writes that text with applyingOwner set so the TextWatcher
 * ignores it. User edits from keys, the context menu and the IME all end in publishNativeRaw,
 * which reports a changed string and then reads the owner's raw value back into the field. IME
 * calls pass through RetentionInputConnection, which queues EditCommands and applies them in one
 * step through EditProcessor when the outermost batch ends. applyTypography turns the environment
 * into pixel sizes, cursor and minimum size, and skips the work when the environment and typeface
 * are the same instances as last time.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeEditableCursorDrawable
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.LocaleList
import android.text.Editable
import android.text.Selection
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.TextKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.TextAttribute
import android.widget.EditText

import androidx.core.view.inputmethod.EditorInfoCompat

import app.garravan.reverb.R
import app.garravan.reverb.RetentionMode

import kotlin.math.ceil

import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.graphics.Color
import garravan.ui.text.Paragraph
import garravan.ui.text.TextRange
import garravan.ui.text.font.FontStyle
import garravan.ui.text.font.FontSynthesis
import garravan.ui.text.font.FontWeight
import garravan.ui.text.input.EditCommand
import garravan.ui.text.input.EditProcessor
import garravan.ui.text.input.TextFieldValue
import garravan.ui.text.input.getTextAfterSelection
import garravan.ui.text.input.getTextBeforeSelection
import garravan.ui.text.input.CommitTextCommand
import garravan.ui.text.input.DeleteSurroundingTextCommand
import garravan.ui.text.input.DeleteSurroundingTextInCodePointsCommand
import garravan.ui.text.input.FinishComposingTextCommand
import garravan.ui.text.input.SetComposingRegionCommand
import garravan.ui.text.input.SetComposingTextCommand
import garravan.ui.text.input.SetSelectionCommand
import garravan.ui.text.resolveDefaults
import garravan.ui.unit.Constraints
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.sp
import garravan.ui.reverb.settings.ReverbRetentionMode
import garravan.ui.reverb.settings.retentionImeContract

/**
 * Maps the app's mode onto the library's: TIME stays TIME and any other value becomes SIZE, then
 * the library contract supplies the input type and IME options used here.
 */
private fun retentionImeContract(mode: RetentionMode) =
    retentionImeContract(if (mode == RetentionMode.TIME) ReverbRetentionMode.TIME else ReverbRetentionMode.SIZE)

private fun createLegacyCursorBinding(
    context: Context,
    environment: ReverbViewEnvironment,
): LegacyNativeCursorBinding? {
    // A binding is built only on API 28; every other level gets null, and the view then uses its
    // own cursor drawable. The width is 2 times the density, so density 3 gives a 6px cursor.
    return if (Build.VERSION.SDK_INT == 28) {
        LegacyNativeCursorBinding(
            context,
            2f * environment.textDensity.density,
            environment.palette.primary,
        )
    } else {
        null
    }
}

/**
 * The private constructor takes the cursor binding already made. When a binding exists, its
 * context is passed to EditText and the cursor style is the default style resource; otherwise the
 * plain context and no style are used.
 */
class SettingsRetentionInputView private constructor(
    context: Context,
    private var environment: ReverbViewEnvironment,
    private val legacyCursor: LegacyNativeCursorBinding?,
) : EditText(
    legacyCursor?.context ?: context,
    null,
    0,
    if (legacyCursor == null) 0 else R.style.ReverbNativeEditorCursor,
) {
    /**
     * The legacy binding's cursor when present, otherwise a fresh drawable. onDraw and
     * applyTypography both work on this one instance.
     */
    private val cursorDrawable = legacyCursor?.cursor
        ?: NativeEditableCursorDrawable(
            2f * environment.textDensity.density,
            environment.palette.primary,
        )
    /**
     * Starts as TIME, so init applies the TIME contract until the first bind.
     */
    private var mode = RetentionMode.TIME
    /**
     * Last string either accepted from the owner or published, so publishNativeRaw can skip a
     * callback for text the owner already knows.
     */
    private var lastCallbackText: String? = null
    private var readCurrentRaw: (() -> String?)? = null
    private var onRawChanged: ((String) -> Unit)? = null
    /**
     * True while this class writes the editable itself, so afterTextChanged does not count the
     * write as a user edit.
     */
    private var applyingOwner = false
    /**
     * Last shouldFocus seen; null before the first bind, so the first bind always takes the focus
     * branch.
     */
    private var focusKey: Boolean? = null
    /**
     * Set when focus is wanted but the posted request has not run yet; onAttachedToWindow posts it
     * again if bind came before attachment.
     */
    private var focusPending = false
    /**
     * A user edit happened but has not been published. While nativeEditDepth is above zero,
     * publishing waits for the outermost key or context-menu handler to finish, so one key press
     * gives one callback.
     */
    private var nativeEditPending = false
    private var nativeEditDepth = 0
    /**
     * Instances used by the last full applyTypography run, compared by identity to skip repeat
     * work.
     */
    private var appliedEnvironment: ReverbViewEnvironment? = null
    private var appliedTypeface: Typeface? = null
    /**
     * Reused for every IME batch; endBatchEdit resets it to the editable's current state before
     * applying queued commands.
     */
    private val editProcessor = EditProcessor()
    /**
     * A BaseInputConnection over this view's editable, used only by applyFieldValue to mark a
     * composing region.
     */
    private val composingSpans = object : BaseInputConnection(this, true) {
        override fun getEditable(): Editable = requireNotNull(this@SettingsRetentionInputView.getEditableText())
    }
    /**
     * Null until applyTypography builds it from the resolved line height; installLineHeightSpan
     * does nothing while it is null.
     */
    private var lineHeightSpan: RetentionLineHeightSpan? = null
    /**
     * Clears the pending flag first, then asks for focus only if the view is still attached.
     */
    private val focusRequest = Runnable {
        if (focusPending) {
            focusPending = false
            if (isAttachedToWindow) requestFocus()
        }
    }
    private var minimumParagraph: Paragraph? = null
    /**
     * Assigned at the end of the setup in init. Overrides called earlier, during the EditText
     * constructor, read false and skip work that needs fields not yet set.
     */
    private val initialized: Boolean

    constructor(context: Context, environment: ReverbViewEnvironment) : this(
        context = context,
        environment = environment,
        legacyCursor = createLegacyCursorBinding(context, environment),
    )

    init {
        // Removes EditText's default background, padding and minimums, so the size limits come
        // only from the minimums set in applyTypography.
        isFocusableInTouchMode = true
        background = null
        foreground = null
        defaultFocusHighlightEnabled = false
        setPadding(0, 0, 0, 0)
        compoundDrawablePadding = 0
        minimumWidth = 0
        minimumHeight = 0
        minWidth = 0
        minHeight = 0
        setAutoSizeTextTypeWithDefaults(AUTO_SIZE_TEXT_TYPE_NONE)
        includeFontPadding = false
        isFallbackLineSpacing = true
        gravity = Gravity.TOP or Gravity.START
        textAlignment = TEXT_ALIGNMENT_GRAVITY
        textDirection = TEXT_DIRECTION_FIRST_STRONG
        paintFlags = Paint.ANTI_ALIAS_FLAG
        paint.apply {
            hinting = Paint.HINTING_ON
            isSubpixelText = false
            isLinearText = false
            textSkewX = 0f
            isFakeBoldText = false
        }
        fontFeatureSettings = ""
        textScaleX = 1f
        setTextLocales(LocaleList.getDefault())
        breakStrategy = 0
        hyphenationFrequency = 0
        justificationMode = 0
        if (Build.VERSION.SDK_INT >= 33) {
            setLineBreakStyle(0)
            setLineBreakWordStyle(0)
        }
        if (Build.VERSION.SDK_INT >= 35) {
            setUseBoundsForWidth(false)
            setShiftDrawingOffsetForStartOverhang(false)
        }
        // Keys are read without auto-capitalisation, and the empty filter array removes any length
        // limit.
        keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE)
        filters = emptyArray()
        // One line that scrolls sideways; the scrollTo override keeps vertical scroll at zero.
        isSingleLine = true
        transformationMethod = null
        setHorizontallyScrolling(true)
        setSelectAllOnFocus(false)
        importantForAutofill = IMPORTANT_FOR_AUTOFILL_NO
        retentionImeContract(mode).let { contract ->
            setRawInputType(contract.inputType)
            imeOptions = contract.imeOptions
        }
        transformationMethod = null
        // Done hides the soft keyboard and consumes the action; any other action returns false so
        // the default handling still runs.
        setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                context.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(windowToken, 0)
                true
            } else {
                false
            }
        }
        // Set before applyTypography and before the watcher is added, so from here on
        // onRtlPropertiesChanged reapplies typography and afterTextChanged can act.
        initialized = true
        applyTypography()
        // Places the caret at 0, so selectionStart and selectionEnd are valid before any text
        // arrives.
        Selection.setSelection(requireNotNull(editableText), 0)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            // Writes made by the owner or by applyFieldValue are ignored. A user edit is published
            // at once, unless a key or context-menu handler is running, in which case that
            // handler's finally block publishes it.
            override fun afterTextChanged(s: Editable?) {
                if (applyingOwner || !initialized) return
                nativeEditPending = true
                if (nativeEditDepth == 0) publishNativeRaw()
            }
        })
    }

    /** Drops the section's callbacks, so a closed section is no longer read or told of edits. */
    fun releaseCallbacks() {
        readCurrentRaw = null
        onRawChanged = null
    }

    fun bind(
        rawState: String,
        mode: RetentionMode,
        accessibilityDescription: String?,
        environment: ReverbViewEnvironment,
        shouldFocus: Boolean,
        readRaw: (() -> String?)?,
        onRawChanged: ((String) -> Unit)?,
    ) {
        // Callbacks and environment are stored before applyTypography and the owner text, because
        // both read them.
        this.readCurrentRaw = readRaw
        this.onRawChanged = onRawChanged
        this.environment = environment
        contentDescription = accessibilityDescription
        val modeChanged = this.mode != mode
        this.mode = mode
        applyTypography()
        retentionImeContract(this.mode).let { contract ->
            setRawInputType(contract.inputType)
            imeOptions = contract.imeOptions
        }
        transformationMethod = null
        acceptOwnerText(rawState)
        // The keyboard keeps the old input type until input restarts, so a restart is forced only
        // when the mode changed while the view has focus.
        if (modeChanged && isFocused) {
            context.getSystemService(InputMethodManager::class.java)?.restartInput(this)
        }
        // Acts only when the wish changes. A change from false to true posts a focus request (or
        // waits for attachment). A change to true to false cancels a pending request but does not
        // take focus away.
        if (focusKey != shouldFocus) {
            focusKey = shouldFocus
            removeCallbacks(focusRequest)
            focusPending = shouldFocus
            if (shouldFocus && isAttachedToWindow) post(focusRequest)
        }
    }

    fun acceptOwnerText(value: String) {
        // Recorded even when the text already matches, so publishNativeRaw will not echo this
        // value back to the owner.
        lastCallbackText = value
        if (TextUtils.equals(text, value)) return
        // The selection is clamped to the new length: a caret at 5 in "12345" becomes 2 when the
        // value is "12".
        val start = selectionStart.coerceAtLeast(0).coerceAtMost(value.length)
        val end = selectionEnd.coerceAtLeast(0).coerceAtMost(value.length)
        // The guard keeps the watcher from treating this write as a user edit. Composing spans are
        // dropped first, so the IME loses its composition over the replaced text.
        applyingOwner = true
        try {
            checkNotNull(editableText).let { editable ->
                BaseInputConnection.removeComposingSpans(editable)
                editable.replace(0, length(), value)
                Selection.setSelection(editable, start, end)
            }
            installLineHeightSpan()
        } finally {
            applyingOwner = false
        }
    }

    fun applyTypography() {
        val base = ReverbParagraphStyles.inheritedBase
        // Starts from the BODY_LARGE role with fixed overrides: 34sp size, 40sp line height and
        // -1.1sp tracking, in the palette's onSurface color.
        val raw = ReverbParagraphStyles[ReverbTextRole.BODY_LARGE].copy(
            color = Color(environment.palette.onSurface),
            fontSize = 34.sp,
            fontWeight = FontWeight.Normal,
            lineHeight = 40.sp,
            letterSpacing = (-1.1).sp,
        )
        // Defaults are resolved for the view's current direction, which is why
        // onRtlPropertiesChanged clears the cache and runs this again.
        val style = raw.resolveDefaults(
            if (layoutDirection == LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr,
        )
        val typeface = environment.sharedFontResolver.resolve(
            fontFamily = style.fontFamily,
            fontWeight = style.fontWeight ?: FontWeight.Normal,
            fontStyle = style.fontStyle ?: FontStyle.Normal,
            fontSynthesis = style.fontSynthesis ?: FontSynthesis.All,
        ).value
        // The typeface is resolved on every call, but everything after this line runs only when
        // the environment instance or the typeface instance differs from the last run.
        if (appliedEnvironment === environment && appliedTypeface === typeface) return
        appliedEnvironment = environment
        appliedTypeface = typeface
        val densityValue = environment.textDensity.fontScale
        // Raised sizing applies above a font scale of 1.05; at 1.05 or below, the 40sp line height
        // converts straight to pixels.
        val raise = densityValue > 1.05f
        val resolvedFontSize = environment.textDensity.toPx(style.fontSize)
        val resolvedLineHeight = if (raise) {
            // Above the font-scale threshold the 40sp line height follows the converted font size.
            val convertedFontSize = environment.textDensity.converter.convertDpToSp(
                resolvedFontSize / environment.textDensity.density,
            )
            // Keeps the 40:34 ratio to the converted font size. If the converter returns 34sp, the
            // line height is 40/34 of the font's pixel size.
            40f / convertedFontSize.sp.value * resolvedFontSize
        } else {
            environment.textDensity.toPx(style.lineHeight)
        }
        // EditText letter spacing is in ems, so the pixel value is divided by the font's pixel
        // size: -1.1sp at 34sp gives about -0.032. A zero font size gives 0 rather than a division
        // by zero.
        val letterSpacing = if (resolvedFontSize == 0f) {
            0f
        } else {
            environment.textDensity.toPx(style.letterSpacing) / resolvedFontSize
        }
        this.typeface = typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, resolvedFontSize)
        setLetterSpacing(letterSpacing)
        setLineSpacing(0f, 1f)
        setTextColor(environment.palette.onSurface)
        // The primary color's RGB with alpha 0x66, about 40% opacity, for the selection highlight.
        setHighlightColor((environment.palette.primary and 0x00FFFFFF) or 0x66000000)
        lineHeightSpan = RetentionLineHeightSpan(resolvedLineHeight)
        // textCursorDrawable can be set from API 29. Below that, only the API 28 legacy binding
        // exists to refresh, and on older levels there is no cursor work.
        if (Build.VERSION.SDK_INT >= 29) {
            cursorDrawable.bind(
                2f * environment.textDensity.density,
                environment.palette.primary,
            )
            textCursorDrawable = cursorDrawable
        } else {
            legacyCursor?.let {
                it.cursorResources.syncConfiguration()
                it.cursor.bind(
                    2f * environment.textDensity.density,
                    environment.palette.primary,
                )
            }
        }
        // The style is measured under default Constraints; its minimum intrinsic width and its
        // height, rounded up, become the view's minimum size.
        val paragraph = Paragraph(
            style,
            environment.textDensity,
            environment.sharedFontResolver,
            Constraints(),
        )
        minimumParagraph = paragraph
        minimumWidth = ceil(paragraph.paragraphIntrinsics.minIntrinsicWidth).toInt()
        minimumHeight = ceil(requireNotNull(minimumParagraph).height).toInt()
        // Puts the new line-height span on the current text, then asks for layout and a redraw
        // with the new metrics.
        installLineHeightSpan()
        requestLayout()
        invalidate()
    }

    fun installLineHeightSpan() {
        // Keeps at most one span of this type: any earlier ones are removed before the current
        // span is set again.
        val editable = editableText ?: return
        editable.getSpans(0, editable.length, RetentionLineHeightSpan::class.java)
            .forEach(editable::removeSpan)
        val span = lineHeightSpan ?: return
        span.apply {
            // The end index is the length, plus one when the text is empty or ends with a newline:
            // "" gives 1, "12" gives 2, and "12\n" gives 4. The span's metrics field is reset on
            // each install.
            endIndex = editable.length.let { value ->
                if (value == 0 || editable.endsWith("\n")) value + 1 else value
            }
            metrics = null
        }
        // Inclusive at both ends, so text typed at either edge stays inside the span until the
        // next install.
        editable.setSpan(
            span,
            0,
            editable.length,
            Spanned.SPAN_INCLUSIVE_INCLUSIVE,
        )
    }

    override fun scrollTo(x: Int, y: Int) {
        // Ignores any vertical scroll request, so the single line never shifts up or down.
        super.scrollTo(x, 0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Sends a focus request that bind recorded while the view was detached.
        if (focusPending) post(focusRequest)
    }

    override fun onDetachedFromWindow() {
        // Cancels a pending focus request. A later attachment does not refocus until bind sees
        // shouldFocus change again.
        removeCallbacks(focusRequest)
        focusPending = false
        super.onDetachedFromWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // While super.onDraw runs, the cursor is told to defer, and it is then drawn on top of the
        // text at the text origin. The finally block resets both flags even if drawing throws.
        cursorDrawable.requestedInTextDraw = false
        cursorDrawable.deferUntilAfterText = true
        try {
            super.onDraw(canvas)
            cursorDrawable.drawAfterText(
                canvas = canvas,
                originX = compoundPaddingLeft,
                originY = extendedPaddingTop,
            )
        } finally {
            cursorDrawable.requestedInTextDraw = false
            cursorDrawable.deferUntilAfterText = false
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The depth counter covers nested handling, so edits made while the key is handled publish
        // once, when the outermost call returns.
        nativeEditDepth += 1
        return try {
            super.onKeyDown(keyCode, event)
        } finally {
            nativeEditDepth -= 1
            if (nativeEditDepth == 0 && nativeEditPending) publishNativeRaw()
        }
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        nativeEditDepth += 1
        // A normal paste becomes a plain-text paste, so no styling spans enter the editable.
        val effectiveId = if (id == android.R.id.paste) android.R.id.pasteAsPlainText else id
        return try {
            super.onTextContextMenuItem(effectiveId)
        } finally {
            nativeEditDepth -= 1
            if (nativeEditDepth == 0 && nativeEditPending) publishNativeRaw()
        }
    }

    /**
     * When nativeSurfaceInputAllowed is false, no node info is given and the field is hidden from
     * accessibility services.
     */
    override fun createAccessibilityNodeInfo() =
        if (nativeSurfaceInputAllowed(this)) super.createAccessibilityNodeInfo() else null

    /**
     * When input is not allowed, only the two clear-focus actions reach the superclass; any other
     * action returns false.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
        (nativeSurfaceInputAllowed(this) || action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS ||
            action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) &&
            super.performAccessibilityAction(action, arguments)

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // Clearing appliedEnvironment defeats the identity cache, so the style is resolved again
        // for the new direction. Before init finishes, the call is skipped.
        if (initialized) {
            appliedEnvironment = null
            applyTypography()
        }
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Returns null when EditText makes no connection. Otherwise the contract, the current
        // selection and the full text are written to the EditorInfo before the connection is
        // wrapped.
        val base = super.onCreateInputConnection(outAttrs) ?: return null
        retentionImeContract(mode).let { contract ->
            outAttrs.inputType = contract.inputType
            outAttrs.imeOptions = contract.imeOptions
        }
        outAttrs.initialSelStart = selectionStart
        outAttrs.initialSelEnd = selectionEnd
        EditorInfoCompat.setInitialSurroundingText(outAttrs, text.toString())
        return RetentionInputConnection(base)
    }

    /**
     * Wraps the editor's connection with mutable set to false. Editing calls become EditCommands
     * that are applied by EditProcessor, not passed to the target. After closeConnection, active
     * is false and those calls are refused.
     */
    inner class RetentionInputConnection(
        private val target: InputConnection,
    ) : InputConnectionWrapper(target, false) {
        private var active = true
        private var depth = 0
        private val commands = mutableListOf<EditCommand>()
        private val autoCorrect = true
        /**
         * Hooks for the shared actions helper: the active check, the text length, a selection from
         * 0 to a given end, a key sender, and editor actions. Only NEXT, DONE and PREVIOUS are
         * forwarded to onEditorAction.
         */
        private val actions = NativeEditableConnectionActions(
            { active },
            { this@SettingsRetentionInputView.length() },
            { end: Int -> command(SetSelectionCommand(0, end)); Unit },
            { action: Int, keyCode: Int -> sendKeyEvent(KeyEvent(action, keyCode)); Unit },
            { action: Int ->
                if (action == EditorInfo.IME_ACTION_NEXT ||
                    action == EditorInfo.IME_ACTION_DONE ||
                    action == EditorInfo.IME_ACTION_PREVIOUS
                ) {
                    this@SettingsRetentionInputView.onEditorAction(action)
                }
            },
        )

        override fun beginBatchEdit(): Boolean {
            if (!active) return false
            depth += 1
            return true
        }

        override fun endBatchEdit(): Boolean {
            val previous = this@SettingsRetentionInputView.editProcessor
            // At the outermost end, the processor is reset to the editable's state and the queued
            // commands are applied in order. The result is written inside a target batch so the
            // editor reports it as one change, and then it is published. The return value is true
            // while a batch is still open.
            if (--depth == 0 && commands.isNotEmpty()) {
                previous.reset(currentFieldValue())
                val next = previous.apply(commands.toList())
                target.beginBatchEdit()
                try {
                    applyFieldValue(next)
                    publishNativeRaw()
                } finally {
                    target.endBatchEdit()
                }
                commands.clear()
            }
            return depth > 0
        }

        override fun finishComposingText(): Boolean = command(FinishComposingTextCommand())

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean =
            command(CommitTextCommand(newCursorPosition, text.toString()))

        override fun commitText(
            text: CharSequence,
            newCursorPosition: Int,
            textAttribute: TextAttribute?,
        ): Boolean = commitText(text, newCursorPosition)

        override fun setComposingRegion(start: Int, end: Int): Boolean =
            command(SetComposingRegionCommand(start, end))

        override fun setComposingRegion(start: Int, end: Int, textAttribute: TextAttribute?): Boolean =
            setComposingRegion(start, end)

        override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean =
            command(SetComposingTextCommand(newCursorPosition, text.toString()))

        override fun setComposingText(
            text: CharSequence,
            newCursorPosition: Int,
            textAttribute: TextAttribute?,
        ): Boolean = setComposingText(text, newCursorPosition)

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
            command(DeleteSurroundingTextCommand(beforeLength, afterLength))

        override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean =
            command(DeleteSurroundingTextInCodePointsCommand(beforeLength, afterLength))

        override fun setSelection(start: Int, end: Int): Boolean =
            command(SetSelectionCommand(start, end))

        /**
         * Completions are refused; corrections report success while active but change no text.
         */
        override fun commitCompletion(text: CompletionInfo?): Boolean = false

        override fun commitCorrection(correctionInfo: CorrectionInfo?): Boolean =
            active && autoCorrect

        override fun performEditorAction(editorAction: Int): Boolean {
            if (!actions.active()) return false
            // Unknown action codes become IME_ACTION_UNSPECIFIED. While active, the method returns
            // true even when the helper does nothing with the action.
            val action = when (editorAction) {
                EditorInfo.IME_ACTION_GO,
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_SEND,
                EditorInfo.IME_ACTION_NEXT,
                EditorInfo.IME_ACTION_DONE,
                EditorInfo.IME_ACTION_PREVIOUS,
                -> editorAction

                else -> EditorInfo.IME_ACTION_UNSPECIFIED
            }
            actions.onEditorAction(action)
            return true
        }

        /**
         * The helper runs the menu action, but the result is always false.
         */
        override fun performContextMenuAction(id: Int): Boolean =
            actions.performContextMenuAction(id).let { false }

        /**
         * Reports success while active without passing the command on.
         */
        override fun performPrivateCommand(action: String?, data: Bundle?): Boolean =
            actions.active()

        override fun replaceText(
            start: Int,
            end: Int,
            text: CharSequence,
            newCursorPosition: Int,
            textAttribute: TextAttribute?,
        ): Boolean {
            // One batch, so the four steps apply as a single edit. replaceText(2, 4, "x", 1) on
            // "12345" ends the composition, selects "34", and commits "x", giving "12x5" with the
            // caret after the x.
            require(start >= 0 && end >= 0)
            beginBatchEdit()
            finishComposingText()
            setSelection(start, end)
            commitText(text, newCursorPosition)
            endBatchEdit()
            return true
        }

        override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean =
            active && target.requestCursorUpdates(cursorUpdateMode)

        override fun requestCursorUpdates(
            cursorUpdateMode: Int,
            cursorUpdateFilter: Int,
        ): Boolean = active && target.requestCursorUpdates(cursorUpdateMode, cursorUpdateFilter)

        /**
         * Read from this view's editable through currentFieldValue, not from the target; flags are
         * ignored.
         */
        override fun getTextBeforeCursor(n: Int, flags: Int): CharSequence =
            currentFieldValue().getTextBeforeSelection(n).text

        override fun getTextAfterCursor(n: Int, flags: Int): CharSequence =
            currentFieldValue().getTextAfterSelection(n).text

        override fun getSelectedText(flags: Int): CharSequence? {
            val value = currentFieldValue()
            // A collapsed selection gives null. Otherwise min and max are used, so a reversed
            // selection returns the same text.
            return if (value.selection.start == value.selection.end) {
                null
            } else {
                value.annotatedString.subSequence(
                    startIndex = value.selection.min,
                    endIndex = value.selection.max,
                ).text
            }
        }

        override fun clearMetaKeyStates(states: Int): Boolean = false

        override fun sendKeyEvent(event: KeyEvent): Boolean {
            // Passes the event to the target only while active, and reports true whether or not
            // the target handled it.
            if (!actions.active()) return false
            target.sendKeyEvent(event)
            return true
        }

        override fun closeConnection() {
            // A second call does nothing. Queued commands and depth are dropped, and a snapshot is
            // taken before the target closes. The snapshot is written back afterward, so anything
            // the target's close does to the text, selection or composition is undone. If close
            // throws, the snapshot is restored first, a restore failure is attached as suppressed,
            // and the original error is rethrown.
            if (!active) return
            active = false
            commands.clear()
            depth = 0
            val previous = currentFieldValue()
            try {
                target.closeConnection()
            } catch (e: Throwable) {
                try {
                    applyFieldValue(previous)
                } catch (restoreError: Throwable) {
                    e.addSuppressed(restoreError)
                }
                throw e
            }
            applyFieldValue(previous)
        }

        /**
         * Raising depth and then calling endBatchEdit in finally makes each command its own batch.
         * Outside an IME batch it applies at once; inside one, it waits for the outer
         * endBatchEdit. Returns false after the connection is closed.
         */
        fun command(command: EditCommand): Boolean {
            if (!active) return false
            depth += 1
            return try {
                commands += command
                true
            } finally {
                endBatchEdit()
            }
        }
    }

    fun currentFieldValue(): TextFieldValue {
        val editable = requireNotNull(editableText)
        // A snapshot of the editable for the processor. Negative selection ends become 0, and a
        // missing or empty composing span gives a null composition.
        val compositionStart = BaseInputConnection.getComposingSpanStart(editable)
        val compositionEnd = BaseInputConnection.getComposingSpanEnd(editable)
        val selectionStart = selectionStart.coerceAtLeast(0)
        val selectionEnd = selectionEnd.coerceAtLeast(0)
        return TextFieldValue(
            editable.toString(),
            selection = TextRange(selectionStart, selectionEnd),
            composition = if (
                compositionStart < 0 ||
                compositionEnd < 0 ||
                compositionStart == compositionEnd
            ) {
                null
            } else {
                TextRange(compositionStart, compositionEnd)
            },
        )
    }

    fun applyFieldValue(value: TextFieldValue) {
        applyingOwner = true
        try {
            val editable = checkNotNull(editableText)
            // The text is replaced only when it differs. Composition and selection are then set
            // from the value in that order, and the line-height span is installed again, all under
            // the owner guard so the watcher stays quiet.
            if (!TextUtils.equals(editable, value.text)) {
                editable.replace(0, editable.length, value.text)
            }
            BaseInputConnection.removeComposingSpans(editable)
            value.composition?.let { range ->
                composingSpans.setComposingRegion(range.min, range.max)
            }
            Selection.setSelection(editable, value.selection.start, value.selection.end)
            installLineHeightSpan()
        } finally {
            applyingOwner = false
        }
    }

    fun publishNativeRaw() {
        // Sends the callback only when the text differs from the last known string. The owner's
        // raw value is then read and accepted, so the owner can reshape the edit: if it returns
        // "12" after "12a" was published, the field is rewritten to "12".
        nativeEditPending = false
        val value = text.toString()
        val callbackDuplicate = value == lastCallbackText
        lastCallbackText = value
        if (!callbackDuplicate) onRawChanged?.invoke(value)
        readCurrentRaw?.invoke()?.let(::acceptOwnerText)
        installLineHeightSpan()
    }
}
