/*
 * Base EditText for the native editors, which draws its own caret and gates input and
 * accessibility. On Android Q and later the caret drawable is set through setTextCursorDrawable;
 * on P only, a NativeDetailCardMarker supplies the context, the cursor style and the drawable;
 * other versions get neither. onDraw resets the drawable's request flags, lets the platform draw
 * the text, and then paints the requested caret line on top, clipped and translated into the text
 * area. Key and context-menu edits raise editing.nativeEditDepth around the platform call and end
 * with endNativeEdit, so the text watcher only marks those changes pending.
 */
package garravan.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText

import androidx.core.util.Pools

import app.garravan.reverb.R

import kotlin.math.ceil

import garravan.ui.components.CursorResources
import garravan.ui.components.`LegacyNativeCursorBinding$context$1`
import garravan.ui.components.NativeDetailCardMarker
import garravan.ui.components.NativeEditableCursorDrawable
import garravan.ui.components.input.NativeEditableState
import garravan.ui.text.Paragraph
import garravan.ui.text.ParagraphIntrinsics
import garravan.ui.text.TextStyle
import garravan.ui.text.font.FontStyle
import garravan.ui.text.font.FontSynthesis
import garravan.ui.text.font.FontWeight
import garravan.ui.text.font.resolve
import garravan.ui.text.style.TextOverflow
import garravan.ui.unit.Constraints
import garravan.ui.unit.DensityWithConverter

/** Shared native editor behavior. */
abstract class NativeEditableInputView private constructor(
    context: Context,
    legacyCursor: NativeDetailCardMarker?,
    stroke: Float,
    cursorColor: Int,
) : EditText(
    contextFor(context, legacyCursor),
    null,
    0,
    if (legacyCursor == null) 0 else R.style.NativeEditableCursor,
) {

    val legacyCursor = legacyCursor

    /**
     * Uses the legacy marker's drawable when one exists, so on P the view and the marker share one
     * cursor; otherwise a new drawable is built.
     */
    val cursor =
        (legacyCursor
            ?.onGlyphTint as NativeEditableCursorDrawable?)
            ?: NativeEditableCursorDrawable(
                stroke,
                cursorColor,
            )

    constructor(
        context: Context,
        stroke: Float,
        cursorColor: Int,
    ) : this(
        context,
        legacyCursorFor(
            context,
            stroke,
            cursorColor,
        ),
        stroke,
        cursorColor,
    )

    abstract val initialized: Boolean

    abstract val editing: NativeEditableState

    open fun beforeEditorTextDraw() {}

    open fun invalidateTextSurfaceInk() {
        invalidate()
    }

    /**
     * Installs the text watcher: a change the owner did not write is marked pending and published
     * at once, unless a native edit is still running, whose end publishes it.
     */
    fun observeNativeEdits() {
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

            override fun afterTextChanged(s: Editable?) {
                val state = editing
                if (state.applyingOwner || !initialized) return
                state.nativeEditPending = true
                if (state.nativeEditDepth == 0) state.publishNativeRaw()
            }
        })
    }

    /**
     * Below Q nothing is installed here. Mutating the handles before bindCaret tints them keeps
     * the tint off drawables shared with other views.
     */
    fun installCaret(handles: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setTextCursorDrawable(cursor)

            if (handles) {
                textSelectHandle?.mutate()
                textSelectHandleLeft?.mutate()
                textSelectHandleRight?.mutate()
            }
        }
    }

    fun bindCaret(
        stroke: Float,
        color: Int,
        selection: Int,
        handle: Int?,
    ) {
        // The highlight color is applied on every version; only the caret and handle paths depend
        // on the version.
        setHighlightColor(selection)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Without a handle color, the handles keep whatever tint they already had.
            cursor.bind(stroke, color)

            handle?.let { tint ->
                textSelectHandle?.setTint(tint)
                textSelectHandleLeft?.setTint(tint)
                textSelectHandleRight?.setTint(tint)
            }
        } else {
            legacyCursor?.let { delegate ->
                (delegate.view as CursorResources).syncConfiguration()
                (delegate.onGlyphTint as NativeEditableCursorDrawable)
                    .bind(stroke, color)
            }
        }
    }

    final override fun onDraw(canvas: Canvas) {
        beforeEditorTextDraw()

        // Both flags are reset before super.onDraw; requestedInTextDraw is read after it to decide
        // whether the caret line is painted here.
        cursor.requestedInTextDraw = false
        cursor.deferUntilAfterText = true

        try {
            super.onDraw(canvas)

            // Shifting by the compound left and extended top padding moves the requested clip and
            // bounds into view coordinates.
            val dx = compoundPaddingLeft
            val dy = extendedPaddingTop

            if (cursor.requestedInTextDraw) {
                val save = canvas.save()
                try {
                    canvas.translate(
                        dx.toFloat(),
                        dy.toFloat(),
                    )

                    canvas.clipRect(
                        cursor.requestedClip
                    )

                    val bounds = cursor.requestedBounds
                    // Centers a stroke-wide line on the left edge of the bounds: left 10 with
                    // stroke 2 draws at x 11.
                    val x =
                        bounds.left +
                                cursor.stroke * 0.5f

                    canvas.drawLine(
                        x,
                        bounds.top.toFloat(),
                        x,
                        bounds.bottom.toFloat(),
                        cursor.paint,
                    )
                } finally {
                    // Undoes the translate and clip even if drawing throws.
                    canvas.restoreToCount(save)
                }
            }
        } finally {
            // Clears both flags on every exit, including failure, so any drawing outside onDraw
            // starts with them off.
            cursor.requestedInTextDraw = false
            cursor.deferUntilAfterText = false
        }
    }

    final override fun scrollTo(x: Int, y: Int) {
        // The vertical scroll is always forced to 0; only horizontal scrolling passes through.
        super.scrollTo(x, 0)
    }

    final override fun createAccessibilityNodeInfo():
            AccessibilityNodeInfo? =
        if (nativeSurfaceInputAllowed(this)) {
            super.createAccessibilityNodeInfo()
        } else {
            null
        }

    final override fun performAccessibilityAction(
        action: Int,
        arguments: Bundle?,
    ): Boolean =
        if (nativeSurfaceInputAllowed(this) ||
            action == AccessibilityNodeInfo
                .ACTION_CLEAR_FOCUS ||
            action == AccessibilityNodeInfo
                .ACTION_CLEAR_ACCESSIBILITY_FOCUS
        ) {
            super.performAccessibilityAction(
                action,
                arguments,
            )
        } else {
            false
        }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean {
        val state = editing
        // The matching endNativeEdit is in finally, so the depth stays balanced even if the
        // platform handler throws.
        state.nativeEditDepth++
        try {
            return super.onKeyDown(
                keyCode,
                event,
            )
        } finally {
            state.endNativeEdit()
        }
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent,
    ): Boolean =
        super.onKeyUp(keyCode, event) ||
                (keyCode == KeyEvent.KEYCODE_MOVE_HOME ||
                        keyCode == KeyEvent.KEYCODE_MOVE_END) &&
                isAttachedToWindow &&
                isShown &&
                hasWindowFocus() &&
                isFocused &&
                isEnabled &&
                onCheckIsTextEditor() &&
                nativeSurfaceInputAllowed(this)

    final override fun onTextContextMenuItem(
        id: Int,
    ): Boolean {
        val state = editing
        state.nativeEditDepth++
        val menuId =
            if (
                id == android.R.id.paste
            ) {
                // A paste from the context menu runs as a plain-text paste, which drops the
                // clipboard's styling spans.
                android.R.id.pasteAsPlainText
            } else {
                id
            }

        try {
            return super.onTextContextMenuItem(menuId)
        } finally {
            state.endNativeEdit()
        }
    }

    companion object {
        private fun legacyCursorFor(
            context: Context,
            stroke: Float,
            cursorColor: Int,
        ): NativeDetailCardMarker? =
            if (
                Build.VERSION.SDK_INT ==
                Build.VERSION_CODES.P
            ) {
                NativeDetailCardMarker(
                    context,
                    stroke,
                    cursorColor,
                )
            } else {
                null
            }

        private fun contextFor(
            context: Context,
            legacyCursor: NativeDetailCardMarker?,
        ): Context =
            (
                        legacyCursor
                    ?.text as `LegacyNativeCursorBinding$context$1`?
                    ) ?: context

        fun editorTypeface(
            style: TextStyle,
            cache: Pools.SimplePool<*>,
        ): Typeface =
            cache.resolve(
                family = style.fontFamily,
                weight = style.fontWeight
                    ?: FontWeight.Normal,
                style = style.fontStyle
                    ?: FontStyle.Normal,
                synthesis = style.fontSynthesis
                    ?: FontSynthesis.All,
            ).value
    }

    fun applyEditorMinimum(
        style: TextStyle,
        density: DensityWithConverter,
        cache: Pools.SimplePool<*>,
    ) {
        val constraints = Constraints()
        val intrinsics = ParagraphIntrinsics(
            text = "HHHHHHHHHH",
            style = style,
            density = density,
            fontFamilyCache = cache
        )

        val one = Paragraph(
            paragraphIntrinsics = intrinsics,
            constraints = constraints,
            maxLines = 1,
            overflow = TextOverflow.Clip
        )
        setMinimumWidth(
            ceil(intrinsics.minIntrinsicWidth.toDouble())
                .toInt()
        )

        setMinimumHeight(
            ceil(one.height.toDouble())
                .toInt()
        )
    }
}
