/*
 * A single-line Android text editor that draws a configured text style and passes keyboard input
 * through a queued input connection. The init block sets the input flags and then applies the
 * typography. applyTypography turns the style into a typeface, text size, letter spacing, a
 * line-height span and animated colors, and it skips all of this when nothing has changed. The
 * Enter key and the IME done action both call onDone. An input session is opened in
 * onCreateInputConnection and is closed on loss of focus or window focus, on detach, or when input
 * is switched off.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.text.Selection
import android.text.Spanned
import android.text.TextUtils
import android.util.TypedValue
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import androidx.core.view.inputmethod.EditorInfoCompat
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.common.NativeEditableInputView
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.components.input.NativeEditableState
import garravan.ui.components.input.NativeQueuedInputConnection
import garravan.ui.graphics.Color
import garravan.ui.text.NativeEditableLineHeightSpan
import garravan.ui.text.resolveDefaults
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.isSpecified
import garravan.ui.unit.isEm

class ReverbSingleLineInputView(
    context: Context,
    var environment: ReverbEnvironment,
    var configuration: NativeSingleLineInputConfiguration,
) : NativeEditableInputView(
    context,
    2f * environment.theme.density.density,
    configuration.cursorColor,
) {
    /**
     * installLineHeightSpan is passed to the editing state as a callback. It returns early until
     * applyTypography has set lineHeightSpan.
     */
    override val editing = NativeEditableState(this, ::installLineHeightSpan)
    var onDone: (() -> Unit)? = null
    var onNativeFocusChanged: ((Boolean) -> Unit)? = null
    /**
     * This is set to true in init just before the first applyTypography. onRtlPropertiesChanged
     * checks it, so that handler does nothing before then.
     */
    override val initialized: Boolean
    var callbacksReleased = false

    /**
     * These three fields cache the last applied inputs. Environment and typeface are compared by
     * identity and configuration by equality, so clearing any one of them forces the next
     * applyTypography to do the full work.
     */
    private var appliedEnvironment: ReverbEnvironment? = null
    private var appliedConfiguration: NativeSingleLineInputConfiguration? = null
    private var appliedTypeface: Typeface? = null
    /**
     * Holds at most one live session. retireInputSession closes it before any replacement is made.
     */
    private var inputSession: NativeQueuedInputConnection? = null
    /**
     * While this is false, onCheckIsTextEditor and onCreateInputConnection both decline to offer
     * input.
     */
    private var inputActive = true
    private var lineHeightSpan: NativeEditableLineHeightSpan? = null
    /**
     * Created on first use. Each animated frame calls applyColors, which reads the colors by their
     * index.
     */
    private val colorMotion by lazy {
        ViewColorTransition(
            this,
            intArrayOf(
                configuration.textColor,
                configuration.selectionBackgroundColor,
                configuration.cursorColor,
                configuration.selectionHandleColor,
            ),
            this::applyColors,
            null,
        )
    }

    init {
        editing.initializeUnrestrictedSingleLineEditor()
        val ime = configuration.ime
        // onCreateInputConnection writes these same input-type and IME-option flags into the
        // EditorInfo again.
        setRawInputType(
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        )
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or
            EditorInfo.IME_FLAG_NO_FULLSCREEN or
            EditorInfo.IME_ACTION_DONE
        transformationMethod = null
        // Only the IME done action with no key event calls onDone here. A hardware Enter arrives
        // with an event and is handled in onKeyDown.
        setOnEditorActionListener { _, actionId, event ->
            if (event == null && actionId == EditorInfo.IME_ACTION_DONE) {
                onDone?.invoke()
                true
            } else {
                false
            }
        }
        initialized = true
        applyTypography()
        // After setup, the cursor starts at the beginning of the text.
        Selection.setSelection(requireNotNull(editableText), 0)
        observeNativeEdits()
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        if (initialized) {
            // Clearing the cached environment makes the early-return check fail, so the style is
            // resolved again for the new direction.
            appliedEnvironment = null
            applyTypography()
        }
    }

    internal fun applyTypography() {
        val style = configuration.style.copy(
            color = Color(configuration.textColor),
        ).resolveDefaults(
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr
        )
        val fontResolver = environment.theme.fontResolver
        val typeface = NativeEditableInputView.editorTypeface(style, checkNotNull(fontResolver))
        if (appliedEnvironment === environment &&
            appliedTypeface === typeface &&
            appliedConfiguration == configuration
        ) {
            return
        }
        appliedEnvironment = environment
        appliedConfiguration = configuration
        appliedTypeface = typeface
        val density = environment.theme.density
        val fontSizePx = with(density) { style.fontSize.toPx() }
        val lineHeightPx = with(density) {
            val lineHeight = style.lineHeight
            // An em line height scales the font size, so 1.5em at 32px gives 48px. Above the font
            // scale threshold, an sp line height keeps its ratio to the font size: with a linear
            // scale, 24sp on 16sp text at density 2 and font scale 1.3 gives 24 / 16 × 41.6 =
            // 62.4px.
            when {
                lineHeight.isEm -> lineHeight.value * fontSizePx
                // Above this font scale, sp values are compensated relative to the font size.
                density.fontScale > 1.05f ->
                    lineHeight.value / fontSizePx.toSp().value * fontSizePx

                else -> lineHeight.toPx()
            }
        }
        val letterSpacingEm = with(density) {
            val spacing = style.letterSpacing
            when {
                spacing.isEm -> spacing.value
                // An unspecified spacing or a zero font size yields 0, which avoids dividing by
                // zero. Otherwise px spacing is converted to em, so 1.6px at a 32px font gives
                // 0.05.
                !spacing.isSpecified || fontSizePx == 0f -> 0f
                else -> spacing.toPx() / fontSizePx
            }
        }
        this.typeface = typeface
        setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSizePx)
        letterSpacing = letterSpacingEm
        // Extra line spacing is reset so that the line height comes only from the span.
        setLineSpacing(0f, 1f)
        // A new span is built on each apply. The later installLineHeightSpan call removes the old
        // one.
        lineHeightSpan = NativeEditableLineHeightSpan(
            lineHeightPx,
            style.lineHeightStyle ?: LineHeightStyle.Default,
        )
        installCaret(true)
        // Order: text, selection background, cursor, selection handle.
        colorMotion.retarget(
            *intArrayOf(
                configuration.textColor,
                configuration.selectionBackgroundColor,
                configuration.cursorColor,
                configuration.selectionHandleColor,
            )
        )
        // Applies the current animated colors right away instead of waiting for a transition
        // frame.
        applyColors()
        applyEditorMinimum(style, environment.theme.density, checkNotNull(environment.theme.fontResolver))
        installLineHeightSpan()
        requestLayout()
        invalidate()
    }

    /**
     * The indices follow the retarget order, but bindCaret takes them as cursor (2), selection
     * background (1) and handle (3).
     */
    internal fun applyColors() {
        setTextColor(colorMotion.color(0))
        bindCaret(
            2f * environment.theme.density.density,
            colorMotion.color(2),
            colorMotion.color(1),
            colorMotion.color(3),
        )
    }

    internal fun installLineHeightSpan() {
        val text = editableText ?: return
        val span = lineHeightSpan ?: return
        // Removes every existing span of this type so that only the new one stays attached.
        text.getSpans(0, text.length, NativeEditableLineHeightSpan::class.java)
            .forEach(text::removeSpan)
        val length = text.length
        // Empty text or text ending in a newline gets an end one past its length. For example, ""
        // gives 1 and "ab\n" gives 4, while "ab" gives 2.
        span.endIndex = if (length == 0 || text.endsWith('\n')) length + 1 else length
        // The span's metrics are reset to null on every install.
        span.metrics = null
        text.setSpan(span, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    }

    /** The IME's editor action: done calls onDone, as the Enter key does; others are ignored. */
    private fun sourceEditorAction(action: Int) {
        if (action == EditorInfo.IME_ACTION_DONE) onDone?.invoke()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_NUMPAD_ENTER) {
            return super.onKeyDown(keyCode, event)
        }
        // With Alt or Meta held, Enter is left unhandled and onDone does not run. A plain Enter is
        // consumed.
        if (event.isAltPressed || event.isMetaPressed) return false
        onDone?.invoke()
        return true
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Enter key-up is never passed to the base view, matching how key-down was consumed.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) return false
        return super.onKeyUp(keyCode, event)
    }

    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        // The session is closed before the base focus handling and before the focus callback runs.
        if (!focused) retireInputSession()
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        onNativeFocusChanged?.invoke(focused)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        if (!hasWindowFocus) retireInputSession()
        super.onWindowFocusChanged(hasWindowFocus)
    }

    override fun onDetachedFromWindow() {
        // Both teardown steps run even if the first one throws. The first failure is rethrown with
        // any later one attached as suppressed, and the same throwable is never added to itself.
        var thrown: Throwable? = null
        fun Throwable.hold() {
            thrown = thrown.let { current ->
                when {
                    current == null -> this
                    this === current -> current
                    else -> current.apply { addSuppressed(this@hold) }
                }
            }
        }
        runCatching { retireInputSession() }.onFailure { it.hold() }
        runCatching { super.onDetachedFromWindow() }.onFailure { it.hold() }
        thrown?.let { throw it }
    }

    override fun onCheckIsTextEditor(): Boolean =
        !callbacksReleased &&
            inputActive &&
            isEnabled &&
            nativeSurfaceInputAllowed() &&
            super.onCheckIsTextEditor()

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Any earlier session is always closed first, even when this call then returns null.
        retireInputSession()
        if (callbacksReleased || !inputActive || !isEnabled || !isAttachedToWindow ||
            !isFocused || !isShown || !nativeSurfaceInputAllowed()
        ) return null
        // Without a connection from the base view there is nothing to wrap, so this returns null.
        val downstream = super.onCreateInputConnection(outAttrs) ?: return null
        val ime = configuration.ime
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT or
            InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
        outAttrs.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or
            EditorInfo.IME_FLAG_NO_FULLSCREEN or
            EditorInfo.IME_ACTION_DONE
        // The IME is seeded with the view's current selection and its full text.
        outAttrs.initialSelStart = selectionStart
        outAttrs.initialSelEnd = selectionEnd
        EditorInfoCompat.setInitialSurroundingText(outAttrs, text.toString())
        return object : NativeQueuedInputConnection(
            downstream,
            editing,
            ::sourceEditorAction,
        ) {
            // Rich content such as images is always refused.
            override fun commitContent(inputContentInfo: InputContentInfo, flags: Int, opts: Bundle?): Boolean =
                false

            override fun getCursorCapsMode(reqModes: Int): Int {
                val value = this@ReverbSingleLineInputView.editing.currentFieldValue()
                // Caps mode is read from the editing state's current value at the start of the
                // selection, not from the view's text.
                return TextUtils.getCapsMode(value.annotatedString.text, value.selection.min, reqModes)
            }

            override fun getHandler(): Handler? = null

            override fun reportFullscreenMode(enabled: Boolean): Boolean = false

            // Mode and filter are combined with a bitwise or and passed to the single-argument
            // overload.
            override fun requestCursorUpdates(cursorUpdateMode: Int, cursorUpdateFilter: Int): Boolean =
                requestCursorUpdates(cursorUpdateMode or cursorUpdateFilter)
        }.also { inputSession = it }
    }

    internal fun retireInputSession() {
        // The field is cleared before closing, so a nested call finds no session and returns.
        val previous = inputSession ?: return
        inputSession = null
        previous.closeConnection()
    }

    /**
     * Setting the same value does nothing. Switching off closes the session, but switching on does
     * not open a new one.
     */
    fun setInputActive(active: Boolean) {
        if (inputActive == active) return
        inputActive = active
        if (!active) retireInputSession()
    }
}
