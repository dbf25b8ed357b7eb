/*
 * Lays out a tappable row with an 18dp icon (the spinner when set, otherwise the glyph) followed
 * by a text label, using wider padding and gap when save is true. Touch, hover, key and focus
 * events all go to one ReverbClickController. bindInput hands that controller a binding only while
 * owner is non-null, and the binding calls performClick to reach the click listener and action.
 * Attaching marks the controller attached before binding it, and detaching releases it before the
 * base class runs.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.ViewCompat

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.ReverbClickPhaseEndpoint
import app.garravan.reverb.nativeui.ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost
import app.garravan.reverb.nativeui.ReverbLibraryPlayerControlsKt.libraryPlayerControlsExact

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

import garravan.ui.runtime.MonotonicFrameClock

internal class PlayerTrimActionRow(
    context: Context,
    private var environment: ReverbViewEnvironment,
    view: View,
    private val save: Boolean,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val durationScale: () -> Float?,
) : ViewGroup(context), NativeClickPhaseHost {
    private val label = environment.paragraph(context, "", ReverbTextRole.LABEL_LARGE, environment.palette.onSurface)
    var glyph: PlayerGlyph? = null
    var spinner: ReverbIncidentLoadingView? = null
    private val indication = ReverbRowIndication.install(this, environment.palette.onSurface) { reverbAnimatorDurationScale(context) }
    private val input = ReverbClickController(
        host = this,
        environment =
            object : NativeClickEnvironment {
                // Touch and click handling are tied to the supplied view as the input root, not
                // necessarily this row.
                override val nativeInputRoot: View = view
                // Read on each access, so a replaced environment's density takes effect; at
                // density 2 this is 96px.
                override val minimumTouchWidthPx: Float get() = 48f * this@PlayerTrimActionRow.environment.textDensity.density
                // The minimum touch area is square, so the height minimum mirrors the width.
                override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
                override fun interestedParent(event: MotionEvent): Boolean = true
                // Whether a press may start is decided by reverbGroupGeometry for the row's
                // current size with 14dp corners, given the pointer position, whether it is a
                // finger and the 48dp minimum.
                override fun admitDown(event: MotionEvent): Boolean =
                    reverbGroupGeometry(
                        width = width,
                        height = height,
                        density = this@PlayerTrimActionRow.environment.textDensity.density,
                        cornerRadiusDp = 14f,
                    ).acceptsPointer(
                        event.x,
                        event.y,
                        event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                        minimumTouchWidthPx,
                    )
                override fun longPressOwnershipChanged(owned: Boolean) = Unit
            },
        indication = ReverbRowIndicationSink(indication) { x, y, output -> output.set(x, y) },
    )
    override val nativeClickEndpoint = ReverbClickPhaseEndpoint(input)
    /**
     * bindInput passes a binding only when this is non-null, so set it before bindInput or before
     * the row is attached.
     */
    var owner: String? = null
    /**
     * Runs from the click listener only while the row is enabled.
     */
    var action: (() -> Unit)? = null

    init {
        isClickable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        // The label is kept out of screen-reader focus so focus lands on the row as a single item.
        ViewCompat.setScreenReaderFocusable(label, false)
        addView(label)
        setOnClickListener { if (isEnabled) action?.invoke() }
    }

    // Rebinds click input for the current owner and re-syncs the focus state.
    fun bindInput() {
        // The binding captures isEnabled at call time, so call bindInput again after enabling,
        // disabling or changing owner.
        input.bind(owner?.let { NativeClickBinding(it, isEnabled, { performClick() }) })
        input.focusChanged(isFocused)
    }

    private fun dp(value: Float) = (value * environment.textDensity.density).roundToInt()

    override fun getAccessibilityClassName(): CharSequence = "android.view.View"

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Set before bindInput so the binding is made on a controller that already knows it is
        // attached.
        input.attached = true
        bindInput()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // At density 2 with save true, padding is 28px per side and the icon-to-label gap 14px;
        // with a 300px width spec, available is 244px.
        val horizontalPadding = dp(if (save) 14f else 12f)
        val verticalPadding = dp(9f)
        val available = max(0, MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding * 2)
        val hasHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        val availableHeight = max(0, MeasureSpec.getSize(heightMeasureSpec) - verticalPadding * 2)
        // When neither spinner nor glyph is set, the label first takes the 18dp icon measurement
        // and is then measured again below as the label.
        val icon = spinner ?: glyph ?: label
        icon.measure(
            libraryPlayerControlsExact(min(available, dp(18f))),
            libraryPlayerControlsExact(if (hasHeight) min(availableHeight, dp(18f)) else dp(18f)),
        )
        label.measure(
            libraryPlayerControlsAtMost(max(0, available - icon.measuredWidth - dp(if (save) 7f else 6f))),
            if (hasHeight) libraryPlayerControlsAtMost(availableHeight) else MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
        )
        setMeasuredDimension(
            resolveSize(icon.measuredWidth + horizontalPadding * 2 + dp(if (save) 7f else 6f) + label.measuredWidth, widthMeasureSpec),
            resolveSize(max(icon.measuredHeight, label.measuredHeight) + verticalPadding * 2, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Places a child at the given start offset, mirrored for right-to-left layouts and centered vertically.
        fun place(view: View, start: Int) {
            // In right-to-left layouts the start offset is measured from the right edge, e.g.
            // width 200, start 28 and child 36 give x = 136.
            val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - view.measuredWidth else start
            val y = ((height - view.measuredHeight) / 2f).roundToInt()
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        // Returns without placing any child when neither spinner nor glyph is set.
        val icon = spinner ?: glyph ?: return
        val horizontalPadding = dp(if (save) 14f else 12f)
        place(icon, horizontalPadding)
        place(label, horizontalPadding + icon.measuredWidth + dp(if (save) 7f else 6f))
        // Runs after placement so the indication is sized to the final width and height.
        indication.onMeasured(environment.textDensity.density, width, height)
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.focusChanged(gainFocus)
    }

    /**
     * Only the four activation keys go to the controller; all other keys take the default path.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE,
            -> input.key(event)
            else -> super.onKeyDown(keyCode, event)
        }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_SPACE,
            -> input.key(event)
            else -> super.onKeyUp(keyCode, event)
        }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // Base hover handling always runs first, and the event counts as handled if either side
        // handled it.
        return input.hover(event) || handled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean = input.touch(event)

    override fun onDetachedFromWindow() {
        // The controller is released before the base view finishes detaching.
        input.detached()
        super.onDetachedFromWindow()
    }
}
