/*
 * Shows a recording's capture status as a view group that wraps one library recording row, putting
 * a loading indicator in the row's summary slot while saving and binding a close button to
 * onCancel. Its accessibility has two modes set by saving. When not saving, the whole view is one
 * merged button node that announces politely. When saving, that node is dropped, the row's text
 * leaves are exposed one by one and the indicator gets a bare focus-only node. Leases taken during
 * construction are released by close, which runs once.
 */
package garravan.ui.reverb.home

import garravan.ui.common.SlotHolder4
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import app.garravan.reverb.R

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import garravan.ui.components.NativeColorScheme
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.reverb.IncidentsLoadingView
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbSheetButtonHost
import garravan.ui.reverb.ReverbStandardIconButtonView
import garravan.ui.reverb.library.LibraryRecordingRowActions
import garravan.ui.reverb.library.ReverbLibraryRecordingRow
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole

@SuppressLint("ViewConstructor")
internal class CaptureStatusBranch(
    context: Context,
    initialEnvironment: ReverbEnvironment,
    internal val host: ReverbSheetButtonHost,
    scope: CoroutineScope,
    internal val saving: Boolean,
    private val onCancel: () -> Unit
) : ViewGroup(context), NativeMergedRowAccessibilityHost, AutoCloseable {
    internal var environment = initialEnvironment
    val row = ReverbLibraryRecordingRow(context, initialEnvironment, scope, host.inputRoot)
    /**
     * The scope's context must carry a MonotonicFrameClock. requireNotNull throws during
     * construction if it is missing, even when not saving. The indicator exists only while saving;
     * otherwise progress is null and the summary slot gets null.
     */
    val progress: IncidentsLoadingView? = requireNotNull(scope.coroutineContext[MonotonicFrameClock]).let { frameClock ->
        if (saving) {
            // The trailing lambda runs each item it is handed inside a new coroutine launched in
            // scope.
            IncidentsLoadingView(
                context = context,
                scope = scope,
                host = this,
                color = (initialEnvironment.theme.palette as NativeColorScheme).primary,
                frameClock = frameClock
            ) { scope.launch { it.run() } }.also {
                it.bindSurfacePreset((initialEnvironment.theme.palette as NativeColorScheme).surfacePreset)
            }
        } else {
            null
        }
    }
    var cancel: ReverbStandardIconButtonView? = null
    internal var cancelNode: NativeClickPhaseNode? = null
    internal var cancelLease: AutoCloseable? = null
    internal var cancelHitChildren: List<NativePhasePointerChild> = emptyList()
    private var closed = false
    internal val noActions = LibraryRecordingRowActions(null, null, null, null)
    /**
     * Each paragraph leaf gets its own text accessibility lease, taken in leaf order and closed in
     * reverse by close. Leaves are screen-reader focusable only while saving, because only then
     * does the merged node not speak for them.
     */
    private val textLeases = row.paragraphLeaves.map { leaf ->
        leaf.isScreenReaderFocusable = saving
        leaf.bindPlainTextAccessibility(
            host.textWindow,
            host.textGeometry as SlotHolder4,
            { host.sourceNode(leaf, 0f) },
            { host.sourceNode(leaf, 0f).present }
        )
    }
    /**
     * Both clip registrations are held as leases until close releases them, the surface one first.
     */
    private val clipLease = host.registerTextClip(row)
    private val surfaceClipLease = host.registerTextClip(
        row.summarySurface.pointerContent
    )
    /**
     * The state lambda is evaluated on each query, so the spoken text always follows which leaves
     * are currently not GONE. performAction returns false, so the merged node itself handles no
     * action.
     */
    override val mergedRowAccessibility = MergedRowAccessibility(
        host = this,
        role = NativeMergedRowRole.BUTTON,
        state = {
            val leaves = row.paragraphLeaves.filter { it.visibility != GONE }
            NativeMergedRowAccessibilityState(
                enabled = true,
                ownText = null,
                text = leaves,
            )
        },
        performAction = { false }
    )
    /**
     * A host with no sourceProvider gets geometry-based binding, where each leaf's visibility
     * comes from its source node being present. A host with one delegates to that provider. In
     * both cases the row counts as visible when its source node is not hidden.
     */
    private val mergedLease = host.sourceProvider.let { sourceProvider ->
        if (sourceProvider == null) {
            mergedRowAccessibility.bindGeometry(
                geometry = host.textGeometry as SlotHolder4,
                source = { host.sourceNode(this, 0f) },
                leafVisible = { host.sourceNode(it, 0f).present },
                visible = { !host.sourceNode(this, 0f).hidden }
            )
        } else {
            mergedRowAccessibility.bindSourceGeometry(
                geometry = host.textGeometry as SlotHolder4,
                sourceProvider = sourceProvider,
                visible = { !host.sourceNode(this, 0f).hidden }
            )
        }
    }

    // Hit tree: this view -> row -> summary surface, whose children are the current cancel hits.
    internal val parentHitChildren = run {
        // The surface's children are read through a lambda on each query, so the list close sets
        // takes effect without rebuilding this tree. The surface matches a point by its visual
        // bounds.
        val surfaceHits = listOf(
            host.hit(
                row.summarySurface,
                listOf(shield(this)),
                { cancelHitChildren },
                { row.summarySurface.containsVisualPoint(it.x, it.y) }
            )
        )
        // The row matches a point by a half-open check on its own size: with width 300, x = 299.5
        // hits and x = 300 misses.
        val rowHits = listOf(
            host.hit(
                row,
                emptyList(),
                { surfaceHits },
                { it.x >= 0f && it.x < row.width && it.y >= 0f && it.y < row.height }
            )
        )
        // The root entry has no predicate argument, unlike the two below it.
        listOf(host.hit(this, emptyList(), { rowHits }))
    }

    init {
        clipChildren = false
        clipToPadding = false
        // While saving, this view is hidden from accessibility and makes no live announcements,
        // leaving the leaves and indicator to be reached directly.
        importantForAccessibility = if (saving) {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        accessibilityLiveRegion = if (saving) {
            ACCESSIBILITY_LIVE_REGION_NONE
        } else {
            ACCESSIBILITY_LIVE_REGION_POLITE
        }
        if (!saving) {
            // Node info comes from the merged row. Focusability is then recomputed from whether
            // this view's source node is hidden, and polite live-region behavior is set on the
            // node as well.
            accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                    mergedRowAccessibility.onInitializeAccessibilityEvent(host, event)
                }

                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfo
                ) {
                    mergedRowAccessibility.onInitializeAccessibilityNodeInfo(host, info)
                    info.isScreenReaderFocusable = !this@CaptureStatusBranch.host.sourceNode(
                        this@CaptureStatusBranch,
                        0f
                    ).hidden
                    info.liveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
                }

                override fun performAccessibilityAction(
                    host: View,
                    action: Int,
                    arguments: Bundle?
                ): Boolean = mergedRowAccessibility.performAccessibilityAction(
                    host,
                    action,
                    arguments
                )
            }
        }
        // Strips the indicator's node to a silent, enabled, non-clickable element with no text and
        // empty parent bounds. That leaves only focus navigation, and the host's source node fills
        // in the rest last.
        progress?.setAccessibilityDelegate(object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityEvent(host: View, event: AccessibilityEvent) {
                super.onInitializeAccessibilityEvent(host, event)
                event.className = "android.view.View"
                event.text.clear()
                event.contentDescription = null
            }

            override fun onInitializeAccessibilityNodeInfo(
                host: View,
                info: AccessibilityNodeInfo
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
                // Removes every action, walking from the end so each index still refers to an
                // unremoved entry.
                for (i in actionList.indices.reversed()) {
                    info.removeAction(actionList[i])
                }
                // Exactly one focus action is offered, matching the current state: clear when
                // focused, take when not.
                info.addAction(
                    if (host.isAccessibilityFocused) {
                        AccessibilityNodeInfo.AccessibilityAction
                            .ACTION_CLEAR_ACCESSIBILITY_FOCUS
                    } else {
                        AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
                    }
                )
                this@CaptureStatusBranch.host.sourceNode(host, 0f).populate(info)
            }

            override fun performAccessibilityAction(
                host: View,
                action: Int,
                arguments: Bundle?
            ): Boolean = when (action) {
                // Only the two focus actions reach the default handling. Anything else reports
                // unhandled.
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
                AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS -> {
                    super.performAccessibilityAction(host, action, arguments)
                }
                else -> false
            }
        })
        // The indicator, or null when not saving, takes the first summary slot; the second stays
        // empty.
        row.setSummarySlots(progress, null)
        addView(row)
    }

    override val hasAccessibilitySemanticNode: Boolean
        get() = !saving

    override val mergesAccessibilityDescendants: Boolean
        get() = !saving

    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        // When merged, the merged row decides which descendants are reported, instead of the
        // normal child walk.
        if (saving) super.addChildrenForAccessibility(children) else {
            mergedRowAccessibility.addChildrenForAccessibility(children)
        }
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (saving || !mergedRowAccessibility.isNodePresent) {
            null
        } else {
            super.createAccessibilityNodeInfo()
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The row gets this view's specs unchanged, and resolveSize clamps its size to them. For
        // example, a row measuring 400 under AT_MOST 320 gives 320.
        row.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(
            resolveSize(row.measuredWidth, widthMeasureSpec),
            resolveSize(row.measuredHeight, heightMeasureSpec)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // In RTL the row is pinned to the right edge: width 320 with a 300-wide row gives x = 20.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - row.measuredWidth else 0
        row.layout(x, 0, x + row.measuredWidth, row.measuredHeight)
    }

    fun bindEnvironment(nextEnvironment: ReverbEnvironment) {
        // The palette cast runs before the identity check, so a palette that is not a
        // NativeColorScheme throws even when the environment is unchanged.
        val palette = nextEnvironment.theme.palette as NativeColorScheme
        // Rebinding happens only for a different environment instance. Passing the same object
        // again does nothing.
        if (environment !== nextEnvironment) {
            environment = nextEnvironment
            row.setEnvironment(nextEnvironment)
            progress?.bindSurfacePreset(palette.surfacePreset)
            progress?.color = palette.primary
            // Reapplies colors from the new palette to an existing cancel button.
            cancel?.let(::bindCancelButton)
        }
    }

    /**
     * Colors come from the stored environment, so this should run after environment is updated, as
     * bindEnvironment does.
     */
    fun bindCancelButton(view: ReverbStandardIconButtonView) {
        val palette = environment.theme.palette as NativeColorScheme
        view.bind(
            environment = environment,
            icon = ReverbIcon.Close,
            contentDescription = context.getString(R.string.cancel),
            iconOnly = true,
            defaultColor = palette.onSurfaceVariant,
            pressedColor = palette.onSurface,
            onClick = onCancel
        )
    }

    override fun close() {
        // A second call returns at once. The flag and cleared fields are set before any release
        // step runs, so a failing step cannot trigger a repeat.
        if (closed) return
        closed = true
        val node = cancelNode
        cancelNode = null
        cancelHitChildren = emptyList()
        val button = cancel
        cancel = null
        val lease = cancelLease
        cancelLease = null
        var error: Throwable? = null
        // Runs every release step; the first failure is rethrown with later ones suppressed.
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (t: Throwable) {
                val first = error
                if (first == null) {
                    error = t
                } else if (t !== first) {
                    first.addSuppressed(t)
                }
            }
        }
        // Releases run in reverse of setup: cancel input first, then the row and leases, then the
        // text leases in reverse order of creation.
        if (node != null) attempt(node::cancel)
        if (button != null) attempt(button::cancelInput)
        if (lease != null) attempt(lease::close)
        attempt(row::unbind)
        attempt(mergedLease::close)
        attempt(surfaceClipLease::close)
        attempt(clipLease::close)
        for (i in textLeases.indices.reversed()) {
            attempt(textLeases[i]::close)
        }
        // The first failure is thrown only after every step has run.
        error?.let { throw it }
    }
}
