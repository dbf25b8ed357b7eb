/*
 * Groups the callbacks that a native material button needs for accessibility facts, text clipping
 * and pointer hit testing, and exposes them through thin forwarding methods. The companion's
 * classes adapt action-sheet objects to those callback shapes. ClipLambda gives the host view a
 * clip that covers its own bounds. ClipRestore undoes that clip when closed, but only while the
 * ClipLambda is still the installed extra clip.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClip

import android.view.View
import app.garravan.reverb.NativePagerTouchRoot
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.geometry.Rect
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeSourceAccessibilityNodeProvider
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

/**
 * Every constructor property is a read-only value, mostly a function, so the host keeps no mutable
 * state of its own.
 */
class NativeMaterialButtonHost(
    val environment: ReverbViewEnvironment,
    val inputRoot: NativePagerTouchRoot,
    val interestedParent: (Any) -> Any?,
    val textWindow: PlainTextAccessibilityWindowScope,
    val textGeometry: NativePlainTextViewGeometry,
    val sourceFacts: (View, Float) -> NativeSourceAccessibilityNode,
    val registerTextClip: (View) -> AutoCloseable,
    val createHit: (
        View,
        List<NativeViewPhasePointerNode>,
        () -> List<NativeViewPointerHitLayout>,
        ((Offset) -> Boolean)?,
    ) -> NativeViewPointerHitLayout,
    val admitChildren: (Any?, Any?, Any?) -> Any?,
    val sourceProvider: NativeSourceAccessibilityNodeProvider?,
) {

    /**
     * The alpha value is passed to sourceFacts unchanged.
     */
    fun sourceNode(view: View, alpha: Float): NativeSourceAccessibilityNode = sourceFacts(view, alpha)

    /**
     * With the defaults there are no child hit layouts and the owner's own bounds decide
     * containment.
     */
    fun hit(
        owner: View,
        nodes: List<NativeViewPhasePointerNode>,
        children: () -> List<NativeViewPointerHitLayout> = { emptyList() },
        contains: ((Offset) -> Boolean)? = null,
    ): NativeViewPointerHitLayout = createHit(owner, nodes, children, contains)

    /**
     * These classes turn method calls on sheet objects into function values that fit the host's
     * constructor parameters.
     */
    internal companion object {
        /** Clips the host view to its own bounds; any other view falls back to the wrapped clip. */
        internal class ClipLambda(
            val view: View,
            val function: (View) -> NativeTextSemanticsClip?,
        ) : (View) -> NativeTextSemanticsClip? {
            /**
             * The check is by identity, so a different view object, even an equal one, goes to the
             * wrapped function.
             */
            override fun invoke(owner: View): NativeTextSemanticsClip? = if (owner === view) {
                // The rectangle is in the view's local coordinates: a 120 by 48 view gives Rect(0,
                // 0, 120, 48).
                NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, owner.width.toFloat(), owner.height.toFloat()))
            } else {
                function(owner)
            }
        }

        /** Puts the previous clip back, unless another clip has replaced this one meanwhile. */
        internal class ClipRestore(private val accessibility: NativeActionSheetAccessibility, private val lambda: ClipLambda, private val function: (View) -> NativeTextSemanticsClip) : AutoCloseable {
            override fun close() {
                // A second close is harmless: once function is back in place, extraClip is no
                // longer lambda and nothing changes.
                if (accessibility.extraClip === lambda) accessibility.extraClip = function
            }
        }

        // Fits the createHit parameter shape and forwards all four arguments to context.hit
        // unchanged.
        internal class HitLambda(private val context: NativeActionSheetContentContext) : (
            View,
            List<NativeViewPhasePointerNode>,
            () -> List<NativeViewPointerHitLayout>,
            ((Offset) -> Boolean)?,
        ) -> NativeViewPointerHitLayout {
            override fun invoke(
                view: View,
                nodes: List<NativeViewPhasePointerNode>,
                children: () -> List<NativeViewPointerHitLayout>,
                contains: ((Offset) -> Boolean)?,
            ): NativeViewPointerHitLayout = context.hit(view, nodes, children, contains)
        }

        // Fits the sourceFacts parameter shape by calling receiver.sourceNode with the same view
        // and alpha.
        internal class ForSheetSourceNode(private val receiver: NativeActionSheetAccessibility) : (View, Float) -> NativeSourceAccessibilityNode {
            override fun invoke(view: View, alpha: Float): NativeSourceAccessibilityNode = receiver.sourceNode(view, alpha)
        }
    }
}
