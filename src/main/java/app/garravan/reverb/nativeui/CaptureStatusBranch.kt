/*
 * Builds the status view for a capture: a recording row that shows a progress indicator in its
 * summary slot only while saving, with accessibility and pointer hit-testing routed through the
 * shared host. As the fields initialize in order, they register text, clip and merged-row leases
 * with the host. The init block then sets up accessibility and adds the row. While saving, the
 * branch stays out of accessibility and exposes its children; otherwise it is one merged button
 * node in a polite live region. bindEnvironment re-themes the row, progress and cancel button, and
 * close releases everything exactly once.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import kotlinx.coroutines.CoroutineScope
import garravan.ui.MotionDurationScale
import garravan.ui.runtime.MonotonicFrameClock

class CaptureStatusBranch(
    context: Context,
    environment: ReverbViewEnvironment,
    val host: NativeMaterialButtonHost,
    scope: CoroutineScope,
    val saving: Boolean,
    val onCancel: () -> Unit,
) : ViewGroup(context), NativeMergedRowAccessibilityHost, AutoCloseable {
    var environment = environment
    var closed = false
    val row =
        ReverbLibraryRecordingRow(context, environment, scope, host.inputRoot)
    /**
     * The scope's context must carry a frame clock, or checkNotNull throws during construction.
     * The progress view exists only while saving, and its motion scale falls back to 1 when the
     * context has none.
     */
    val progress = checkNotNull(scope.coroutineContext[MonotonicFrameClock]).let { clock ->
        if (saving) object : ReverbIncidentLoadingView(
            context,
            environment.palette.primary,
            clock,
            scope,
            { scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f },
            2.5f,
        ) {
            // The loading view reports an accessibility node only while the host's source node for
            // it is present; otherwise it returns null.
            override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
                host.sourceNode(this, 0f).present.takeIf { it }?.let { super.createAccessibilityNodeInfo() }
        } else {
            null
        }
    }
    /**
     * The cancel button state starts empty. close clears it before the button's node, input and
     * lease are released.
     */
    var cancel: ReverbStandardIconButtonView? = null
    var cancelNode: NativeClickPhaseNode? = null
    var cancelHitChildren: List<NativeViewPointerHitLayout> = emptyList()
    var cancelLease: AutoCloseable? = null
    val noActions = LibraryRecordingRowActions(null, null, null)
    /**
     * Paragraph leaves are screen-reader focusable only while saving, when the branch exposes them
     * one by one. close releases these leases in reverse order of creation.
     */
    val textLeases = row.paragraphLeaves.map { text ->
        text.isScreenReaderFocusable = saving
        text.bindPlainTextAccessibility(host.textWindow, host.textGeometry, { host.sourceNode(text, 0f) }, { host.sourceNode(text, 0f).present })
    }
    val clipLease = host.registerTextClip(row)
    val surfaceClipLease = host.registerTextClip(row.summarySurface.pointerContent)
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        {
            // The merged state collects only the paragraph leaves that are not GONE, so text
            // hidden that way is left out of the merged node.
            NativeMergedRowAccessibilityState(
                true,
                null,
                null,
                row.paragraphLeaves.filter { it.visibility != View.GONE },
                null,
            )
        },
        { false },
        null,
    )
    /**
     * When the host has a source provider, geometry is bound through it; otherwise it is bound
     * through the host's per-view source nodes. In both cases it depends on this branch's source
     * node not being hidden.
     */
    val mergedLease = host.sourceProvider.let { sourceProvider ->
        if (sourceProvider != null) {
            mergedRowAccessibility.bindSourceGeometry(
                host.textGeometry,
                sourceProvider as (View) -> garravan.ui.text.view.NativeSourceAccessibilityNode?,
                { !host.sourceNode(this, 0f).hidden },
            )
        } else {
            mergedRowAccessibility.bindGeometry(
                host.textGeometry,
                { host.sourceNode(this, 0f) },
                { host.sourceNode(it, 0f).present },
                null,
                { !host.sourceNode(this, 0f).hidden },
            )
        }
    }

    /**
     * Hit regions nest as branch, row and summary surface. The surface reads its children from
     * cancelHitChildren on every query, so a later cancel registration takes effect without
     * rebuilding, and close empties it.
     */
    val parentHitChildren = run {
        // Claims pointer input on the summary surface without acting on it.
        val surfaceShield = object : NativeViewPhasePointerNode {
            override val view: View
                get() = row.summarySurface

            override fun dispatch(
                event: NativeDragPointerEvent,
                pass: NativePointerPass,
            ) {
            }

            override fun cancel() {}
        }
        val surfaceHits = listOf(
            host.hit(
                owner = row.summarySurface,
                nodes = listOf(surfaceShield),
                children = { cancelHitChildren },
                contains = { point ->
                    point.x in 0f..row.summarySurface.width.toFloat() &&
                        point.y in 0f..row.summarySurface.height.toFloat()
                },
            ),
        )
        val rowHits = listOf(
            host.hit(
                owner = row,
                nodes = emptyList(),
                children = { surfaceHits },
                contains = { point ->
                    point.x >= 0f && point.x < row.width &&
                        point.y >= 0f && point.y < row.height
                },
            ),
        )
        listOf(
            host.hit(
                owner = this,
                nodes = emptyList(),
                children = { rowHits },
            ),
        )
    }

    init {
        clipChildren = false
        clipToPadding = false
        // While saving, the branch is left out of accessibility so its children are reported
        // individually. Otherwise it is one merged node.
        importantForAccessibility = if (saving) {
            View.IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        accessibilityLiveRegion =
            if (saving) View.ACCESSIBILITY_LIVE_REGION_NONE else View.ACCESSIBILITY_LIVE_REGION_POLITE
        if (!saving) {
            accessibilityDelegate = object : AccessibilityDelegate() {
                override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                    mergedRowAccessibility.onInitializeAccessibilityEvent(host, event)
                }

                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfo,
                ) {
                    mergedRowAccessibility.onInitializeAccessibilityNodeInfo(host, info)
                    // Focusability is recomputed from the host's hidden flag each time the node
                    // info is built.
                    info.isScreenReaderFocusable =
                        !this@CaptureStatusBranch.host.sourceNode(this@CaptureStatusBranch, 0f).hidden
                    info.liveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    arguments: Bundle?,
                ): Boolean = mergedRowAccessibility.performAccessibilityAction(host, action, arguments)
            }
        }
        // The progress node is stripped of text, description, bounds and actions, keeping only
        // accessibility focus toggling. The host's source node then fills in the rest.
        progress?.accessibilityDelegate = object : AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
                event.className = "android.view.View"
                event.text.clear()
                event.contentDescription = null
            }

            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo,
            ) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                info.isEnabled = true
                info.isFocusable = false
                info.isFocused = false
                info.isClickable = false
                info.isLongClickable = false
                info.isScreenReaderFocusable = true
                info.text = null
                info.contentDescription = null
                info.setBoundsInParent(Rect())
                val actionList = info.actionList
                // Iterating from the end keeps the remaining indices valid if the list shrinks as
                // actions are removed.
                for (i in actionList.indices.reversed()) info.removeAction(actionList[i])
                info.addAction(
                    if (host.isAccessibilityFocused) {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                    } else {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
                    },
                )
                this@CaptureStatusBranch.host.sourceNode(host, 0f).populate(info)
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                arguments: Bundle?,
            ): Boolean = when (action) {
                // Only the two focus actions reach the default handling; every other action
                // reports false.
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                -> super.performAccessibilityAction(host, action, arguments)
                else -> false
            }
        }
        // When not saving, progress is null, so the summary slot is filled with null.
        row.setSummarySlots(progress, null)
        addView(row)
    }

    override val hasAccessibilitySemanticNode: Boolean
        get() = !saving

    override val mergesAccessibilityDescendants: Boolean
        get() = !saving

    /**
     * No node is created while saving, or while the merged row reports no node present.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (saving || !mergedRowAccessibility.isNodePresent) null else super.createAccessibilityNodeInfo()

    override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
        if (saving) super.addChildrenForAccessibility(outChildren)
        else mergedRowAccessibility.addChildrenForAccessibility(outChildren)
    }

    fun bindEnvironment(environment: ReverbViewEnvironment) {
        // The identity check skips rebinding only for the same object; an equal but distinct
        // environment still rebinds.
        if (this.environment === environment) return
        this.environment = environment
        row.environment = environment
        progress?.setColor(environment.palette.primary)
        cancel?.let(::bindCancelButton)
    }

    fun bindCancelButton(button: ReverbStandardIconButtonView) {
        button.bind(
            environment = environment,
            icon = ReverbIcon.Close,
            description = context.getString(R.string.cancel),
            enabled = true,
            iconColor = environment.palette.onSurfaceVariant,
            indicationColor = environment.palette.onSurface,
            onClick = onCancel,
        )
    }

    override fun close() {
        // The closed flag makes repeat calls return at once. Each field is read and then nulled
        // before release, so nothing is released twice.
        if (closed) return
        closed = true
        val node = cancelNode
        cancelNode = null
        cancelHitChildren = emptyList()
        val button = cancel
        cancel = null
        val lease = cancelLease
        cancelLease = null
        // Release order: cancel node, button input, cancel lease, row unbind, merged lease, the
        // two clips (surface first), then text leases in reverse order of creation.
        captureReleaseAll(
            listOf<() -> Unit>(
                { node?.cancel() },
                { button?.cancelInput() },
                { lease?.close() },
                row::unbind,
                mergedLease::close,
                surfaceClipLease::close,
                clipLease::close,
            ) +
                textLeases.asReversed().map { textLease ->
                    { textLease.close() }
                },
        )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        row.measure(widthMeasureSpec, heightMeasureSpec)
        // resolveSize keeps the row's size within the parent's spec, for example clamping 500 to
        // an AT_MOST limit of 400.
        setMeasuredDimension(resolveSize(row.measuredWidth, widthMeasureSpec), resolveSize(row.measuredHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // In right-to-left layout the row sits against the right edge: a width of 400 and a row of
        // 300 give x = 100.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - row.measuredWidth else 0
        row.layout(x, 0, x + row.measuredWidth, row.measuredHeight)
    }

}
