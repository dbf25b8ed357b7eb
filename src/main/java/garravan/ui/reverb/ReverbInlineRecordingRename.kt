/*
 * Shows an inline rename panel as a vertical stack: an outlined single-line editor, an error line
 * that appears only when there is an error, and a cancel/confirm footer. The caller pushes name,
 * error and busy state in through bind(), which runs once during construction and can run again
 * later. Text goes into the editor through acceptOwnerText, edits go back out through
 * onNameChanged, and Done calls onSubmit. Focus and error changes recolour the outline and switch
 * its stroke target. The soft keyboard is shown by a posted runnable, and only while
 * canStartEditing() holds. close() tears everything down once.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.util.Pools
import garravan.ui.unit.Dp
import android.text.InputType
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.components.NativeMergedActionLayout
import garravan.ui.components.NativeOutlinedFieldOutline
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.forMergedActions
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.NativeAndroidInteropRequests
import garravan.ui.text.NativeTypographyRole
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Shows a recording name in place and lets the user edit it. Name, error and busy state come from
 * the caller; edits, cancel and submit are reported back through the callbacks.
 */
class ReverbInlineRecordingRename(
    context: Context,
    private var environment: ReverbEnvironment,
    scope: CoroutineScope,
    content: ReverbLibraryScreenContent,
    contentDescription: String,
    private val cancelLabel: String,
    private val confirmLabel: String,
    private val readName: () -> String,
    private val onNameChanged: (String) -> Unit,
    private val onCancel: () -> Unit,
    private val onSubmit: () -> Unit
) : LinearLayout(context), AutoCloseable {

    private val recipe = (environment.theme.appearance as NativeUiAppearance).outlinedField
    /**
     * Clears its posted flag first, so a later schedule can post again. It then checks the start
     * conditions and focus a second time, because either can change between posting and running.
     */
    private val showIme = Runnable {
        showImePosted = false
        if (canStartEditing() && editor.isFocused) {
            context.getSystemService(InputMethodManager::class.java)?.showSoftInput(editor, 0)
        }
    }
    /**
     * Built from configuration() during property initialization, while error is still null, so the
     * first stroke colour is the primary one.
     */
    val editor = ReverbSingleLineInputView(context, environment, configuration())

    // Hosts the editor and draws the outlined border around it.
    private val field = object : FrameLayout(context), NativeAndroidInteropHost {
        // Records each disallow-intercept request that reaches this host.
        override val nativeInteropRequests = NativeAndroidInteropRequests()

        // Draws the border on top of the children. Example: a 300x56 px field at density 2 with a
        // 1 dp thickness gives strokeWidth 2 and cornerRadius 8. That takes the stroke path: the
        // bounds are inset by 1 and drawn with radius 7.
        override fun dispatchDraw(canvas: Canvas) {
            super.dispatchDraw(canvas)
            val bounds = outline.bounds
            val paint = outline.paint
            val fieldWidth = width.toFloat()
            val fieldHeight = height.toFloat()
            val shortestSide = min(fieldWidth, fieldHeight)
            if (shortestSide <= 0f) return
            // Thickness is scaled by density and rounded up to whole pixels, so a thin border
            // never draws blurry.
            val thickness = ceil(outline.thickness.internalState.value.value * outline.density)
            val halfSide = shortestSide * 0.5f
            // Caps the stroke at half the shortest side rounded up. A 3 px tall field with a 2 px
            // stroke then has 4 > 3, so it takes the fill branch.
            val strokeWidth = min(thickness, ceil(halfSide))
            // The corner radius is 4 dp, but never more than half the shortest side, so opposite
            // corners cannot overlap.
            val cornerRadius = min(4f * outline.density, halfSide)
            paint.color = outline.color.color(0)
            bounds.set(0f, 0f, fieldWidth, fieldHeight)
            // The stroke covers the whole field: fill it instead.
            if (2f * strokeWidth > shortestSide) {
                paint.style = Paint.Style.FILL
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
                return
            }
            val halfStroke = 0.5f * strokeWidth
            // Corners too tight for a stroke: fill the rounded rect minus the inner area.
            if (cornerRadius < halfStroke) {
                val save = canvas.save()
                try {
                    canvas.clipOutRect(
                        strokeWidth,
                        strokeWidth,
                        fieldWidth - strokeWidth,
                        fieldHeight - strokeWidth
                    )
                    paint.style = Paint.Style.FILL
                    canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint)
                } finally {
                    canvas.restoreToCount(save)
                }
                return
            }
            // Android centres a stroke on the path, so insetting by half the stroke keeps the
            // whole line inside the view.
            bounds.inset(halfStroke, halfStroke)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = strokeWidth
            // Shrinking the radius by the same half stroke keeps the outer edge of the stroke on
            // the 4 dp curve.
            val innerRadius = cornerRadius - halfStroke
            canvas.drawRoundRect(bounds, innerRadius, innerRadius, paint)
        }

        // Passes the request on to the parent after recording it.
        override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
            nativeInteropRequests.request(disallowIntercept)
            super.requestDisallowInterceptTouchEvent(disallowIntercept)
        }
    }
    private val outline: NativeOutlinedFieldOutline = NativeOutlinedFieldOutline(
        field,
        scope,
        recipe,
        environment.theme.density.density,
        environment.theme.palette.outline
    )
    private val support = environment.paragraph(
        context,
        "",
        NativeTypographyRole.BODY_SMALL,
        environment.theme.palette.error
    )
    private val cancel: NativeMaterialButtonView
    private val confirm: NativeMaterialButtonView
    private val actions: NativeMergedActionLayout

    /**
     * Density the action icons were last built for. It starts at 0, so the first bind always
     * builds them.
     */
    private var actionIconDensity = 0f
    private var error: String? = null
    private var busy = false
    private var closed = false
    /**
     * While false, the editor is disabled, cannot take focus and any pending keyboard request is
     * dropped.
     */
    private var inputActive = true
    /**
     * Must be true before scheduleEditing will focus the editor. cancelEditingRequest resets it.
     */
    internal var editingRequested = false
    /**
     * Guards against posting showIme twice while one post is still pending.
     */
    internal var showImePosted = false

    var isInputActive: Boolean
        get() = inputActive
        set(value) {
            // Does nothing after close or when the value is unchanged. The editor accepts input
            // only when active and not busy, but it stays focusable whenever it is active.
            if (closed || inputActive == value) return
            inputActive = value
            if (!value) cancelEditingRequest()
            val acceptsInput = value && !busy
            editor.setInputActive(acceptsInput)
            editor.isEnabled = value && !busy
            editor.isFocusable = value
            editor.isFocusableInTouchMode = value
            if (!value) editor.clearFocus()
        }

    val outlinedField: View
        get() = this.field

    init {
        val buttonRecipe =
            forMergedActions((environment.theme.appearance as NativeUiAppearance).buttons.text)
        // Both buttons share one input policy built over the same screen content.
        val inputPolicy = NativeButtonInputPolicy { content }
        cancel = NativeMaterialButtonView(
            context,
            buttonRecipe,
            environment.theme.density,
            environment.theme.fontResolver as Pools.SimplePool<Typeface>,
            inputPolicy,
            onCancel
        )
        confirm = NativeMaterialButtonView(
            context,
            buttonRecipe,
            environment.theme.density,
            environment.theme.fontResolver as Pools.SimplePool<Typeface>,
            inputPolicy,
            onSubmit
        )
        actions = NativeMergedActionLayout(
            context,
            listOf(cancel, confirm),
            environment.theme.palette
        ).also {
            it.asActionFooter(environment.theme.density.density)
        }

        orientation = VERTICAL
        // Hides the container and the field from accessibility, so the editor is the only node
        // reporting the name and the error.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        field.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO

        editor.hint = contentDescription
        editor.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        editor.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // Reads the name and error live on every node build, so spoken text follows edits
                // without a rebind.
                info.text = readName()
                info.error = this@ReverbInlineRecordingRename.error
            }
        }
        field.addView(
            editor,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )
        addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(support, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(actions, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        support.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        // A focus change may start editing and always recolours the outline between idle, focused
        // and error.
        editor.onNativeFocusChanged = { _ ->
            if (isAttachedToWindow) scheduleEditing()
            retargetOutline()
        }
        // The first bind uses no error and not busy, which sets up padding, callbacks, icons and
        // buttons before the caller's first bind.
        bind(environment, readName(), null, false)
    }

    /**
     * Later calls return at once. Every teardown step runs even if an earlier step threw. The
     * first failure is rethrown, and the later ones are attached to it as suppressed.
     */
    override fun close() {
        if (closed) return
        closed = true
        cancelEditingRequest()
        var closeFailure: Throwable? = null
        // Focus is read before the callbacks are detached and the input session is retired, so the
        // keyboard is hidden only if the editor was focused when close began.
        val hadFocus = editor.isFocused
        try {
            editor.callbacksReleased = true
            val editing = editor.editing
            editing.readCurrentRaw = null
            editing.onRawChanged = null
            editor.onDone = null
            editor.onNativeFocusChanged = null
            editor.retireInputSession()
        } catch (failure: Throwable) {
            closeFailure = failure
        }
        if (hadFocus) {
            try {
                context.getSystemService(InputMethodManager::class.java)
                    ?.hideSoftInputFromWindow(editor.windowToken, 0)
            } catch (failure: Throwable) {
                closeFailure = closeFailure.preserve(failure)
            }
            try {
                editor.clearFocus()
            } catch (failure: Throwable) {
                closeFailure = closeFailure.preserve(failure)
            }
        }
        // Buttons and outline close after the keyboard is dealt with, each in its own try block.
        try {
            cancel.close()
        } catch (failure: Throwable) {
            closeFailure = closeFailure.preserve(failure)
        }
        try {
            confirm.close()
        } catch (failure: Throwable) {
            closeFailure = closeFailure.preserve(failure)
        }
        try {
            outline.close()
        } catch (failure: Throwable) {
            closeFailure = closeFailure.preserve(failure)
        }
        if (closeFailure != null) throw closeFailure
    }

    /**
     * Removes any pending showIme post, so it cannot run against a detached view.
     */
    override fun onDetachedFromWindow() {
        cancelEditingRequest()
        super.onDetachedFromWindow()
    }

    /**
     * Every layout retries editing, since canStartEditing needs a laid-out editor and a nonzero
     * size.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        super.onLayout(changed, left, top, right, bottom)
        scheduleEditing()
    }

    /**
     * Losing window focus drops only the pending keyboard post. editingRequested stays set, so
     * regaining focus can schedule the post again.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            scheduleEditing()
        } else {
            showImePosted = false
            editor.removeCallbacks(showIme)
        }
    }

    /**
     * Applies the caller's state. It is ignored after close. Example at density 2.625: 16 dp of
     * padding becomes 42 px and the 56 dp minimum height becomes 147 px.
     */
    fun bind(
        environment: ReverbEnvironment,
        name: String,
        error: String?,
        busy: Boolean
    ) {
        val metrics = environment.theme.density
        val palette = environment.theme.palette
        val fontResolver = environment.theme.fontResolver
        if (closed) return
        this.environment = environment
        this.error = error
        this.busy = busy
        val horizontalPadding = (16f * metrics.density).roundToInt()
        val sheet = (environment.theme.appearance as NativeUiAppearance).modals.sheet
        setPadding(
            horizontalPadding,
            (sheet.topPaddingDp * metrics.density).roundToInt(),
            horizontalPadding,
            0
        )
        (actions.layoutParams as LayoutParams).topMargin =
            (sheet.actionsGapDp * metrics.density).roundToInt()
        field.setPadding(
            horizontalPadding,
            horizontalPadding,
            horizontalPadding,
            horizontalPadding
        )
        field.minimumHeight = (56f * metrics.density).roundToInt()
        val configuration = configuration()
        // After close has released the callbacks, they are never rewired. Only the enabled state,
        // text and buttons below are updated then.
        if (!editor.callbacksReleased) {
            val editing = editor.editing
            editing.readCurrentRaw = readName
            editing.onRawChanged = onNameChanged
            editor.onDone = { onSubmit() }
            editor.environment = environment
            // Compared before the new configuration is assigned, so the check sees the old IME
            // contract.
            val sameIme = editor.configuration.ime == configuration.ime
            editor.configuration = configuration
            editor.applyTypography()
            editor.setRawInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT)
            editor.imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII or
                    EditorInfo.IME_FLAG_NO_FULLSCREEN or
                    EditorInfo.IME_ACTION_DONE
            editor.transformationMethod = null
            editor.editing.acceptOwnerText(name)
            // A changed IME contract only reaches a focused editor after a restart.
            if (!sameIme && editor.isFocused) {
                editor.context.getSystemService(InputMethodManager::class.java)?.restartInput(editor)
            }
        }
        // A busy state cancels any pending request to focus the editor and show the keyboard.
        if (busy) cancelEditingRequest()
        editor.setInputActive(inputActive && !busy)
        editor.isEnabled = inputActive && !busy
        support.text = error ?: ""
        support.visibility = if (error == null) View.GONE else View.VISIBLE
        environment.bindParagraphStyle(
            support,
            NativeTypographyRole.BODY_SMALL,
            palette.error
        )
        actions.bindPalette(palette)
        actions.asActionFooter(metrics.density)
        val iconDensity = metrics.density
        // Icons are rebuilt only when density changes. A palette change alone keeps the icons from
        // the last build.
        if (iconDensity != actionIconDensity) {
            cancel.setLeadingIcon(
                ReverbIconDrawable(
                    ReverbIcon.Close,
                    iconDensity,
                    palette.primary
                )
            )
            confirm.setLeadingIcon(
                ReverbIconDrawable(
                    ReverbIcon.Check,
                    iconDensity,
                    palette.primary
                )
            )
            actionIconDensity = iconDensity
        }
        cancel.bindTypography(metrics, fontResolver)
        confirm.bindTypography(metrics, fontResolver)
        cancel.bind(
            cancelLabel,
            !busy,
            palette.buttonPalette,
            action = onCancel
        )
        // Confirm is disabled while busy or when the name is blank, for example an empty name or "
        // ".
        confirm.bind(
            confirmLabel,
            !busy && name.isNotBlank(),
            palette.buttonPalette,
            action = onSubmit
        )
        retargetOutline()
        requestLayout()
    }

    /**
     * Builds the editor's colours from the current palette and error. Example selection colour:
     * primary 0xFF6750A4 becomes 0x666750A4.
     */
    private fun configuration(): NativeSingleLineInputConfiguration {
        val palette = environment.theme.palette
        val textColor = palette.onSurface
        val idleStroke = if (error == null) palette.primary else palette.error
        // Primary at 40% opacity.
        val selection = (palette.primary and 0x00FFFFFF) or 0x66000000
        val cursor = environment.theme.palette.primary
        return NativeSingleLineInputConfiguration(
            recipe.textStyle,
            textColor,
            idleStroke,
            selection,
            cursor,
            NativeSingleLineImeContract()
        )
    }

    /**
     * Does nothing unless editing was requested, no show is pending and the start conditions hold.
     * It then moves the caret to the end and posts showIme rather than calling it directly.
     */
    private fun scheduleEditing() {
        if (!editingRequested || showImePosted || !canStartEditing()) return
        // The request and the conditions are checked again after requestFocus, so the post happens
        // only if both still hold once focus has moved.
        if (editor.requestFocus() && editingRequested && canStartEditing()) {
            editor.setSelection(editor.text.length)
            showImePosted = true
            editor.post(showIme)
        }
    }

    /**
     * Clears the request and any pending show together, so a queued showIme cannot run after the
     * cancel.
     */
    internal fun cancelEditingRequest() {
        editingRequested = false
        showImePosted = false
        editor.removeCallbacks(showIme)
    }

    /**
     * Every condition must hold: the view is open, active and not busy, it is attached, shown and
     * sized, the editor is laid out and enabled, and the window has focus.
     */
    internal fun canStartEditing(): Boolean {
        return !closed && inputActive && !busy &&
                isAttachedToWindow && isShown &&
                width > 0 && height > 0 &&
                editor.isLaidOut && hasWindowFocus() && editor.isEnabled
    }

    /**
     * Chooses the outline colour and the stroke target from the current focus and error.
     */
    internal fun retargetOutline() {
        val density = environment.theme.density.density
        val palette = environment.theme.palette
        val idle = palette.outline
        val focused = palette.primary
        val error = palette.error
        val focus = editor.isFocused
        // An error takes priority over focus, so a focused editor with an error still shows the
        // error colour.
        val patched = this.error != null
        outline.density = density
        outline.color.retarget(
            when {
                patched -> error
                focus -> focused
                else -> idle
            }
        )
        // trySend does not suspend. If the channel cannot take the value right now, this target is
        // not delivered.
        outline.targets.trySend(
            Dp(if (focus) outline.focusedStroke else outline.stroke)
        )
    }
}

// Keeps the first failure and attaches later ones as suppressed.
private fun Throwable?.preserve(failure: Throwable): Throwable {
    // If there is no earlier failure, the new one becomes the failure that is kept.
    if (this == null) return failure
    // The identity check matters because Throwable.addSuppressed rejects the same throwable being
    // added to itself.
    if (failure !== this) addSuppressed(failure)
    return this
}
