/*
 * Renders a single-line numeric input for a reverb retention value, styled from the environment
 * theme, and manages its soft-keyboard connection. The IME contract for the current `mode` is
 * applied both at construction and on every `onCreateInputConnection`. `applyTypography` compares
 * the current theme with the last applied one. It redoes metrics work (typeface, size, spacing,
 * line-height span, layout) only when metrics change, and recolours when either metrics or the
 * palette change. Text and caret colours come from `colorMotion`. The text colour is re-derived
 * before each draw against the sampled surface. `releaseCallbacks` tears down the connection, the
 * editing hooks and `colorMotion`.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.graphics.Typeface
import android.text.Selection
import android.text.Spanned
import android.util.TypedValue
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.text.InputType
import androidx.core.view.inputmethod.EditorInfoCompat

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.common.NativeEditableInputView
import garravan.ui.components.NativeTextSurface
import garravan.ui.components.NativeTextSurfaceTarget
import garravan.ui.components.input.NativeEditableState
import garravan.ui.components.input.NativeQueuedInputConnection
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import app.garravan.reverb.nativeui.RetentionLineHeightSpan
import garravan.ui.text.resolveDefaults
import garravan.ui.text.font.FontWeight
import garravan.ui.text.input.TextFieldValue
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.pack

// Raw unit type of an sp-based text unit.
private const val SP_UNIT_TYPE = 4294967296L

/**
 * Time is typed as H:MM:SS or seconds, size as a decimal MiB amount; both end with Done.
 */
fun retentionImeContract(mode: ReverbRetentionMode): RetentionImeContract =
	RetentionImeContract(
		if (mode == ReverbRetentionMode.TIME) InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_TIME
		else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL,
		EditorInfo.IME_ACTION_DONE,
	)

abstract class ReverbRetentionInputView(
	context: Context,
	environment: ReverbEnvironment,
) : NativeTextSurfaceTarget, NativeEditableInputView(
		context,
		(environment.theme.density.density * 2f),
		environment.theme.palette.primary,
	)
{
	var environment = environment
	/**
	 * Created on first use. Channel 0 feeds the text colour and channel 1 the caret colour. It is
	 * retargeted to onSurface and primary whenever colours are reapplied.
	 */
	private val colorMotion: ViewColorTransition by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
		RetentionColorMotion(this@ReverbRetentionInputView, environment)
	}

	var mode = ReverbRetentionMode.TIME

	/**
	 * Holds one slot per retention mode. `releaseCallbacks` nulls every slot.
	 */
	val modeFields = arrayOfNulls<TextFieldValue?>(ReverbRetentionMode.entries.size)

	/**
	 * `installLineHeightSpan` is handed to the editing state as a callback, so the span can be
	 * re-attached from there as well as from `applyTypography`.
	 */
	override val editing = NativeEditableState(this, ::installLineHeightSpan).apply(
		NativeEditableState::initializeUnrestrictedSingleLineEditor
	)
	var inputConnection: NativeQueuedInputConnection? = null
	var focusPending = false
	var focusKey: Boolean? = null
	val focusRequest = RetentionFocusRequest(this)

	var appliedEnvironment: ReverbEnvironment? = null
	var appliedTypeface: Typeface? = null
	var appliedDirection: LayoutDirection? = null
	var lineHeightSpan: RetentionLineHeightSpan? = null

	final override val initialized: Boolean

	/**
	 * Order matters here: `initialized` must be true before any later RTL callback may re-run
	 * `applyTypography`. The selection and edit observation need the editable text that exists by
	 * this point; `checkNotNull` throws if it does not.
	 */
	init {
		val contract = retentionImeContract(mode)
		setRawInputType(contract.inputType)
		imeOptions = contract.imeOptions
		transformationMethod = null
		// Done hides the soft keyboard and consumes the action. Every other action returns false,
		// so default handling still runs.
		setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				context.getSystemService(InputMethodManager::class.java)
					?.hideSoftInputFromWindow(windowToken, 0)
				true
			} else {
				false
			}
		}
		initialized = true
		applyTypography()
		Selection.setSelection(checkNotNull(editableText), 0)
		observeNativeEdits()
	}

	fun applyColors() {
		val textSurface = NativeTextSurface.sample(this)
		// The animated colour is adjusted for the sampled text surface. The colour is only set
		// when it differs, which avoids redundant text-colour updates.
		val textColor = Matrix.textSurfaceForeground(colorMotion.color(0), textSurface)
		if (currentTextColor != textColor) setTextColor(textColor)
		val caretColor = colorMotion.color(1)
		// Keeps the caret's RGB and replaces its alpha with 0x66, so for example 0xFF3366CC
		// becomes 0x663366CC.
		val caretHandleColor = (caretColor and 0x00FFFFFF) or 0x66000000
		bindCaret(environment.theme.density.density * 2f, caretColor, caretHandleColor, null)
	}

	fun applyTypography() {
		val environment = environment
		val direction = if (layoutDirection == LAYOUT_DIRECTION_RTL) LayoutDirection.Rtl else LayoutDirection.Ltr
		val appearance = this.environment.theme.appearance
		val editorVisuals = appearance.editorVisuals
		val typography = appearance.typography
		val role = NativeTypographyRole.BODY_LARGE
		val style = typography.get(role)
		val onSurface = this.environment.theme.palette.onSurface
		val metrics = editorVisuals.largeValueText
		val textStyle = style.copy(
				color = garravan.ui.graphics.Color(Matrix.Color(onSurface)),
				fontSize = pack(metrics.fontSizeSp, SP_UNIT_TYPE),
				fontWeight = FontWeight(metrics.fontWeight.toInt()),
				letterSpacing = pack(metrics.letterSpacingSp, SP_UNIT_TYPE),
				lineHeight = pack(metrics.lineHeightSp, SP_UNIT_TYPE),
			).resolveDefaults(direction)
		val theme = environment.theme
		val palette = theme.palette
		val fontResolver = checkNotNull(theme.fontResolver)
		val currentAppearance = theme.appearance
		val density = theme.density
		val typeface = NativeEditableInputView.editorTypeface(textStyle, fontResolver)
		val appliedEnvironment = this.appliedEnvironment
		val currentVisuals = currentAppearance.editorVisuals
		// Density, font resolver and typeface are compared by identity, while direction, editor
		// visuals and the BODY_LARGE style are compared by equality. With no applied environment,
		// everything counts as changed.
		val metricsChanged = if (appliedEnvironment != null) {
			val appliedTheme = appliedEnvironment.theme
			val appliedAppearance = appliedTheme.appearance
			!(appliedTheme.density === density
				&& appliedTheme.fontResolver === fontResolver
				&& appliedTypeface === typeface
				&& appliedDirection == direction
				&& appliedAppearance.editorVisuals == currentVisuals
				&& appliedAppearance.typography.get(role) == currentAppearance.typography.get(role))
		} else {
			true
		}
		// When nothing has been applied yet, this compares null with the palette, which takes the
		// recolour path.
		val paletteUnchanged = appliedEnvironment?.theme?.palette == palette
		this.appliedEnvironment = environment
		appliedTypeface = typeface
		appliedDirection = direction
		if (metricsChanged || !paletteUnchanged) {
			if (metricsChanged) {
				val valueMetrics = currentVisuals.largeValueText
				val textSizePx = with(density) { pack(valueMetrics.fontSizeSp, SP_UNIT_TYPE).toPx() }
				val lineHeightSp = valueMetrics.lineHeightSp
				// Above a slight font scale, keep the line height proportional to the scaled text size.
				val lineHeightPx = if (density.fontScale > 1.05f) {
					// This keeps the sp line-to-text ratio at the scaled pixel size. For example,
					// a 24sp line over text that converts back to 16sp at 40px gives 24 / 16 × 40
					// = 60px.
					lineHeightSp / with(density) { textSizePx.toSp() }.value * textSizePx
				} else {
					with(density) { pack(lineHeightSp, SP_UNIT_TYPE).toPx() }
				}
				// `setLetterSpacing` takes ems, so the pixel spacing is divided by the text size.
				// For example, 1px at 40px text gives 0.025. A zero size falls back to 0 instead
				// of dividing by zero.
				val letterSpacing = if (textSizePx == 0f) {
					0f
				} else {
					with(density) { pack(valueMetrics.letterSpacingSp, SP_UNIT_TYPE).toPx() } / textSizePx
				}
				setTypeface(typeface)
				setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
				setLetterSpacing(letterSpacing)
				setLineSpacing(0f, 1f)
				lineHeightSpan = RetentionLineHeightSpan(lineHeightPx)
				// The caret is rebuilt after the new typeface and size are set.
				installCaret(false)
			}
			colorMotion.retarget(palette.onSurface, palette.primary)
			applyColors()
			if (metricsChanged) {
				// The span is reinstalled after `lineHeightSpan` was replaced above, then layout
				// is requested so the new height takes effect.
				applyEditorMinimum(textStyle, density, fontResolver)
				installLineHeightSpan()
				requestLayout()
				invalidate()
			}
		}
	}

	final override fun beforeEditorTextDraw() {
		// Runs before every text draw, so the text colour tracks the current surface and animation
		// without a full `applyColors` pass.
		val textSurface = NativeTextSurface.sample(this)
		val textColor = Matrix.textSurfaceForeground(colorMotion.color(0), textSurface)
		if (currentTextColor != textColor) setTextColor(textColor)
	}

	fun installLineHeightSpan() {
		// This does nothing until `applyTypography` has built a span or while there is no editable
		// text.
		val text = editableText ?: return
		val span = lineHeightSpan ?: return
		// Existing spans of this type are removed first, so the text only ever carries this one
		// span.
		for (old in text.getSpans(0, text.length, RetentionLineHeightSpan::class.java)) {
			text.removeSpan(old)
		}
		val length = text.length
		// Empty text or a trailing newline leaves a final empty line that also needs the height.
		span.endIndex = if (length == 0 || text.endsWith('\n')) length + 1 else length
		span.metrics = null
		// Inclusive at both ends, so text typed at either edge stays inside the span.
		text.setSpan(span, 0, text.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
	}

	final override fun onRtlPropertiesChanged(layoutDirection: Int) {
		super.onRtlPropertiesChanged(layoutDirection)
		// This can fire from the superclass constructor before `initialized` is set. Clearing
		// `appliedEnvironment` forces both the metrics and colour paths to run again.
		if (initialized) {
			appliedEnvironment = null
			applyTypography()
		}
	}

	final override fun onAttachedToWindow() {
		super.onAttachedToWindow()
		// A focus request deferred while detached is posted once a window exists.
		if (focusPending) post(focusRequest)
	}

	final override fun onDetachedFromWindow() {
		removeCallbacks(focusRequest)
		focusPending = false
		super.onDetachedFromWindow()
	}

	final override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
		// Any earlier connection is closed before a new one is created, so at most one wrapper is
		// live. If the superclass returns null, the field is already cleared.
		val previous = inputConnection
		inputConnection = null
		previous?.closeConnection()
		val connection = super.onCreateInputConnection(outAttrs) ?: return null
		// Input type and IME options are rewritten from the current `mode`, which may differ from
		// the mode used during construction.
		val contract = retentionImeContract(mode)
		outAttrs.inputType = contract.inputType
		outAttrs.imeOptions = contract.imeOptions
		outAttrs.initialSelStart = selectionStart
		outAttrs.initialSelEnd = selectionEnd
		EditorInfoCompat.setInitialSurroundingText(outAttrs, text.toString())
		return NativeQueuedInputConnection(
			connection,
			editing,
			ImeCommitCallback {
				// The wrapper reports through this callback, and the stored reference is dropped.
				inputConnection = null
			},
		).also { inputConnection = it }
	}

	fun releaseCallbacks() {
		val modeFields = modeFields
		removeCallbacks(focusRequest)
		focusPending = false
		// The `finally` block clears the editing hooks, empties `modeFields` and closes
		// `colorMotion` even if closing the connection throws.
		try {
			val previous = inputConnection
			inputConnection = null
			previous?.closeConnection()
		} finally {
			val editing = editing
			editing.readCurrentRaw = null
			editing.onRawChanged = null
			modeFields.fill(null)
			colorMotion.close()
		}
	}

}
