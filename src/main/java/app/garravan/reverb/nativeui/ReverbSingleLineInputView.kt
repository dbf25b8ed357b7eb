/*
 * Keeps a single-line Android EditText in step with text owned elsewhere and reports user edits
 * back through callbacks. Owner text arrives through bind, acceptOwnerText or applyFieldValue with
 * applyingOwner set, so the TextWatcher ignores those writes. Native edits set nativeEditPending
 * and are published by publishNativeRaw once the outermost key or context-menu handler unwinds.
 * IME input goes through NativeSingleLineInputConnection, which queues EditCommands and applies
 * them through EditProcessor at the outermost endBatchEdit. applyTypography turns
 * configuration.style and the environment density into native text metrics, colors, cursor and a
 * line-height span, and skips the work when nothing changed.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeEditableCursorDrawable
import garravan.ui.components.NativeDetailCardMarker
import garravan.ui.common.nativeSurfaceInputAllowed
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.text.LineBreakConfig
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.LocaleList
import android.text.Editable
import android.text.InputType
import android.text.Layout
import android.text.Selection
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.TextKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.TextAttribute
import android.widget.EditText

import androidx.core.view.inputmethod.EditorInfoCompat

import app.garravan.reverb.R

import garravan.ui.graphics.Color
import garravan.ui.text.Paragraph
import garravan.ui.text.TextRange
import garravan.ui.text.font.FontStyle
import garravan.ui.text.font.FontSynthesis
import garravan.ui.text.font.FontWeight
import garravan.ui.text.input.EditProcessor
import garravan.ui.text.input.CommitTextCommand
import garravan.ui.text.input.DeleteSurroundingTextCommand
import garravan.ui.text.input.DeleteSurroundingTextInCodePointsCommand
import garravan.ui.text.input.EditCommand
import garravan.ui.text.input.FinishComposingTextCommand
import garravan.ui.text.input.SetComposingRegionCommand
import garravan.ui.text.input.SetComposingTextCommand
import garravan.ui.text.input.SetSelectionCommand
import garravan.ui.text.input.TextFieldValue
import garravan.ui.text.input.getTextAfterSelection
import garravan.ui.text.input.getTextBeforeSelection
import garravan.ui.text.resolveDefaults
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.unit.Constraints
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.TextUnit
import garravan.ui.unit.TextUnitType
import garravan.ui.unit.isEm
import garravan.ui.unit.isUnspecified
import garravan.ui.components.CursorResources

/**
 * The private constructor applies the ReverbNativeEditorCursor style only when a legacyCursor
 * exists; otherwise the style argument is 0.
 */
public class ReverbSingleLineInputView private constructor(
  context: Context,
  environment: ReverbViewEnvironment,
  configuration: NativeSingleLineInputConfiguration,
  private val legacyCursor: NativeDetailCardMarker?,
) : EditText((legacyCursor?.text as Context?) ?: context, null, 0, if (legacyCursor != null) R.style.ReverbNativeEditorCursor else 0) {
  /**
   * A legacy cursor is built only on API 28 (P); every other level passes null. The cursor width
   * is twice the text density, e.g. 6px at density 3.
   */
  public constructor(
    context: Context,
    environment: ReverbViewEnvironment,
    configuration: NativeSingleLineInputConfiguration,
  ) : this(
    context = context,
    environment = environment,
    configuration = configuration,
    legacyCursor = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
      NativeDetailCardMarker(
        context,
        environment.textDensity.density * 2f,
        configuration.cursorColor,
      )
    } else {
      null
    },
  )

  private var environment = environment
  private var configuration = configuration
  private val editProcessor = EditProcessor()
  /**
   * When a legacy cursor exists, its drawable is reused, so the API 28 path and applyTypography
   * tint the same object.
   */
  private val cursorDrawable = (legacyCursor?.onGlyphTint as NativeEditableCursorDrawable?) ?: NativeEditableCursorDrawable(
    environment.textDensity.density * 2f,
    configuration.cursorColor,
  )
  /**
   * A full-editor BaseInputConnection over this view's own editable, used only to place composing
   * spans in applyFieldValue.
   */
  private val composingSpans = object : BaseInputConnection(this, true) {
    override fun getEditable(): Editable = checkNotNull(this@ReverbSingleLineInputView.editableText)
  }
  private var lineHeightSpan: NativeEditableLineHeightSpan? = null
  /**
   * Together with appliedConfiguration and appliedTypeface, this lets applyTypography return early
   * when nothing has changed since the last application.
   */
  private var appliedEnvironment: ReverbViewEnvironment? = null
  private var appliedConfiguration: NativeSingleLineInputConfiguration? = null
  private var appliedTypeface: Typeface? = null
  /**
   * True while owner text is written, so the TextWatcher does not report that write as a user
   * edit.
   */
  private var applyingOwner = false
  /**
   * Set by the TextWatcher and cleared by publishNativeRaw; nativeEditDepth counts nested key or
   * context-menu handlers that defer publishing.
   */
  private var nativeEditPending = false
  private var nativeEditDepth = 0
  /**
   * The last text reported or accepted from the owner; publishNativeRaw compares against it to
   * suppress duplicate callbacks.
   */
  private var lastCallbackText: String? = null
  private var minimumParagraph: Paragraph? = null
  internal var onRawChanged: ((String) -> Unit)? = null
  internal var onDone: (() -> Unit)? = null
  public var onNativeFocusChanged: ((Boolean) -> Unit)? = null
  internal var readCurrentRaw: (() -> String?)? = null

  /**
   * Reads false while the EditText super constructor runs, so onRtlPropertiesChanged skips
   * applyTypography before configuration and environment are set.
   */
  private val initialized: Boolean

  /**
   * Clears the platform defaults (padding, minimum sizes, font padding, auto-size, hyphenation,
   * break styles) so that size and text metrics come only from applyTypography.
   */
  init {
    isFocusableInTouchMode = true
    background = null
    foreground = null
    setDefaultFocusHighlightEnabled(false)
    setPadding(0, 0, 0, 0)
    compoundDrawablePadding = 0
    minimumWidth = 0
    minimumHeight = 0
    minWidth = 0
    minHeight = 0
    setAutoSizeTextTypeWithDefaults(0)
    includeFontPadding = false
    isFallbackLineSpacing = true
    gravity = Gravity.TOP or Gravity.START
    textAlignment = View.TEXT_ALIGNMENT_GRAVITY
    textDirection = View.TEXT_DIRECTION_FIRST_STRONG
    paintFlags = Paint.ANTI_ALIAS_FLAG
    paint.hinting = Paint.HINTING_ON
    paint.isSubpixelText = false
    paint.isLinearText = false
    paint.textSkewX = 0f
    paint.isFakeBoldText = false
    fontFeatureSettings = ""
    textScaleX = 1f
    textLocales = LocaleList.getDefault()
    breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
    hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
    justificationMode = Layout.JUSTIFICATION_MODE_NONE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      lineBreakStyle = LineBreakConfig.LINE_BREAK_STYLE_NONE
      lineBreakWordStyle = LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      setUseBoundsForWidth(false)
      setShiftDrawingOffsetForStartOverhang(false)
    }
    // Key listener with autotext off and no automatic capitalization.
    keyListener = TextKeyListener.getInstance(
      false,
      TextKeyListener.Capitalize.NONE,
    )
    filters = emptyArray()
    setSingleLine(true)
    // setSingleLine installs a single-line transformation, so the transformation is cleared after
    // it.
    transformationMethod = null
    setHorizontallyScrolling(true)
    setSelectAllOnFocus(false)
    importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO

    // setRawInputType sets the input type without replacing the key listener chosen above.
    setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
    imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE
    transformationMethod = null

    // Only IME_ACTION_DONE sent without a key event calls onDone here; a hardware Enter carries an
    // event and is handled in onKeyDown instead.
    setOnEditorActionListener { _, actionId, event ->
      if (event != null || actionId != EditorInfo.IME_ACTION_DONE) {
        return@setOnEditorActionListener false
      }
      onDone?.invoke()
      true
    }

    // From here on, onRtlPropertiesChanged reapplies typography.
    initialized = true
    applyTypography()
    val editable = checkNotNull(editableText)
    Selection.setSelection(editable, 0)
    addTextChangedListener(
      object : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) = Unit

        // Inside onKeyDown or onTextContextMenuItem (depth above 0), publishing waits until the
        // handler unwinds; any other non-owner edit is published at once.
        override fun afterTextChanged(editable: Editable?) {
          if (!applyingOwner && initialized) {
            nativeEditPending = true
            if (nativeEditDepth == 0) {
              publishNativeRaw()
            }
          }
        }
      },
    )
  }

  /**
   * Replaces the callbacks, environment and configuration, then shows ownerText through
   * acceptOwnerText.
   */
  public fun bind(
    ownerText: String,
    configuration: NativeSingleLineInputConfiguration,
    environment: ReverbViewEnvironment,
    readCurrentRaw: () -> String?,
    onRawChanged: (String) -> Unit,
    onDone: () -> Unit,
  ) {
    this.readCurrentRaw = readCurrentRaw
    this.onRawChanged = onRawChanged
    this.onDone = onDone
    this.environment = environment
    // Compared before configuration is replaced; the keyboard is restarted only when the ime
    // settings differ and the view has focus, so it reads a fresh EditorInfo.
    val imeEnvironmentUnchanged = this.configuration.ime == configuration.ime
    this.configuration = configuration
    applyTypography()
    setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
    imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE
    transformationMethod = null
    acceptOwnerText(ownerText)
    if (!imeEnvironmentUnchanged && isFocused) {
      context.getSystemService(InputMethodManager::class.java)
        ?.restartInput(this)
    }
  }

  /**
   * Writes a full owner value: text (replaced only when it differs), composition and selection.
   * The line-height span is then reinstalled, because the span must be reset for the new length.
   */
  public fun applyFieldValue(value: TextFieldValue) {
    val annotated = value.annotatedString
    applyingOwner = true
    try {
      val editable = checkNotNull(editableText)
      if (!TextUtils.equals(editable, annotated.text)) {
        editable.replace(0, editable.length, annotated.text)
      }
      // Old composing spans are dropped first, so a value without composition leaves none behind.
      BaseInputConnection.removeComposingSpans(editable)
      value.composition?.let { range ->
        composingSpans.setComposingRegion(range.min, range.max)
      }
      val selection = value.selection
      Selection.setSelection(editable, selection.start, selection.end)
      installLineHeightSpan()
    } finally {
      applyingOwner = false
    }
  }

  /**
   * Reads the view's text, selection and composing region as a TextFieldValue; this is the base
   * state that endBatchEdit edits.
   */
  public fun currentFieldValue(): TextFieldValue {
    val editable = checkNotNull(editableText)
    val composingStart = BaseInputConnection.getComposingSpanStart(editable)
    val composingEnd = BaseInputConnection.getComposingSpanEnd(editable)
    return TextFieldValue(
      text = editable.toString(),
      selection = TextRange(
        selectionStart.coerceAtLeast(0),
        selectionEnd.coerceAtLeast(0),
      ),
      composition = if (
        composingStart >= 0 &&
        composingEnd >= 0 &&
        composingStart != composingEnd
      ) {
        TextRange(composingStart, composingEnd)
      } else {
        null
      },
    )
  }

  /**
   * Produces a node only when nativeSurfaceInputAllowed returns true for this view; otherwise no
   * node is returned.
   */
  override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? = if (nativeSurfaceInputAllowed(this)) {
    super.createAccessibilityNodeInfo()
  } else {
    null
  }

  /**
   * The owner text becomes the last reported text even when the view already shows it, so an echo
   * of it is not reported back, while an edit the owner turned down is reported again when
   * retyped. The old selection is clamped into the new text, e.g. a caret at 7 becomes 3 when the
   * text is "abc".
   */
  public fun acceptOwnerText(text: String) {
    lastCallbackText = text
    if (TextUtils.equals(this.text, text)) {
      return
    }
    val start = selectionStart.coerceIn(0, text.length)
    val end = selectionEnd.coerceIn(0, text.length)
    applyingOwner = true
    try {
      val editable = checkNotNull(editableText)
      // Any IME composition over the old text is dropped, because the whole text is replaced.
      BaseInputConnection.removeComposingSpans(editable)
      editable.replace(0, length(), text)
      Selection.setSelection(editable, start, end)
      installLineHeightSpan()
    } finally {
      applyingOwner = false
    }
  }

  /**
   * Marks the cursor drawable to defer during super.onDraw, then draws it at the text origin
   * (compoundPaddingLeft, extendedPaddingTop). The finally block clears both flags even if drawing
   * throws.
   */
  override fun onDraw(canvas: Canvas) {
    cursorDrawable.apply {
      requestedInTextDraw = false
      deferUntilAfterText = true
    }
    try {
      super.onDraw(canvas)
      cursorDrawable.drawAfterText(
        canvas = canvas,
        originX = compoundPaddingLeft,
        originY = extendedPaddingTop,
      )
    } finally {
      cursorDrawable.apply {
        requestedInTextDraw = false
        deferUntilAfterText = false
      }
    }
  }

  /**
   * The EditorInfo fields that super filled in are overwritten, so the input type and options stay
   * fixed. The initial selection and surrounding text give the IME its starting context, and the
   * returned connection wraps the platform one.
   */
  override fun onCreateInputConnection(info: EditorInfo): InputConnection? {
    val base = super.onCreateInputConnection(info) ?: return null
    info.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
    info.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or EditorInfo.IME_FLAG_NO_FULLSCREEN or EditorInfo.IME_ACTION_DONE
    info.initialSelStart = selectionStart
    info.initialSelEnd = selectionEnd
    EditorInfoCompat.setInitialSurroundingText(info, text.toString())
    return NativeSingleLineInputConnection(base)
  }

  /**
   * When input is not allowed, only the two clear-focus actions reach super, so focus can still be
   * dropped.
   */
  override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
    if (
      !nativeSurfaceInputAllowed(this) &&
      action != AccessibilityNodeInfo.ACTION_CLEAR_FOCUS &&
      action != AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
    ) {
      return false
    }
    return super.performAccessibilityAction(action, arguments)
  }

  /**
   * Alt- or Meta-Enter is returned as unhandled; plain Enter calls onDone and is consumed. Other
   * keys raise nativeEditDepth, so the watcher defers publishing, and one publish follows once the
   * outermost call unwinds.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      return when {
        event.isAltPressed || event.isMetaPressed -> false
        else -> {
          onDone?.invoke()
          true
        }
      }
    }
    nativeEditDepth += 1
    try {
      return super.onKeyDown(keyCode, event)
    } finally {
      nativeEditDepth -= 1
      if (nativeEditDepth == 0 && nativeEditPending) {
        publishNativeRaw()
      }
    }
  }

  /**
   * The Enter key-up is not passed to super, matching the key-down consumed above.
   */
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
    if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
      false
    } else {
      super.onKeyUp(keyCode, event)
    }

  override fun onFocusChanged(
    focused: Boolean,
    direction: Int,
    previouslyFocusedRect: Rect?,
  ) {
    super.onFocusChanged(focused, direction, previouslyFocusedRect)
    onNativeFocusChanged?.invoke(focused)
  }

  /**
   * The resolved style depends on layout direction, so clearing appliedEnvironment forces
   * applyTypography past its cache check.
   */
  override fun onRtlPropertiesChanged(layoutDirection: Int) {
    super.onRtlPropertiesChanged(layoutDirection)
    if (initialized) {
      appliedEnvironment = null
      applyTypography()
    }
  }

  /**
   * Paste becomes paste-as-plain-text, so clipboard styling is not inserted. Publishing is
   * deferred the same way as in onKeyDown.
   */
  override fun onTextContextMenuItem(id: Int): Boolean {
    val resolvedId = if (id == android.R.id.paste) {
      android.R.id.pasteAsPlainText
    } else {
      id
    }
    nativeEditDepth += 1
    try {
      return super.onTextContextMenuItem(resolvedId)
    } finally {
      nativeEditDepth -= 1
      if (nativeEditDepth == 0 && nativeEditPending) {
        publishNativeRaw()
      }
    }
  }

  /**
   * The vertical scroll is pinned to 0; only horizontal scrolling moves the text.
   */
  override fun scrollTo(x: Int, y: Int) {
    super.scrollTo(x, 0)
  }

  /**
   * Given to NativeEditableConnectionActions. NEXT and PREVIOUS move focus forward or backward,
   * DONE calls onDone, and any other action does nothing.
   */
  private fun sourceEditorAction(action: Int) {
    when (action) {
      EditorInfo.IME_ACTION_NEXT -> focusSearch(
        View.FOCUS_FORWARD,
      )?.requestFocus(View.FOCUS_FORWARD)

      EditorInfo.IME_ACTION_DONE -> onDone?.invoke()

      EditorInfo.IME_ACTION_PREVIOUS -> focusSearch(
        View.FOCUS_BACKWARD,
      )?.requestFocus(View.FOCUS_BACKWARD)
    }
  }

  private fun applyTypography() {
    // The value 1 is View.LAYOUT_DIRECTION_RTL.
    val direction = if (layoutDirection == 1) {
      LayoutDirection.Rtl
    } else {
      LayoutDirection.Ltr
    }
    val style = configuration.style
      .copy(color = Color(configuration.textColor))
      .resolveDefaults(direction)
    val textDensity = environment.textDensity
    val fontSizePx = with(textDensity) { style.fontSize.toPx() }
    // Em spacing is used as is. Other specified spacing is converted to px and divided by the font
    // size, e.g. 2px on a 32px font gives 0.0625em. Without a font size or a specified value, the
    // spacing is 0.
    val letterSpacingEm = if (style.letterSpacing.isEm) {
      style.letterSpacing.value
    } else if (!style.letterSpacing.isUnspecified && fontSizePx != 0f) {
      with(textDensity) { style.letterSpacing.toPx() } / fontSizePx
    } else {
      0f
    }
    // Em line height is multiplied by the font size, e.g. 1.5em on a 20px font gives 30px.
    val lineHeightPx = if (style.lineHeight.isEm) {
      style.lineHeight.value * fontSizePx
    } else if (textDensity.fontScale > 1.05f) {
      // Keep the line height proportional to the font size when the font scale is non-linear.
      val baseSp = TextUnit(
        textDensity.converter.convertDpToSp(fontSizePx / textDensity.density),
        TextUnitType.Sp,
      )
      val scale = style.lineHeight.value / baseSp.value
      scale * fontSizePx
    } else {
      with(textDensity) { style.lineHeight.toPx() }
    }
    val typeface = environment.sharedFontResolver.resolve(
      fontFamily = style.fontFamily,
      fontWeight = style.fontWeight ?: FontWeight.Normal,
      fontStyle = style.fontStyle ?: FontStyle.Normal,
      fontSynthesis = style.fontSynthesis ?: FontSynthesis.All,
    ).value
    // Identity checks on environment and typeface and equality on configuration; a match skips
    // every native setter and the layout request.
    if (appliedEnvironment === environment && appliedTypeface === typeface && appliedConfiguration == configuration) {
      return
    }
    appliedEnvironment = environment
    appliedConfiguration = configuration
    appliedTypeface = typeface
    with(environment.textDensity) {
      setTypeface(typeface)
      setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx)
      setLetterSpacing(letterSpacingEm)
      // Platform extra spacing is neutralized; line height comes only from the span.
      setLineSpacing(0f, 1f)
      setTextColor(configuration.textColor)
      setHighlightColor(configuration.selectionBackgroundColor)
      lineHeightSpan = NativeEditableLineHeightSpan(
        lineHeightPx,
        style.lineHeightStyle ?: LineHeightStyle.Default,
      )
      // setTextCursorDrawable needs API 29. The handles are mutated before tinting, so drawables
      // sharing their state keep their tint.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        setTextCursorDrawable(
          cursorDrawable.apply {
            bind(
              density * 2f,
              configuration.cursorColor,
            )
          },
        )
        textSelectHandle?.mutate()?.setTint(configuration.selectionHandleColor)
        textSelectHandleLeft?.mutate()?.setTint(configuration.selectionHandleColor)
        textSelectHandleRight?.mutate()?.setTint(configuration.selectionHandleColor)
      } else {
        // Below API 29, only API 28 has a legacy cursor; on earlier levels no cursor is tinted.
        legacyCursor?.let { binding ->
          (binding.view as CursorResources).syncConfiguration()
          (binding.onGlyphTint as NativeEditableCursorDrawable).bind(
            density * 2f,
            configuration.cursorColor,
          )
        }
      }
      // Laid out with unbounded constraints. Its minimum intrinsic width and its height, each
      // rounded up (e.g. 12.2 to 13), become the view's minimum size.
      val minimumParagraph = Paragraph(
        style,
        environment.textDensity,
        environment.sharedFontResolver,
        Constraints(),
      )
      this@ReverbSingleLineInputView.minimumParagraph = minimumParagraph
      minimumWidth = kotlin.math.ceil(
        minimumParagraph.paragraphIntrinsics.minIntrinsicWidth,
      ).toInt()
    }
    minimumHeight = kotlin.math.ceil(checkNotNull(minimumParagraph).height).toInt()
    installLineHeightSpan()
    requestLayout()
    invalidate()
  }

  /**
   * Removes every existing NativeEditableLineHeightSpan before attaching the current one, so at
   * most one such span remains. Editable text is required; without it nothing happens.
   */
  private fun installLineHeightSpan() {
    val editable = editableText ?: return
    editable.getSpans(0, editable.length, NativeEditableLineHeightSpan::class.java)
      .forEach(editable::removeSpan)
    lineHeightSpan?.let { span ->
      val length = editable.length
      // EditText layouts reserve a caret row at the end of empty text or after a trailing
      // line break; the span covers that row too.
      val coveredLength = if (length == 0 || editable.endsWith("\n")) {
        // e.g. empty text gives endIndex 1, "ab\n" gives 4, and "ab" gives 2.
        length + 1
      } else {
        length
      }
      span.endIndex = coveredLength
      span.metrics = null
      // Inclusive on both ends, so the span grows with text typed at either edge.
      editable.setSpan(
        span,
        0,
        editable.length,
        Spanned.SPAN_INCLUSIVE_INCLUSIVE,
      )
    }
  }

  /**
   * The pending flag is cleared first. The callback fires only when the text differs from
   * lastCallbackText, e.g. publishing "ab" twice reports once.
   */
  internal fun publishNativeRaw() {
    nativeEditPending = false
    val raw = text.toString()
    val callbackChanged = raw != lastCallbackText
    lastCallbackText = raw
    if (callbackChanged) {
      onRawChanged?.invoke(raw)
    }
    // The owner's current value is read back and shown, so an edit the owner rejects or rewrites
    // is replaced. acceptOwnerText sets applyingOwner, so this write does not publish again.
    readCurrentRaw?.invoke()?.let { owned -> acceptOwnerText(owned) }
    installLineHeightSpan()
  }

  /**
   * Mutating IME calls become EditCommands queued in commands and applied at the outermost
   * endBatchEdit. Read calls are answered from currentFieldValue. After closeConnection, active is
   * false and mutations return false.
   */
  internal inner class NativeSingleLineInputConnection(
    private val target: InputConnection,
  ) : InputConnectionWrapper(target, false) {
    internal var active = true
    private val autoCorrect = true
    private var depth = 0
    private val commands = ArrayList<EditCommand>()
    /**
     * Supplies NativeEditableConnectionActions with the active flag, the text length, a
     * select-from-start command, a key-event sender and sourceEditorAction.
     */
    private val actions = NativeEditableConnectionActions(
      { active },
      { checkNotNull(editableText).length },
      { end -> command(SetSelectionCommand(0, end)) },
      { action, keyCode -> sendKeyEvent(KeyEvent(action, keyCode)) },
      this@ReverbSingleLineInputView::sourceEditorAction,
    )

    /**
     * Wrapped in its own batch, so a command issued outside any batch is applied at once, with
     * depth going 0 to 1 to 0; inside an open batch it only queues.
     */
    private fun command(command: EditCommand): Boolean {
      if (!active) {
        return false
      }
      beginBatchEdit()
      try {
        commands += command
      } finally {
        endBatchEdit()
      }
      return true
    }

    /**
     * Only the local depth is raised; the wrapped connection's batch is opened solely around the
     * write in endBatchEdit.
     */
    override fun beginBatchEdit(): Boolean {
      if (!active) {
        return false
      }
      depth += 1
      return true
    }

    override fun clearMetaKeyStates(states: Int): Boolean = false

    /**
     * Queued commands are dropped and the current value is captured before the wrapped connection
     * closes. That value is then reapplied, so changes made by the close are overwritten. On
     * failure, the value is still reapplied and any second error is attached as suppressed.
     */
    override fun closeConnection() {
      if (!active) {
        return
      }
      active = false
      commands.clear()
      depth = 0
      val currentValue = currentFieldValue()
      try {
        target.closeConnection()
      } catch (e: Throwable) {
        try {
          applyFieldValue(currentValue)
        } catch (suppressed: Throwable) {
          e.addSuppressed(suppressed)
        }
        throw e
      }
      applyFieldValue(currentValue)
    }

    override fun commitCompletion(info: CompletionInfo?): Boolean = false

    override fun commitContent(
      inputContentInfo: InputContentInfo,
      flags: Int,
      opts: Bundle?,
    ): Boolean = false

    /**
     * Accepted while the connection is active; the correction itself is not applied here.
     */
    override fun commitCorrection(correctionInfo: CorrectionInfo?): Boolean = active && autoCorrect

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean =
      command(CommitTextCommand(newCursorPosition, text.toString()))

    override fun commitText(
      text: CharSequence,
      newCursorPosition: Int,
      textAttribute: TextAttribute?,
    ): Boolean = commitText(text, newCursorPosition)

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean =
      command(DeleteSurroundingTextCommand(beforeLength, afterLength))

    override fun deleteSurroundingTextInCodePoints(
      beforeLength: Int,
      afterLength: Int,
    ): Boolean = command(DeleteSurroundingTextInCodePointsCommand(beforeLength, afterLength))

    /**
     * At the outermost level with queued commands, the processor is reset to the view's value and
     * the commands are applied in order. The result is written inside the wrapped connection's
     * batch and then published. The return value is true while batches are still open.
     */
    override fun endBatchEdit(): Boolean {
      val processor = editProcessor
      depth -= 1
      if (depth == 0 && commands.isNotEmpty()) {
        processor.reset(currentFieldValue())
        val value = processor.apply(commands.toList())
        target.beginBatchEdit()
        try {
          applyFieldValue(value)
          publishNativeRaw()
        } finally {
          target.endBatchEdit()
        }
        commands.clear()
      }
      return depth > 0
    }

    override fun finishComposingText(): Boolean = command(FinishComposingTextCommand())

    /**
     * Caps mode is computed at the selection start.
     */
    override fun getCursorCapsMode(reqModes: Int): Int {
      val value = currentFieldValue()
      return TextUtils.getCapsMode(
        value.annotatedString.text,
        value.selection.min,
        reqModes,
      )
    }

    /**
     * Null leaves the framework's default handler in place.
     */
    override fun getHandler(): Handler? = null

    override fun getSelectedText(flags: Int): CharSequence? {
      val value = currentFieldValue()
      // A collapsed selection has no selected text.
      return if (value.selection.collapsed) {
        null
      } else {
        value.annotatedString.subSequence(
          value.selection.min,
          value.selection.max,
        ).text
      }
    }

    override fun getTextAfterCursor(length: Int, flags: Int): CharSequence? =
      currentFieldValue().getTextAfterSelection(length).text

    override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence? =
      currentFieldValue().getTextBeforeSelection(length).text

    /**
     * Forwarded to the actions object; false is returned regardless.
     */
    override fun performContextMenuAction(id: Int): Boolean {
      actions.performContextMenuAction(id)
      return false
    }

    /**
     * Known actions pass through unchanged; any other id, e.g. IME_ACTION_NONE, becomes 0 before
     * reaching the actions object.
     */
    override fun performEditorAction(editorAction: Int): Boolean {
      if (!actions.active()) {
        return false
      }
      val action = when (editorAction) {
        EditorInfo.IME_ACTION_GO,
        EditorInfo.IME_ACTION_SEARCH,
        EditorInfo.IME_ACTION_SEND,
        EditorInfo.IME_ACTION_NEXT,
        EditorInfo.IME_ACTION_DONE,
        EditorInfo.IME_ACTION_PREVIOUS,
        -> editorAction

        else -> 0
      }
      actions.onEditorAction(action)
      return true
    }

    override fun performPrivateCommand(action: String?, data: Bundle?): Boolean = actions.active()

    /**
     * Ends composition, selects the range and commits inside one batch, so all three commands
     * apply together. A negative start or end throws IllegalArgumentException.
     */
    override fun replaceText(
      start: Int,
      end: Int,
      text: CharSequence,
      newCursorPosition: Int,
      textAttribute: TextAttribute?,
    ): Boolean {
      require(start >= 0 && end >= 0)
      beginBatchEdit()
      finishComposingText()
      setSelection(start, end)
      commitText(text, newCursorPosition)
      endBatchEdit()
      return true
    }

    override fun reportFullscreenMode(enabled: Boolean): Boolean = false

    override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean = active &&
      target.requestCursorUpdates(cursorUpdateMode)

    /**
     * Mode and filter bits are OR-ed and passed to the single-argument overload.
     */
    override fun requestCursorUpdates(
      cursorUpdateMode: Int,
      cursorUpdateFilter: Int,
    ): Boolean = requestCursorUpdates(cursorUpdateMode or cursorUpdateFilter)

    /**
     * Forwarded to the wrapped connection while active; true is returned whatever that call
     * reports.
     */
    override fun sendKeyEvent(event: KeyEvent): Boolean {
      if (!actions.active()) {
        return false
      }
      target.sendKeyEvent(event)
      return true
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean =
      command(SetComposingRegionCommand(start, end))

    override fun setComposingRegion(
      start: Int,
      end: Int,
      textAttribute: TextAttribute?,
    ): Boolean = setComposingRegion(start, end)

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean =
      command(SetComposingTextCommand(newCursorPosition, text.toString()))

    override fun setComposingText(
      text: CharSequence,
      newCursorPosition: Int,
      textAttribute: TextAttribute?,
    ): Boolean = setComposingText(text, newCursorPosition)

    override fun setSelection(start: Int, end: Int): Boolean =
      command(SetSelectionCommand(start, end))
  }
}
