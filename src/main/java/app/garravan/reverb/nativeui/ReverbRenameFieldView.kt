/*
 * Renders a single-line rename text field with an outlined border and an optional error line
 * beneath it, and exposes both to accessibility services as one editable text node.
 * ReverbRenameFieldView owns an editor and a paragraph view for the error text. bind pushes new
 * text, error and callbacks into both, and retarget sends border colour and thickness targets to
 * conflated channels, whose coroutines animate them and invalidate the view. onMeasure stores the
 * offsets that onLayout and dispatchDraw later read, so layout and drawing rely on a measure pass
 * having run first. close stops the animation coroutines and detaches the editor callbacks and the
 * accessibility lease.
 */
@file:JvmName("ReverbRenameFieldViewKt")

package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.ClipboardManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.InputMethodManager
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.NativeAndroidInteropRequests
import garravan.ui.input.phase.NativeViewPointerHitLayout
import app.garravan.reverb.R
import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.spring
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.text.TextRange
import garravan.ui.text.input.TextFieldValue
import garravan.ui.unit.Dp
import garravan.ui.text.PlatformTextStyle
import garravan.ui.text.TextStyle
import garravan.ui.text.style.LineHeightStyle

/**
 * Upper bound on how many characters of the edited text are copied into the accessibility node.
 */
private const val MAX_ACCESSIBILITY_STRING_LENGTH = 100_000

internal class ReverbRenameFieldView(
    context: Context,
    internal val host: NativeActionSheetContentContext,
    text: String,
    error: String?,
    private var readName: () -> String,
    private var onNameChanged: (String) -> Unit,
    private var onDone: () -> Unit
) : ViewGroup(context), NativeAndroidInteropHost, AutoCloseable {
    /**
     * Captured once from the host; the palette, text density and font resolver used throughout the
     * view all come from it.
     */
    private var environment: ReverbViewEnvironment = host.environment
    private var error: String? = error
    private var closed = false
    /**
     * These five pixel values are written only by onMeasure and then read by onLayout and
     * dispatchDraw.
     */
    private var textTop = 0
    private var supportTop = 0
    private var fieldHeight = 0
    private var textBoxHeight = 0
    private var supportBoxHeight = 0
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val borderBounds = RectF()
    /**
     * The border colour starts at the colour retarget would pick for an unfocused field: error if
     * an error is present, otherwise outline.
     */
    private val color = Color(if (error != null) environment.palette.error else environment.palette.outline).let { initial -> Animatable(initial, Color.VectorConverter(initial.colorSpace)) }
    private val thickness = Animatable(Dp(1f), Dp.VectorConverter)
    private val colorTargets = Channel<Color>(Channel.CONFLATED)
    private val thicknessTargets = Channel<Dp>(Channel.CONFLATED)
    /**
     * A child of the host scope's job, so cancelling it in close stops only this view's animation
     * loops and leaves the host scope running.
     */
    private val ownerJob = Job(host.runtime.scope.coroutineContext[Job])
    /**
     * Collects disallow-intercept requests from requestDisallowInterceptTouchEvent.
     */
    override val nativeInteropRequests = NativeAndroidInteropRequests()

    val editor = ReverbSingleLineInputView(context, environment, configuration())
    internal val support = ParagraphView(context, renameSupportingStyle, environment.textDensity, environment.sharedFontResolver, environment.palette.error)
    private val interop = NativeAndroidInteropNode(this, nativeInteropRequests, {})
    private val supportLease: AutoCloseable
    val hitLayout: NativeViewPointerHitLayout = host.hit(this, listOf(interop))

    init {
        val owner = CoroutineScope(host.runtime.scope.coroutineContext + ownerJob)
        setWillNotDraw(false)
        clipChildren = false
        clipToPadding = false
        // This view is the single accessibility node. The editor and everything under it are
        // hidden, so a screen reader sees one field rather than a container plus an inner edit
        // text.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isScreenReaderFocusable = true
        editor.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        // Keeps the system's forced dark mode from recolouring the palette colours drawn by this
        // view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        addView(editor)
        addView(support)
        support.isScreenReaderFocusable = false
        // The lease ties the error text to the accessibility cursor; it is exposed while its source
        // node is present.
        supportLease = support.bindPlainTextAccessibility(host.accessibility.cursor, host.accessibility.geometry, { host.accessibility.sourceNode(support, 0f) }, { host.accessibility.sourceNode(support, 0f).present })
        // On each editor focus change, the border is retargeted for the focused or unfocused look,
        // and the editor is rebound with the latest name from readName.
        editor.onNativeFocusChanged = { _ ->
            retarget()
            editor.bind(readName(), configuration(), environment, readName, onNameChanged, onDone)
        }
        // Each received target starts its own animation; a newer pending target replaces the one just taken.
        owner.launch { for (target in colorTargets) { val latest = colorTargets.tryReceive().getOrNull() ?: target; launch { if (latest != color.targetValue) color.animateTo(latest, spring(1f, 3_800f)) { invalidate() } } } }
        // Works the same way as the colour loop above, but drives the border thickness between 1dp
        // and 2dp.
        owner.launch { for (target in thicknessTargets) { val latest = thicknessTargets.tryReceive().getOrNull() ?: target; launch { if (latest != thickness.targetValue) thickness.animateTo(latest, spring(0.9f, 1_400f)) { invalidate() } } } }
        // The error field already holds this error, so this first bind sees no change and does not
        // request a layout.
        bind(text, error, readName, onNameChanged, onDone)
    }

    /**
     * Returns at once after close. Otherwise it swaps in the new callbacks, shows the support text
     * only when error is non-null, and rebinds the editor.
     */
    fun bind(text: String, error: String?, readName: () -> String, onNameChanged: (String) -> Unit, onDone: () -> Unit) {
        if (closed) return
        // This is true when the error is unchanged. A layout is requested only when the error
        // appears, disappears or changes, because the support box height depends on it.
        val metricChanged = this.error == error
        this.error = error
        this.readName = readName
        this.onNameChanged = onNameChanged
        this.onDone = onDone
        support.visibility = if (error == null) GONE else VISIBLE
        // A null error leaves the hidden support view with empty text.
        support.setText(error.orEmpty())
        editor.bind(text, configuration(), environment, readName, onNameChanged, onDone)
        retarget()
        if (!metricChanged) requestLayout()
    }

    override fun close() {
        if (closed) return
        // Setting this first turns later bind calls and accessibility actions into no-ops, even if
        // a step below throws.
        closed = true
        // Every step runs; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        fun attempt(step: () -> Unit) {
            try {
                step()
            } catch (thrown: Throwable) {
                val first = failure
                // The identity check is needed because Throwable.addSuppressed throws
                // IllegalArgumentException when it is given the same throwable it is called on.
                if (first == null) failure = thrown else if (first !== thrown) first.addSuppressed(thrown)
            }
        }
        attempt { interop.close() }
        attempt(supportLease::close)
        // Clearing the editor's hooks keeps it from calling back into this closed view's lambdas.
        attempt {
            editor.readCurrentRaw = null
            editor.onRawChanged = null
            editor.onDone = null
            editor.onNativeFocusChanged = null
        }
        // Closing the channels ends the receive loops. Any retarget after this point gets a failed
        // trySend and is dropped without notice.
        attempt { colorTargets.close() }
        attempt { thicknessTargets.close() }
        attempt { ownerJob.cancel() }
        failure?.let { throw it }
    }

    /**
     * The accent switches to the error colour when an error is present, otherwise it uses primary.
     * The placeholder is primary at 40% alpha.
     */
    private fun configuration(): NativeSingleLineInputConfiguration {
        val style = renameInheritedBody
        val palette = environment.palette
        val content = palette.primary
        val onContainer = palette.onSurface
        val accent = if (error != null) palette.error else content
        val placeholder = reverbColorWithAlpha(0.40f, content)
        val highlight = environment.palette.primary
        return NativeSingleLineInputConfiguration(style, onContainer, accent, placeholder, highlight, NativeSingleLineImeContract())
    }

    private fun retarget() {
        // The colour follows a fixed priority: an error overrides focus, and focus overrides the
        // idle outline.
        val targetColor = if (error != null) environment.palette.error else if (editor.isFocused) environment.palette.primary else environment.palette.outline
        colorTargets.trySend(Color(targetColor))
        val targetThickness = Dp(if (editor.isFocused) 2f else 1f)
        thicknessTargets.trySend(targetThickness)
    }

    /**
     * Every touch goes to the editor alone, shifted into its coordinates. For example, with the
     * editor at left 32 and top 36, a touch at (40, 50) reaches it as (8, 14). The support text
     * never receives touches. The copy is recycled even if dispatch throws.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val copy = MotionEvent.obtain(event)
        copy.offsetLocation(-editor.left.toFloat(), -editor.top.toFloat())
        try { return editor.dispatchTouchEvent(copy) } finally { copy.recycle() }
    }

    /**
     * Returning true ends population right here, so neither this view nor its children add text to
     * outgoing accessibility events.
     */
    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent): Boolean = true

    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        // The only child ever offered to accessibility is the error text. It is offered only while
        // this node and the support's source node are present and an error is set.
        if (host.accessibility.sourceNode(this, 0f).present && error != null && host.accessibility.sourceNode(support, 0f).present) children += support
    }

    override fun requestSendAccessibilityEvent(child: View, event: AccessibilityEvent): Boolean {
        // Events raised by the hidden editor are re-sourced to this view. They are reported as
        // coming from an EditText only for text changes, and as a plain View otherwise.
        if (child === editor) {
            event.setSource(this); event.className = if (event.eventType == AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED) "android.widget.EditText" else "android.view.View"
            event.isEnabled = true; event.isPassword = false
        }
        return super.requestSendAccessibilityEvent(child, event)
    }

    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
        event.className = "android.view.View"; event.packageName = context.packageName; event.isEnabled = true; event.isPassword = false; event.setSource(this)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Text longer than the cap is cut to 100,000 characters. If characters 99,999 and 100,000
        // form a surrogate pair, the cut moves back to 99,999 so the pair is not split.
        info.className = "android.widget.EditText"; val value = editor.text.toString(); info.text = if (value.length > MAX_ACCESSIBILITY_STRING_LENGTH) value.substring(0, if (Character.isHighSurrogate(value[MAX_ACCESSIBILITY_STRING_LENGTH - 1]) && Character.isLowSurrogate(value[MAX_ACCESSIBILITY_STRING_LENGTH])) MAX_ACCESSIBILITY_STRING_LENGTH - 1 else MAX_ACCESSIBILITY_STRING_LENGTH) else value; info.isEditable = true; info.isPassword = false; info.maxTextLength = -1; info.isEnabled = true; info.isFocusable = true; info.isFocused = editor.isFocused; info.isClickable = true; info.isLongClickable = true
        // The node's error is a generic string resource, while the actual error wording stays
        // reachable through the support child.
        info.isScreenReaderFocusable = true; info.isContentInvalid = error != null; info.error = if (error != null) context.getString(R.string.default_error_message) else null
        // The "empty" state is announced only when the field has no text and no error text is
        // shown.
        AccessibilityNodeInfoCompat.wrap(info).stateDescription = if (editor.length() == 0 && error.isNullOrEmpty()) context.getString(R.string.state_empty) else null
        // Only one of focus or clear focus is offered, matching the editor's current focus.
        info.addAction(if (editor.isFocused) AccessibilityNodeInfo.ACTION_CLEAR_FOCUS else AccessibilityNodeInfo.ACTION_FOCUS); info.addAction(AccessibilityNodeInfo.ACTION_CLICK); info.addAction(AccessibilityNodeInfo.ACTION_LONG_CLICK); info.addAction(AccessibilityNodeInfo.ACTION_SET_TEXT); info.addAction(AccessibilityNodeInfo.AccessibilityAction(android.R.id.accessibilityActionImeEnter, null))
        if (editor.selectionStart != editor.selectionEnd) { info.addAction(AccessibilityNodeInfo.ACTION_COPY); info.addAction(AccessibilityNodeInfo.ACTION_CUT) }
        // Paste is offered only while the editor is focused and the clipboard holds some text
        // type.
        if (editor.isFocused && context.getSystemService(ClipboardManager::class.java)?.primaryClipDescription?.hasMimeType("text/*") == true) info.addAction(AccessibilityNodeInfo.ACTION_PASTE)
        // Selection and movement actions are offered only when there is text. Line and page
        // granularity are added only while the editor is focused.
        if (editor.length() > 0) { info.setTextSelection(editor.selectionStart, editor.selectionEnd); info.addAction(AccessibilityNodeInfo.ACTION_SET_SELECTION); info.addAction(AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY); info.addAction(AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY); info.movementGranularities = AccessibilityNodeInfo.MOVEMENT_GRANULARITY_CHARACTER or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_WORD or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PARAGRAPH; if (editor.isFocused) info.movementGranularities = info.movementGranularities or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_LINE or AccessibilityNodeInfo.MOVEMENT_GRANULARITY_PAGE; info.availableExtraData = listOf(AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY) }
        // Runs last, so the source node's populate has the final say over the values set above.
        host.accessibility.sourceNode(this, 0f).populate(info)
    }

    override fun addExtraDataToAccessibilityNodeInfo(info: AccessibilityNodeInfo, extraDataKey: String, arguments: Bundle?) {
        if (extraDataKey == AccessibilityNodeInfo.EXTRA_DATA_TEXT_CHARACTER_LOCATION_KEY && host.accessibility.sourceNode(this, 0f).present) editor.addExtraDataToAccessibilityNodeInfo(info, extraDataKey, arguments) else super.addExtraDataToAccessibilityNodeInfo(info, extraDataKey, arguments)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        // After close, or while the host has no source node for this view, every action is
        // refused.
        if (closed || !host.accessibility.sourceNode(this, 0f).present) return false
        return when (action) {
            AccessibilityNodeInfo.ACTION_FOCUS -> editor.requestFocus()
            AccessibilityNodeInfo.ACTION_CLEAR_FOCUS -> if (editor.isFocused) { editor.clearFocus(); true } else false
            AccessibilityNodeInfo.ACTION_CLICK -> { editor.requestFocus(); context.getSystemService(InputMethodManager::class.java)?.showSoftInput(editor, 0); sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED); true }
            AccessibilityNodeInfo.ACTION_LONG_CLICK -> { editor.performLongClick(); true }
            // A missing argument sets empty text. The cursor is placed at the end, and
            // publishNativeRaw pushes the new value out.
            AccessibilityNodeInfo.ACTION_SET_TEXT -> { val value = arguments?.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)?.toString().orEmpty(); editor.applyFieldValue(TextFieldValue(value, selection = TextRange(value.length, value.length))); editor.publishNativeRaw(); true }
            AccessibilityNodeInfo.ACTION_SET_SELECTION -> {
                // A missing argument becomes -1, which fails the range check below.
                val start = arguments?.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, -1) ?: -1
                val end = arguments?.getInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, -1) ?: -1
                val current = editor.currentFieldValue(); val text = current.annotatedString; val selection = current.selection
                // The call is refused when the range is unchanged or falls outside 0..length. A
                // reversed range is accepted as given. For example, with "hello", (5, 2) is
                // applied and (0, 6) returns false.
                if ((start != selection.start || end != selection.end) && minOf(start, end) >= 0 && maxOf(start, end) <= text.text.length) { editor.applyFieldValue(TextFieldValue(text, TextRange(start, end))); true } else false
            }
            AccessibilityNodeInfo.ACTION_COPY -> if (editor.selectionStart != editor.selectionEnd) { editor.onTextContextMenuItem(android.R.id.copy); true } else false
            AccessibilityNodeInfo.ACTION_CUT -> if (editor.selectionStart != editor.selectionEnd) { editor.onTextContextMenuItem(android.R.id.cut); true } else false
            AccessibilityNodeInfo.ACTION_PASTE -> { editor.onTextContextMenuItem(android.R.id.paste); true }
            AccessibilityNodeInfo.ACTION_NEXT_AT_MOVEMENT_GRANULARITY, AccessibilityNodeInfo.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY -> editor.performAccessibilityAction(action, arguments)
            // The IME enter action calls onDone directly instead of routing it through the editor.
            android.R.id.accessibilityActionImeEnter -> { onDone(); true }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) { nativeInteropRequests.request(disallowIntercept); super.requestDisallowInterceptTouchEvent(disallowIntercept) }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val parentHeightMode = MeasureSpec.getMode(heightMeasureSpec)
        val parentHeightBounded = parentHeightMode != MeasureSpec.UNSPECIFIED
        val parentHeight = if (parentHeightBounded) MeasureSpec.getSize(heightMeasureSpec) else Int.MAX_VALUE
        val inset = dp(16f)
        val contentWidth = (width - inset * 2).coerceAtLeast(0)
        val gap = dp(4f)
        // Room for the support line is reserved before the editor is measured. It is at least
        // 16dp, and otherwise the intrinsic text height plus the gap.
        val supportChromeHeight = if (error == null) 0 else maxOf(dp(16f), support.intrinsicTextHeight(contentWidth) + gap)
        val textBudget = if (parentHeightBounded) (parentHeight - inset * 2 - supportChromeHeight).coerceAtLeast(0) else Int.MAX_VALUE
        val inputConfiguration = renameInheritedBody
        // The editor always takes the full content width. Its height is capped at the text budget
        // only when the parent bounds the height.
        editor.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), if (parentHeightBounded) MeasureSpec.makeMeasureSpec(textBudget, MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        val natural = maxOf(dp(24f), editor.measuredHeight)
        // For example, at density 2 with an AT_MOST height of 500 and no error, the budget is 500
        // - 64 = 436. An editor height of 40 is raised to the 48px floor, so textBoxHeight is 48.
        textBoxHeight = if (natural <= textBudget) natural else textBudget
        val contentHeight = textBoxHeight + inset * 2
        if (error != null) {
            // The support line gets whatever height remains below the field. Its measured height
            // is floored at 16dp and clipped to that remainder.
            val supportBudget = if (parentHeightBounded) (parentHeight - contentHeight).coerceAtLeast(0) else Int.MAX_VALUE
            support.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST), if (parentHeightBounded) MeasureSpec.makeMeasureSpec((supportBudget - gap).coerceAtLeast(0), MeasureSpec.AT_MOST) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            val measuredSupportHeight = maxOf(dp(16f), support.measuredHeight + gap)
            supportBoxHeight = if (measuredSupportHeight <= supportBudget) measuredSupportHeight else supportBudget
        } else { support.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY)); supportBoxHeight = 0 }
        // An EXACTLY spec forces the full parent height. Otherwise the floor is 56dp, capped at
        // the parent height.
        val minimumHeight = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) parentHeight else minOf(dp(56f), parentHeight)
        val verticalPadding = environment.textDensity.density * 16f
        // Continuing the example: 48 + 32 + 32 = 112, which is clamped to the range 112..500, so
        // the height is 112.
        val preferredHeight = ((textBoxHeight + verticalPadding + verticalPadding).roundToInt() + supportBoxHeight).coerceIn(minimumHeight, parentHeight)
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(preferredHeight, heightMeasureSpec))
        // The border covers only fieldHeight, which excludes the support box. In the example,
        // textTop is (112 - 48) / 2 + (48 - 40) / 2 = 36. The support text is centred in its box
        // just below the field and the gap.
        fieldHeight = measuredHeight - supportBoxHeight; textTop = (((fieldHeight - textBoxHeight) * 0.5f).roundToInt()).coerceAtLeast(0) + ((textBoxHeight - editor.measuredHeight) * 0.5f).roundToInt(); supportTop = fieldHeight + gap + ((supportBoxHeight - gap - support.measuredHeight) * 0.5f).roundToInt()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val leadingPadding = dp(16f)
        // The editor is always placed from the left, but it spans exactly width minus both insets,
        // so it sits the same in either layout direction.
        editor.layout(leadingPadding, this.textTop, leadingPadding + editor.measuredWidth, this.textTop + editor.measuredHeight)
        // The support text is narrower than the content width at most, so it is aligned to the
        // start edge: right-aligned in RTL, left-aligned otherwise.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - leadingPadding - support.measuredWidth else leadingPadding
        support.layout(x, supportTop, x + support.measuredWidth, supportTop + support.measuredHeight)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children draw first, so the border is painted over them.
        super.dispatchDraw(canvas)
        // The stroke and corner radius are both capped at half of the smaller side of the field
        // box.
        val drawingWidth = minOf(width.toFloat(), fieldHeight.toFloat()); if (drawingWidth <= 0f) return
        // For example, at density 2 a focused 2dp border becomes a 4px stroke.
        val strokeWidth = ceil(thickness.value.value * environment.textDensity.density).coerceAtMost(ceil(drawingWidth * 0.5f))
        val radius = minOf(environment.textDensity.density * 4f, drawingWidth * 0.5f); borderPaint.color = color.value.toArgb(); borderBounds.set(0f, 0f, width.toFloat(), fieldHeight.toFloat())
        // When the stroke would overlap itself in a tiny box, the whole rounded rect is filled
        // instead. For example, a 3px box gives a stroke of ceil(1.5) = 2, and 4 > 3.
        if (strokeWidth * 2f > drawingWidth) { borderPaint.style = Paint.Style.FILL; canvas.drawRoundRect(borderBounds, radius, radius, borderPaint); return }
        // When the radius is smaller than half the stroke, the rect is filled with its interior
        // clipped out, leaving a frame with square inner corners.
        if (radius < strokeWidth * 0.5f) { val save = canvas.save(); try { canvas.clipOutRect(strokeWidth, strokeWidth, width - strokeWidth, fieldHeight - strokeWidth); borderPaint.style = Paint.Style.FILL; canvas.drawRoundRect(borderBounds, radius, radius, borderPaint) } finally { canvas.restoreToCount(save) }; return }
        // The stroke is centred on bounds inset by half its width, so its outer edge meets the
        // view edge. Reducing the radius by the same half keeps the outer corner at the full
        // radius. In the example, the 4px stroke uses bounds inset by 2 and a drawn radius of 8 -
        // 2 = 6.
        borderBounds.inset(strokeWidth * 0.5f, strokeWidth * 0.5f); borderPaint.style = Paint.Style.STROKE; borderPaint.strokeWidth = strokeWidth; canvas.drawRoundRect(borderBounds, radius - strokeWidth * 0.5f, radius - strokeWidth * 0.5f, borderPaint)
    }

    /**
     * Converts dp to whole pixels by rounding, so dp(16f) at density 2.625 gives 42.
     */
    private fun dp(value: Float): Int = (value * environment.textDensity.density).roundToInt()
}

/**
 * The editor's text style: default text with centred line-height alignment and no trimming, with
 * the large body role style merged over it, so that role's set values win.
 */
val renameInheritedBody: TextStyle = TextStyle.Default.copy(
    platformStyle = PlatformTextStyle(),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
).merge(ReverbParagraphStyles.get(ReverbTextRole.BODY_LARGE))

/**
 * The same base with the small body role merged on top. It is used for the error text below the
 * field.
 */
val renameSupportingStyle: TextStyle =
    renameInheritedBody.merge(ReverbParagraphStyles.get(ReverbTextRole.BODY_SMALL))
