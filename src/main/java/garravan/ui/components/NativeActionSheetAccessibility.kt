/*
 * Sets up screen-reader behaviour for an action sheet built from a root, surface, scrim, drag
 * handle and content. The constructor gives the surface and scrim ids so the scrim can be ordered
 * after the surface. It then binds the title and the optional close control, installs source-node
 * lambdas on the handle and its mark, adds a presence test on the surface, and sets delegates on
 * the root and surface. Every path goes through sourceNode, which decides whether a view is
 * present, transparent or focusable and where its bounds lie on screen. close undoes the bindings
 * collected in leases and the hooks set here.
 */
package garravan.ui.components

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.common.SlotHolder4
import app.garravan.reverb.RenameUiCallbackGate
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.floor
import garravan.ui.common.DropdownGroupLambda0
import garravan.ui.common.`SegmentedSelector$$ExternalSyntheticLambda0`
import garravan.ui.geometry.Rect
import garravan.ui.graphics.NoiseTextureFunction2
import garravan.ui.reverb.`IncidentsHeader$$ExternalSyntheticLambda1`
import garravan.ui.reverb.PlayerBoundaryLambda3
import garravan.ui.reverb.ReverbAboutContentViewKtExternalSyntheticLambda1
import garravan.ui.reverb.`ReverbAppFeedbackHostView$$ExternalSyntheticLambda3`
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.PlainTextAccessibilityGeometry
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.text.view.PlainTextAccessibilitySnapshot
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

class NativeActionSheetAccessibility(
    val root: SheetRoot,
    val surface: NativeSheetSurface,
    val scrim: SheetScrim,
    val handle: NativeSheetDragHandle,
    val app: NativeSheetContent
) : AutoCloseable {
    val cursor = PlainTextAccessibilityWindowScope(root)
    var extraClip: Function1<*, *> = NoiseTextureFunction2(21.toByte())
    val geometry = SlotHolder4(root, `ReverbAppFeedbackHostView$$ExternalSyntheticLambda3`(this, 2.toByte()))
    /**
     * Every binding made in init is added here, so close can release them in creation order.
     */
    val leases = ArrayList<AutoCloseable>()

    init {
        // Traversal ordering below refers to view ids, so both views need a real id before
        // accessibilityTraversalAfter is set; an id that already exists is kept.
        if (surface.id == View.NO_ID) {
            surface.id = View.generateViewId()
        }
        if (scrim.id == View.NO_ID) {
            scrim.id = View.generateViewId()
        }
        // The scrim is read after the surface, so a screen reader reaches the sheet content before
        // the area outside it.
        scrim.accessibilityTraversalAfter = surface.id
        app.titleView.isScreenReaderFocusable = true
        leases += app.titleView.bindPlainTextAccessibility(
            cursor,
            geometry,
            { sourceNode(app.titleView, 0f) },
            { sourceNode(app.titleView, 0f).present }
        )
        val close = app.close
        if (close != null) {
            leases += close.bindAccessibility(
                cursor,
                geometry,
                `SegmentedSelector$$ExternalSyntheticLambda0`(this, close, 16.toByte()) as (View) -> Unit
            )
        }
        // The handle's bounds are inflated to the content's minimum touch target, while its mark
        // is measured at its own size.
        handle.sourceNode = { sourceNode(handle, app.minimumTouchTargetPx) }
        handle.mark.sourceNode = { sourceNode(handle.mark, 0f) }
        // Presence of a surface child is decided three ways: merged rows answer from their own
        // accessibility state, the handle from its installed source node (treated as present when
        // none is installed), and any other view from sourceNode.
        surface.sourceChildPresent = { child ->
            when (child) {
                is NativeMergedRowAccessibilityHost -> child.mergedRowAccessibility.isNodePresent()
                handle -> (handle.sourceNode?.invoke() as NativeSourceAccessibilityNode?)?.present ?: true
                else -> sourceNode(child, 0f).present
            }
        }
        // The mark is described but is neither focusable nor clickable, while the scrim is both.
        leases += bindDescription(handle.mark, accessibilityFocusable = false, click = false)
        leases += bindDescription(scrim, accessibilityFocusable = true, click = true)
        listOf(root, surface).forEach { view ->
            view.setAccessibilityDelegate(PlayerBoundaryLambda3(this, 2.toByte()))
        }
    }

    /**
     * Installs a delegate on source that fills node info through a RenameUiCallbackGate and
     * derives clickability and focus from sourceNode on every query; the returned value is kept as
     * a lease.
     */
    fun bindDescription(
        source: View,
        accessibilityFocusable: Boolean,
        click: Boolean
    ): ReverbAboutContentViewKtExternalSyntheticLambda1 {
        val authoredDescription = `IncidentsHeader$$ExternalSyntheticLambda1`(source, 3.toByte()) as () -> PlainTextAccessibilitySnapshot
        val naturalScreenBounds = DropdownGroupLambda0(this, source, 22.toByte()) as () -> Boolean
        val gate = RenameUiCallbackGate(
            source,
            cursor,
            authoredDescription,
            naturalScreenBounds,
            true
        )
        source.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                gate.populate(info)
                val source = this@NativeActionSheetAccessibility.sourceNode(host, 0f)
                val present = source.present
                // Click and screen-reader focus are offered only while the source is present, and
                // keyboard focus is always denied; a present source that sourceNode marks hidden
                // is still not screen-reader focusable.
                info.isClickable = click && present
                info.isLongClickable = false
                info.isFocusable = false
                info.isFocused = false
                info.isScreenReaderFocusable = accessibilityFocusable && present && !source.hidden
                source.populate(info)
                // The click action is kept in line with isClickable: it is added when clickable,
                // and removed when the view allows clicks but is absent right now.
                if (info.isClickable) {
                    info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
                } else if (click) {
                    info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK)
                }
            }

            override fun performAccessibilityAction(host: View, action: Int, arguments: Bundle?): Boolean {
                // Clearing focus is forwarded even when the source is absent, so a node that
                // disappears can still drop its focus.
                if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                    return super.performAccessibilityAction(host, action, arguments)
                }
                if (!this@NativeActionSheetAccessibility.sourceNode(host, 0f).present) {
                    return false
                }
                // The gate is asked first, and any non-null answer ends handling.
                gate.performAction(action, arguments)?.let { return it }
                return when (action) {
                    AccessibilityNodeInfo.ACTION_CLICK -> {
                        if (click) {
                            // The click goes to the view's own performClick, so the same listener
                            // as a touch runs.
                            host.performClick()
                            true
                        } else {
                            false
                        }
                    }
                    AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                    AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> super.performAccessibilityAction(host, action, arguments)
                    else -> false
                }
            }
        })
        return ReverbAboutContentViewKtExternalSyntheticLambda1(source, 1.toByte())
    }

    /**
     * Absent views get an all-false node with empty bounds: detached, a disabled scrim, anything
     * not visible up the chain, outside root, or not captured. Bounds are inflated evenly to
     * minimumTouchTargetPx. For example, a 30 px wide view with a 48 px minimum gains 9 px on each
     * side; views already larger are not inflated.
     */
    fun sourceNode(source: View, minimumTouchTargetPx: Float): NativeSourceAccessibilityNode {
        if (!source.isAttachedToWindow || (source === scrim && !scrim.isEnabled)) {
            return NativeSourceAccessibilityNode(false, false, false, android.graphics.Rect())
        }
        // Walk up to the root; any non-visible view on the way makes the source absent.
        var transparent = false
        var current: View? = source
        while (current != null) {
            if (current.visibility != View.VISIBLE) {
                return NativeSourceAccessibilityNode(false, false, false, android.graphics.Rect())
            }
            // Zero alpha on any ancestor does not remove the node but marks it transparent, which
            // later turns off focusability.
            if (current.alpha == 0f) {
                transparent = true
            }
            if (current === root) break
            current = current.parent as? View
        }
        // This is reached when the parent chain ended before root, so source is not inside this
        // sheet.
        if (current !== root) return NativeSourceAccessibilityNode(false, false, false, android.graphics.Rect())
        val horizontalInflation = maxOf(0f, minimumTouchTargetPx - source.width) * 0.5f
        val verticalInflation = maxOf(0f, minimumTouchTargetPx - source.height) * 0.5f
        // The root uses sourceSemanticsHeight rather than its laid-out height for the bottom edge.
        val sourceHeight = if (source is SheetRoot) source.sourceSemanticsHeight else source.height
        val bounds = Rect(
            left = -horizontalInflation,
            top = -verticalInflation,
            right = source.width + horizontalInflation,
            bottom = sourceHeight + verticalInflation
        )
        var publication = geometry.capture(source, 0L, bounds)
            ?: return NativeSourceAccessibilityNode(false, false, false, android.graphics.Rect())
        // While the painted sheet is shown, the scrim's visible bounds are reduced to what lies
        // outside the sheet's painted area.
        if (source === scrim && surface.painted.isShown) {
            val painted = surface.painted
            val backdrop = geometry.capture(
                painted,
                0L,
                Rect(0f, 0f, painted.width.toFloat(), painted.height.toFloat())
            )?.visibleBoundsInRoot
            val raw = publication.visibleBoundsInRoot
            val left = raw.left
            val top = raw.top
            val right = raw.right
            val bottom = raw.bottom
            val visible = if (backdrop == null || backdrop.isEmpty || raw.isEmpty) {
                raw
            } else {
                // Sheet edges are widened outward with floor and ceil before intersecting.
                val intersectLeft = maxOf(left, floor(backdrop.left))
                val intersectTop = maxOf(top, floor(backdrop.top))
                val intersectRight = minOf(right, ceil(backdrop.right))
                val intersectBottom = minOf(bottom, ceil(backdrop.bottom))
                // If the two areas do not really overlap, the scrim keeps its captured bounds.
                if (intersectLeft < intersectRight && intersectTop < intersectBottom) {
                    // Keep only the parts of the scrim that lie outside the painted sheet.
                    val clearedBackdrop = run {
                        val region = Ref.ObjectRef<Rect>()
                        region.element = Rect.Zero
                        // The four strips of raw around the overlap (above, below, left, right)
                        // are offered in turn, starting from Rect.Zero. For example, with raw
                        // (0,0,1080,2000) and the sheet at (0,1200,1080,2000), only the top strip
                        // (0,0,1080,1200) has area.
                        `nativeSheetBackdropRegion$consider`(
                            region,
                            Rect(left, top, right, intersectTop)
                        )
                        `nativeSheetBackdropRegion$consider`(
                            region,
                            Rect(left, intersectBottom, right, bottom)
                        )
                        `nativeSheetBackdropRegion$consider`(
                            region,
                            Rect(left, top, intersectLeft, bottom)
                        )
                        `nativeSheetBackdropRegion$consider`(
                            region,
                            Rect(intersectRight, top, right, bottom)
                        )
                        region.element
                    }
                    clearedBackdrop
                } else raw
            }
            publication = PlainTextAccessibilityGeometry(
                publication.paragraphPositionInRoot,
                visible,
                publication.rootToScreen
            )
        }
        // A scrim wholly covered by the sheet is reported absent but hidden, unlike the all-false
        // node of the other absent cases.
        if (source === scrim && publication.visibleBoundsInRoot.isEmpty) {
            return NativeSourceAccessibilityNode(false, true, false, android.graphics.Rect())
        }
        // Empty screen bounds here mean the node counts as not present.
        val role = nativeMergedRoleBoundsInScreen(publication, source.isLaidOut)
        val visible = !role.isEmpty
        // The node is focusable only when present and no ancestor is fully transparent.
        return NativeSourceAccessibilityNode(visible, transparent, !transparent && visible, role)
    }

    /**
     * Releases every lease, then clears the hooks and delegates installed in init.
     */
    override fun close() {
        for (index in leases.indices) {
            val lease = leases[index]
            lease.close()
        }
        leases.clear()
        handle.sourceNode = null
        handle.mark.sourceNode = null
        surface.sourceChildPresent = null
        root.accessibilityDelegate = null
        surface.accessibilityDelegate = null
    }
}
