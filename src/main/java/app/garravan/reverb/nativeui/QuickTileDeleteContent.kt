/*
 * Builds the content of a delete-confirmation sheet for one quick settings tile: a paragraph of
 * confirmation text and a row holding a cancel action and a confirm action. Shared state lives in
 * owner.editorState. Cancel clears the pending deletion, while confirm marks it busy and asks the
 * owner to delete target, and each then calls owner.notifyChanged. bind refreshes typography,
 * colors, labels and enabled flags, and it reruns on every sheet lifecycle event, when the action
 * row attaches and when window focus changes. close stops the lifecycle listening, and after it
 * bind does nothing.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.NativeQuickSettingsTilesOwner
import app.garravan.reverb.QuickSettingsTileDeleteTarget
import app.garravan.reverb.R
import kotlin.math.roundToInt

internal class QuickTileDeleteContent(
    context: Context,
    private val owner: NativeQuickSettingsTilesOwner,
    private val target: QuickSettingsTileDeleteTarget,
    private var environment: ReverbViewEnvironment,
    metrics: NativeSettingsTileDeleteSheetMetrics,
    private val sheetLifecycle: LifecycleRegistry,
    private val sheetView: () -> View,
    private val hasWindowFocus: () -> Boolean
) : AutoCloseable {
    internal val body =
        ParagraphView(
                context,
                inheritedButtonBase,
                environment.textDensity,
                environment.sharedFontResolver,
                environment.palette.onSurface
            )
            .apply {
                text = context.getString(R.string.tiles_ui_delete_confirmation)
            }
    private val cancel =
        SettingsCalibrationActionView(context, environment, metrics, null) {
                // Cancel is ignored while a deletion is in flight, so the pending target cannot be
                // cleared mid-delete.
                if (!owner.editorState.deletingBusy) {
                    owner.editorState.deleting = null
                    owner.notifyChanged()
                }
            }
    private val confirm =
        SettingsCalibrationActionView(context, environment, metrics, null) {
                // deletingBusy is set before confirmDelete runs, so the cancel handler and the
                // cancel enabled flag see the busy state from then on.
                if (owner.canConfirmDelete(target, confirmationEnabled())) {
                    owner.editorState.deletingBusy = true
                    owner.confirmDelete(target)
                    owner.notifyChanged()
                }
            }
    private val actions = Actions(context)
    /**
     * Any lifecycle event, not only resume, triggers a rebind, so the enabled flags follow the
     * sheet's state.
     */
    private val lifecycleObserver = LifecycleEventObserver { _, _ ->
        bind(environment)
    }
    private var closed = false

    init {
        actions.addView(cancel)
        actions.addView(confirm)
        // If the sheet is already past its initial state, addObserver replays the missed events,
        // which rebinds once before the explicit bind below. The observer stays registered until
        // close.
        sheetLifecycle.addObserver(lifecycleObserver)
        bind(environment)
    }

    // A tap only confirms while the sheet is resumed, its input root is visible on screen and the window has focus.
    private fun confirmationEnabled(): Boolean {
        val inputRoot = sheetView()
        return sheetLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            inputRoot.isAttachedToWindow &&
            inputRoot.isShown &&
            hasWindowFocus()
    }

    private fun bind(nextEnvironment: ReverbViewEnvironment) {
        if (closed) return
        environment = nextEnvironment
        body.setTypography(
            inheritedButtonBase,
            nextEnvironment.textDensity,
            nextEnvironment.sharedFontResolver
        )
        body.setTextColor(nextEnvironment.palette.onSurface)
        // Cancel is enabled only while no deletion is busy.
        cancel.bind(body.context.getString(R.string.cancel), !owner.editorState.deletingBusy, nextEnvironment)
        // This enabled flag checks only focus and resume; confirmationEnabled adds the attached
        // and shown checks at tap time.
        confirm.bind(
            body.context.getString(R.string.delete_recording),
            owner.canConfirmDelete(
                target,
                hasWindowFocus() && sheetLifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ),
            nextEnvironment
        )
        // New labels may change the actions' widths, so the row is measured again.
        actions.requestLayout()
    }

    /**
     * A second call returns at once. After close, late focus or attach callbacks still reach bind
     * and stop at its closed check.
     */
    override fun close() {
        if (closed) return
        closed = true
        sheetLifecycle.removeObserver(lifecycleObserver)
        cancel.close()
        confirm.close()
    }

    private inner class Actions(context: Context) : ViewGroup(context) {
        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            clipChildren = false
            clipToPadding = false
        }

        /**
         * Rebinding on attach and on focus change keeps the confirm flag in step with
         * hasWindowFocus, since lifecycle events alone do not report focus.
         */
        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            bind(environment)
        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            super.onWindowFocusChanged(hasFocus)
            bind(environment)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val contentWidth = MeasureSpec.getSize(widthMeasureSpec)
            // Cancel is measured first against the full width, and confirm is offered only what
            // cancel leaves, never below 0. Example: 300 px available with cancel at 120 px leaves
            // 180 px for confirm.
            cancel.measure(contentWidth.atMost(), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            confirm.measure(
                (contentWidth - cancel.measuredWidth).coerceAtLeast(0).atMost(),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            // The row takes the offered width and the taller action's height, each passed through
            // resolveSize against the parent's specs.
            setMeasuredDimension(
                resolveSize(contentWidth, widthMeasureSpec),
                resolveSize(
                    maxOf(cancel.measuredHeight, confirm.measuredHeight),
                    heightMeasureSpec
                )
            )
        }

        // Actions sit at the end edge side by side, mirrored for RTL and centered vertically.
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val actionsWidth = width
            // The starting offset is the unused width, which pushes the pair to the end edge. A
            // 300 px row with actions of 100 and 120 px puts cancel at 80 and confirm at 180 in
            // LTR.
            var offset = actionsWidth - (cancel.measuredWidth + confirm.measuredWidth)
            listOf(cancel, confirm).forEach { action ->
                val actionLeft = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                    // In RTL the same example mirrors: confirm spans 0 to 120 and cancel spans 120
                    // to 220.
                    actionsWidth - offset - action.measuredWidth
                } else {
                    offset
                }
                // Each action is centered vertically by its own height, rounded to whole pixels.
                val actionTop = ((height - action.measuredHeight) / 2f).roundToInt()
                action.layout(
                    actionLeft,
                    actionTop,
                    actionLeft + action.measuredWidth,
                    actionTop + action.measuredHeight
                )
                offset += action.measuredWidth
            }
        }
    }
}
