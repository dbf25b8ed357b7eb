/*
 * Wraps a glyph view in a clickable inner view that is clipped to a circle or pill and centred in
 * an outer box at least 48dp square. Touch, activation-key, hover and focus events from the inner
 * ActionVisual all go to one ViewClickController. The outer view is hidden from accessibility, so
 * the inner view's merged node, with a button role, is the only one reported. Attaching binds the
 * controller to this host with the visual's enabled state and a performClick action. Detaching or
 * cancelling pending input cancels or unbinds it. The handle from bindAccessibility owns two
 * leases and must be closed to release them.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.RectF
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo

import java.util.ArrayList

import garravan.ui.common.SlotHolder4

import kotlin.math.min
import kotlin.math.roundToInt

import garravan.ui.geometry.Rect
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.ViewClickController
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.closeAccessibilityLeases
import garravan.ui.foundation.MutatorMutex
import garravan.ui.graphics.Matrix

abstract class NativeStandardIconButtonView(
    context: Context,
    @JvmField protected var density: Float,
    indicationStyle: Int,
    private val glyphView: View,
    private val bindGlyphAccessibility: PlainTextAccessibilityWindowScope.(((View) -> Unit)?) -> AutoCloseable,
    onClick: () -> Unit,
    private val actionSizeDp: Float,
) : ViewGroup(context) {
    @JvmField internal var currentClick: () -> Unit = onClick
    /**
     * Passed as the binding host. A fresh Any per instance equals only itself, so each button's
     * binding has its own key.
     */
    @JvmField protected val identity = Any()
    val visual = ActionVisual(context)
    /**
     * Installed on the visual with the given style. The same indication goes to the controller and
     * gets the visual's measured size after each layout.
     */
    @JvmField protected val indication = Matrix.install(visual, indicationStyle) { Matrix.readCachedAnimatorDurationScale(context) }
    /**
     * ActionVisual sends every touch, activation-key, hover and focus event to this one controller;
     * its environment admits downs in the visual's circle or the widened touch target.
     */
    @JvmField protected val controller = ViewClickController(
        visual,
        MutatorMutex({ rootView }, this, 8.toByte()),
        SlotHolder4(indication) { },
    )
    /**
     * Exposed to the input phase system through ActionVisual.nativeClickEndpoint, so phase-driven
     * clicks reach the same controller.
     */
    private val endpoint = ViewClickPhaseEndpoint(controller)

    init {
        // Only the inner visual is reported, so the button never shows up as two nested
        // accessibility nodes.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Children may draw outside this view's bounds without being cut by the parent.
        clipChildren = false
        clipToPadding = false
        visual.setOnClickListener { currentClick() }
        addView(visual)
    }

    /**
     * Acquires the text geometry lease first and the glyph lease second. If the glyph binding
     * throws, the text lease is closed before the throwable is rethrown, so a failed call returns
     * no handle.
     */
    fun bindAccessibility(
        scope: PlainTextAccessibilityWindowScope,
        text: SlotHolder4,
        onClick: ((View) -> Unit)?,
    ): AutoCloseable {
        val unbindText = visual.mergedRowAccessibility.bindGeometry(text)
        val textLease = AutoCloseable { unbindText() }
        val glyphLease = try {
            bindGlyphAccessibility(scope, onClick)
        } catch (throwable: Throwable) {
            closeAccessibilityLeases(listOf(textLease), throwable)
            throw throwable
        }
        // Closes in reverse order of acquisition: glyph first, then text.
        return AutoCloseable {
            glyphLease.close()
            textLease.close()
        }
    }

    fun cancelInput() {
        controller.cancel()
    }

    /**
     * For example, density 2.625 gives 126f, which rounds to 126px in onMeasure.
     */
    val minimumTouchTargetPx: Float
        get() = 48f * density

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Set before bind so the binding is made while the controller counts as attached.
        controller.attached = true
        controller.bind(
            NativeClickBinding(
                ownerKey = identity,
                enabled = visual.isEnabled,
                onClick = { visual.performClick() },
            ),
        )
        // Syncs the current focus, because focus gained while detached never reached the
        // controller.
        controller.focusChanged(visual.isFocused)
    }

    override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        controller.cancel()
    }

    override fun onDetachedFromWindow() {
        // The controller is detached before super so it stops tracking before the view leaves the
        // window.
        controller.detached()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centres the visual. For example, outer width 126 and visual 63 give 31.5, which rounds
        // to 32.
        val visualLeft = ((width - visual.measuredWidth) * 0.5f).roundToInt()
        val visualTop = ((height - visual.measuredHeight) * 0.5f).roundToInt()
        visual.layout(
            visualLeft,
            visualTop,
            visualLeft + visual.measuredWidth,
            visualTop + visual.measuredHeight,
        )
        // Tells the indication the visual's laid-out size in px, together with the density.
        indication.onMeasured(density, visual.width, visual.height)
    }

    /**
     * Each axis resolves the larger of the minimum touch target and the icon size against its
     * spec, so an icon above 48 dp is not clamped to the minimum. The visual gets exactly
     * min(size, icon size). For example, density 3 and actionSizeDp 40 give iconPx 120 and
     * minimumPx 144: an unspecified spec yields 144 outside and 120 inside, and an AT_MOST 100
     * spec yields 100 for both.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val minimumPx = (minimumTouchTargetPx).roundToInt()
        val iconPx = (actionSizeDp * density).roundToInt()
        val width = resolveSize(maxOf(minimumPx, iconPx), widthMeasureSpec)
        val height = resolveSize(maxOf(minimumPx, iconPx), heightMeasureSpec)
        visual.measure(
            MeasureSpec.makeMeasureSpec(min(width, iconPx), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(min(height, iconPx), MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    /**
     * The focusable, clickable view that holds the glyph and an accessibility role view. It feeds
     * all input to the outer controller.
     */
    inner class ActionVisual(context: Context) :
        ViewGroup(context),
        NativeClickPhaseHost,
        NativeMergedRowAccessibilityHost {
        private val clip = Path()
        val glyph: View get() = glyphView
        internal val accessibilityChildren = listOf(glyph)
        /**
         * Button-role merged node built from the visual's enabled flag and its glyph. Its role is
         * present only while attached, and an accessibility click performs the visual's click.
         */
        override val mergedRowAccessibility = MergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            {
                NativeMergedRowAccessibilityState(
                    isEnabled,
                    null,
                    null,
                    accessibilityChildren,
                    rolePresent = isAttachedToWindow,
                )
            },
            { performClick() },
            null,
        )

        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isClickable = true
            isFocusable = true
            glyph.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            accessibilityDelegate = mergedRowAccessibility
            addView(glyph)
            // Added after the glyph, so it lies above the glyph and covers the whole visual.
            addView(mergedRowAccessibility.roleView)
            // The outline is a round rect with radius half the shorter side. A square becomes a
            // circle, and 120x80 becomes a pill with radius 40.
            clipToOutline = true
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(
                        0,
                        0,
                        view.width,
                        view.height,
                        min(view.width, view.height) * 0.5f,
                    )
                }
            }
        }

        /**
         * Reports a plain View class name rather than a ViewGroup subclass.
         */
        override fun getAccessibilityClassName(): CharSequence = View::class.java.name

        override val accessibilityBoundsInView: Rect? get() = null

        override val nativeClickEndpoint: NativeClickPhaseEndpoint
            get() = endpoint

        override val hasAccessibilitySemanticNode: Boolean
            get() = true

        override val mergesAccessibilityDescendants: Boolean
            get() = true

        override fun addChildrenForAccessibility(children: ArrayList<View>) {
            mergedRowAccessibility.addChildrenForAccessibility(children)
        }

        /**
         * Suppresses the node entirely whenever the merged row reports it absent.
         */
        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
            if (mergedRowAccessibility.isNodePresent()) {
                super.createAccessibilityNodeInfo()
            } else {
                null
            }

        /**
         * Takes the spec sizes as given, which is exact because the outer view always passes
         * EXACTLY. The glyph is capped at 24dp: at density 3 it is 72px, so a 120px visual gets a
         * 72x72 glyph.
         */
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val iconPx = (density * 24f).roundToInt()
            glyph.measure(
                MeasureSpec.makeMeasureSpec(min(width, iconPx), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min(height, iconPx), MeasureSpec.EXACTLY),
            )
            mergedRowAccessibility.roleView.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
            )
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val glyphLeft = ((width - glyph.measuredWidth) * 0.5f).roundToInt()
            val glyphTop = ((height - glyph.measuredHeight) * 0.5f).roundToInt()
            glyph.layout(
                glyphLeft,
                glyphTop,
                glyphLeft + glyph.measuredWidth,
                glyphTop + glyph.measuredHeight,
            )
            // The role view spans the full visual, so its accessibility bounds match the clickable
            // area.
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
        }

        override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
            // Rebuilt on every resize because the software draw path clips to this path.
            clip.rewind()
            clip.addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                min(width, height) * 0.5f,
                min(width, height) * 0.5f,
                Path.Direction.CW,
            )
            // Makes the outline provider re-run with the new size for hardware clipping.
            invalidateOutline()
        }

        override fun draw(canvas: Canvas) {
            // Outline clipping covers hardware canvases; software ones clip to the path by hand.
            if (canvas.isHardwareAccelerated) {
                super.draw(canvas)
                return
            }
            val saved = canvas.save()
            try {
                canvas.clipPath(clip)
                super.draw(canvas)
            } finally {
                // Restoring in finally keeps the clip from leaking into later drawing if
                // super.draw throws.
                canvas.restoreToCount(saved)
            }
        }

        /**
         * The controller's result is the consumed flag, and super is not called, so default click
         * handling from touch never runs here.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean =
            controller.touch(event)

        /**
         * Only these four activation keys go to the controller. All others, including focus
         * navigation keys, use default dispatch.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean =
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_DPAD_CENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_SPACE,
                -> controller.key(event)

                else -> super.dispatchKeyEvent(event)
            }

        override fun onHoverEvent(event: MotionEvent): Boolean {
            // Super runs first so default hover handling always happens. Either side consuming the
            // event returns true.
            val consumed = super.onHoverEvent(event)
            return controller.hover(event) || consumed
        }

        override fun onFocusChanged(
            gainFocus: Boolean,
            direction: Int,
            previouslyFocusedRect: android.graphics.Rect?,
        ) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            // Called after super so the controller sees the focus state already applied to the
            // view.
            controller.focusChanged(gainFocus)
        }
    }
}
