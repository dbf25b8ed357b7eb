/*
 * Builds a rounded icon button: an outer wrapper holds a rounded surface, which holds an inner
 * visual that centers the library icon over an accessibility role view. Touch, hover, key and
 * focus events on the visual go to one shared click controller, which drives the press indication
 * and runs the action through the click binding set in init. Accessibility is merged into a single
 * button node whose click also runs the action. Construction takes three leases (text clip, row
 * geometry, icon description), and close() clears the action, cancels any pending click and
 * releases them.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo


import app.garravan.reverb.NativeClickPhaseEndpoint
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda4
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda40
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda43
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda45
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda46
import app.garravan.reverb.NativeMainScreenViewExternalSyntheticLambda48
import app.garravan.reverb.ReverbClickPhaseEndpoint
import app.garravan.reverb.R

import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

class PermissionLibraryAction(
    context: Context,
    val host: NativeMaterialButtonHost,
    var action: (() -> Unit)?
) : ViewGroup(context), AutoCloseable {
    /**
     * The touch-size getters and both layout passes read this property on each call, so replacing
     * it changes later hit sizes and icon sizing, but palette colours applied during construction
     * are not reapplied.
     */
    var environment = host.environment
    /**
     * The 18f here matches the 18f given to reverbGroupGeometry in admitDown, so the shape that
     * admits touches is built from the same value as the surface.
     */
    val surface = ReverbGroupLayout(context, 18f)
    val visual = LibraryVisual(context)
    /**
     * Tinted with onSurface; LibraryVisual.onLayout resizes it on every layout pass.
     */
    internal val indication = ReverbRowIndication.install(
        visual,
        environment.palette.onSurface,
        NativeMainScreenViewExternalSyntheticLambda40(context, 1)
    )
    val controller = ReverbClickController(
        visual,
        object : NativeClickEnvironment {
            // Minimum touch size is 48 dp, so at density 2.75 it is 132 px; height reuses the
            // width, making the minimum target square.
            override val minimumTouchWidthPx: Float get() = environment.textDensity.density * 48f

            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx

            override val nativeInputRoot: View get() = host.inputRoot

            // Checks only the first pointer's tool type, and passes whether it is a finger, plus
            // the 48 dp minimum, to acceptsPointer against the rounded shape at the visual's
            // current size.
            override fun admitDown(event: MotionEvent): Boolean =
                reverbGroupGeometry(visual.width, visual.height, environment.textDensity.density, 18f)
                    .acceptsPointer(event.x, event.y, event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER, minimumTouchWidthPx)

            // The press is never handed to a parent, and long-press ownership changes are ignored.
            override fun interestedParent(event: MotionEvent): Boolean = false

            override fun longPressOwnershipChanged(owned: Boolean) = Unit
        },
        ReverbRowIndicationSink(indication) { x, y, result -> result.set(x, y) }
    )
    val endpoint = ReverbClickPhaseEndpoint(controller)
    /**
     * LibraryVisual exposes the same endpoint through nativeClickEndpoint, so this node and the
     * visual share one controller.
     */
    val click = NativeClickPhaseNode(visual, endpoint, host.interestedParent)
    val clipLease =
        host.registerTextClip(surface)
    /**
     * With a sourceProvider, the row's geometry follows that source; otherwise bindGeometry is
     * used, treating the source as stable only while host.sourceNode(view, 0f) is present. Either
     * lease is closed in close().
     */
    val parentLease =
        host.sourceProvider?.let { provider ->
            visual.mergedRowAccessibility.bindSourceGeometry(
                geometry = host.textGeometry,
                source = provider,
                sourceExposure = NativeMainScreenViewExternalSyntheticLambda45(this, 1).let { shown -> { shown() as Boolean } }
            )
        } ?: visual.mergedRowAccessibility.bindGeometry(
            textGeometry = host.textGeometry,
            clickSince = NativeMainScreenViewExternalSyntheticLambda46(this, 1),
            sourceStableFor = { view -> host.sourceNode(view, 0f).present },
            present = null,
            action = NativeMainScreenViewExternalSyntheticLambda48(this, 1)
        )
    val glyphLease =
        visual.glyph.bindDescriptionAccessibility(
            host.textWindow,
            `ReverbParagraphView$$ExternalSyntheticLambda5`(this, 1),
            NativeMainScreenViewExternalSyntheticLambda4(this, 1)
        )

    // The pressable visual is hit-tested as the only child of the rounded surface.
    val hitLayout = listOf(
        host.hit(visual, listOf(click), contains = { surface.containsVisualPoint(it.x, it.y) })
    ).let { children ->
        host.hit(
            surface,
            emptyList(),
            `CaptureStatusBranch$$ExternalSyntheticLambda6`(children, 0),
            { surface.containsVisualPoint(it.x, it.y) }
        )
    }

    /**
     * The wrapper hides itself from accessibility because the inner visual's merged node
     * represents the button.
     */
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        surface.setPalette(environment.palette.surfaceContainerHigh, Color.TRANSPARENT)
        surface.content.addView(
            visual,
            ReverbGroupLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        addView(surface)
        // Bound only after the views are added, so the controller's target already sits in the
        // hierarchy.
        controller.bind(
            NativeClickBinding(
                this,
                true,
                NativeMainScreenViewExternalSyntheticLambda43(this, 1).let { click -> { click(); Unit } }
            )
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Specs pass straight through, so the wrapper always takes exactly the surface's measured
        // size.
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        surface.layout(0, 0, width, height)
    }

    /**
     * Clearing action first makes performClick and the merged accessibility click return false
     * during teardown. Leases are then released in the reverse of their acquisition order.
     */
    override fun close() {
        action = null
        click.cancel()
        controller.detached()
        glyphLease.close()
        parentLease.close()
        clipLease.close()
    }

    inner class LibraryVisual(context: Context) :
        ViewGroup(context),
        NativePointerLayerShape,
        NativeClickPhaseHost,
        NativeMergedRowAccessibilityHost {
        /**
         * The icon carries the files_tab description but is not a separate screen-reader stop; it
         * reaches accessibility through accessibilityChildren.
         */
        val glyph = OnboardingIconView(
            context,
            ReverbIcon.Library,
            environment.palette.onSurfaceVariant
        ).apply {
            contentDescription = context.getString(R.string.files_tab)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isScreenReaderFocusable = false
        }

        val accessibilityChildren: List<View> = listOf(glyph)
        /**
         * The state always reports enabled. invokeSourceClick returns true only when action is
         * non-null, because invoke() yields Unit and a null action yields null.
         */
        override val mergedRowAccessibility = ReverbMergedRowAccessibility(
            host = this,
            role = NativeMergedRowRole.BUTTON,
            sourceState = {
                NativeMergedRowAccessibilityState(true, null, null, accessibilityChildren)
            },
            invokeSourceClick = { action?.invoke() != null },
            invokeSourceLongClick = null,
        )
        override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = endpoint

        init {
            isClickable = true
            isFocusable = true
            // Blocking descendants keeps focus, and so the controller's focus state, on the visual
            // itself.
            descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            addView(glyph)
            addView(mergedRowAccessibility.roleView)
            accessibilityDelegate = mergedRowAccessibility
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val outerWidth = MeasureSpec.getSize(widthMeasureSpec)
            val outerHeight = MeasureSpec.getSize(heightMeasureSpec)
            // The icon is 25 dp clamped per axis to the offered size. At density 2 it is 50 px, so
            // a 40 by 100 px slot gives a 40 by 50 px icon. getSize ignores the mode, so an
            // unspecified spec of size 0 yields 0.
            val iconSize = (25f * environment.textDensity.density).roundToInt()
            glyph.measure(
                MeasureSpec.makeMeasureSpec(min(iconSize, outerWidth), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(min(iconSize, outerHeight), MeasureSpec.EXACTLY)
            )
            mergedRowAccessibility.roleView.measure(
                MeasureSpec.makeMeasureSpec(outerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(outerHeight, MeasureSpec.EXACTLY)
            )
            setMeasuredDimension(outerWidth, outerHeight)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            // Centers the icon: width 120 with a 50 px icon gives x = 35.
            val x = ((width - glyph.measuredWidth) * 0.5f).roundToInt()
            val y = ((height - glyph.measuredHeight) * 0.5f).roundToInt()
            glyph.layout(x, y, x + glyph.measuredWidth, y + glyph.measuredHeight)
            mergedRowAccessibility.roleView.layout(0, 0, width, height)
            this@PermissionLibraryAction.indication.onMeasured(environment.textDensity.density, width, height)
        }

        override fun performClick(): Boolean {
            // With no action, super is skipped, so no listener or click accessibility event runs.
            if (action == null) return false
            super.performClick()
            return action?.invoke() != null
        }

        override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

        override fun onHoverEvent(event: MotionEvent): Boolean {
            // super runs first so default hover handling still happens. The event counts as
            // handled if either side handles it.
            val parent = super.onHoverEvent(event)
            return controller.hover(event) || parent
        }

        /**
         * Only activation keys go to the controller; all others take the default path.
         */
        override fun dispatchKeyEvent(event: KeyEvent): Boolean = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_SPACE -> controller.key(event)
            else -> super.dispatchKeyEvent(event)
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Marks the controller attached before syncing focus, restoring the current focus
            // state after reattachment.
            controller.attached = true
            controller.focusChanged(isFocused)
        }

        override fun onDetachedFromWindow() {
            // The controller is detached before super tears the view down.
            controller.detached()
            super.onDetachedFromWindow()
        }

        override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
            controller.focusChanged(gainFocus)
        }

        override fun addChildrenForAccessibility(children: ArrayList<View>) {
            // Replaces the default child list with the merged row's list.
            mergedRowAccessibility.addChildrenForAccessibility(children)
        }

        /**
         * Pointer hit-testing uses the outer surface's rounded shape, the same test hitLayout
         * uses.
         */
        override fun containsPointerLayer(x: Float, y: Float): Boolean =
            this@PermissionLibraryAction.surface.containsVisualPoint(x, y)

        /**
         * Reports plain View as the class name; the button role comes from mergedRowAccessibility.
         */
        override fun getAccessibilityClassName(): CharSequence = View::class.java.name

        /**
         * Returns no node while the merged row is absent, which hides the button from
         * accessibility services.
         */
        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
            if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null
    }
}
