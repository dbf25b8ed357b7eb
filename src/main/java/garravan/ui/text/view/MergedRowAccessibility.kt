package garravan.ui.text.view

import garravan.ui.common.SlotHolder4
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.ViewCompat

import app.garravan.reverb.R

import garravan.ui.reverb.aboutHasTransparentAncestor as hasTransparentAncestor
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * Native-view accessibility policy for merged-row hosts.
 * It owns the fake role node, child ordering, focus synthesis, semantic
 * actions, and click feedback for the host it is attached to.
 */
class MergedRowAccessibility(
    internal val host: ViewGroup,
    private val role: NativeMergedRowRole,
    internal val sourceState: () -> NativeMergedRowAccessibilityState,
    private val invokeSourceClick: () -> Boolean,
    private val invokeSourceLongClick: (() -> Boolean)?,
) : View.AccessibilityDelegate() {
    /**
     * Set by bindGeometry and cleared only by the unbind closure of the same binding; while null
     * the geometry path has no role placements, so fallbackPresent is false.
     */
    private var geometry: SlotHolder4? = null
    /**
     * Identity token of the latest binding; each unbind closure compares against it, so a stale
     * closure from an earlier binding cannot clear a newer one.
     */
    private var geometryToken: Any? = null
    /**
     * Never reset, even by the unbind closure, so after the first binding snapshot() always takes
     * the geometry path regardless of standalone exposure.
     */
    private var sourceGeometryWasBound = false
    private var sourceExposure: (() -> Boolean)? = null
    private var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null
    private var sourceChildPresent: ((View) -> Boolean)? = null
    private var sourceRequest: (() -> Map<View, NativeSourceAccessibilityNode>?)? = null
    internal var standaloneExposure: (() -> Boolean)? = null
    internal var standaloneDescription: (() -> CharSequence?)? = null
    /**
     * Null means the standalone snapshot falls back to the source state's rolePresent.
     */
    internal var standaloneRolePresent: Boolean? = null
    /**
     * Created once per delegate and appended last by addChildrenForAccessibility when the row has
     * a role and real children.
     */
    internal val roleView = RoleView(this)

    /**
     * Stores the geometry and source selectors and returns a closure that undoes the binding. The
     * undo also clears the standalone settings. For example, after binding A and then B, calling
     * A's closure does nothing, because geometryToken now holds B's token.
     */
    fun bindGeometry(
        geometry: SlotHolder4,
        sourceNode: (() -> NativeSourceAccessibilityNode?)? = null,
        sourceChildPresent: ((View) -> Boolean)? = null,
        sourceRequest: (() -> Map<View, NativeSourceAccessibilityNode>?)? = null,
        sourceExposure: (() -> Boolean)? = null,
    ): () -> Unit {
        // A fresh object gives each binding a unique identity that the returned closure can check
        // with ===.
        val token = Any()
        sourceGeometryWasBound = true
        this.geometry = geometry
        geometryToken = token
        this.sourceExposure = sourceExposure
        this.sourceNode = sourceNode
        this.sourceChildPresent = sourceChildPresent
        this.sourceRequest = sourceRequest
        return {
            if (geometryToken === token) {
                this.geometry = null
                geometryToken = null
                this.sourceExposure = null
                this.sourceNode = null
                this.sourceChildPresent = null
                this.sourceRequest = null
                standaloneExposure = null
                standaloneDescription = null
                standaloneRolePresent = null
                // Layout and invalidation make the host rebuild its accessibility output after the
                // state is cleared; any exception they throw is swallowed by runCatching.
                runCatching {
                    host.requestLayout()
                    host.invalidate()
                }
            }
        }
    }

    /**
     * Picks one of two mutually exclusive modes. If the sourceNode lambda is also a
     * NativeSourceAccessibilityNodeProvider, one snapshotNodes() map serves both the host and its
     * children. Otherwise the lambda is evaluated separately on the host and on each child.
     */
    fun bindSourceGeometry(
        value: SlotHolder4,
        sourceNode: View.() -> NativeSourceAccessibilityNode,
        sourceExposure: (() -> Boolean)? = null,
    ): () -> Unit {
        // The cast succeeds only when the passed function object also implements the provider
        // interface; in that case requestSourceNodes wraps its snapshotNodes().
        val requestSourceNodes = (sourceNode as? NativeSourceAccessibilityNodeProvider)?.run {
            { snapshotNodes() }
        }
        return bindGeometry(
            geometry = value,
            sourceNode = if (requestSourceNodes == null) {
                { sourceNode(host) }
            } else null,
            sourceChildPresent = if (requestSourceNodes == null) {
                { child -> sourceNode(child).present }
            } else null,
            sourceRequest = requestSourceNodes,
            sourceExposure = sourceExposure,
        )
    }

    /**
     * Exposes the host as a standalone node: [exposure] decides whether it is
     * shown, [description] supplies its content description and [rolePresent],
     * when set, overrides the source role.
     */
    fun setStandaloneMergeExposure(
        exposure: () -> Boolean,
        description: () -> CharSequence?,
        rolePresent: Boolean? = null,
    ) {
        standaloneExposure = exposure
        standaloneDescription = description
        standaloneRolePresent = rolePresent
    }

    /**
     * Requires window attachment as well as a present snapshot, so a detached host is never
     * reported even if the source says it is present.
     */
    fun isNodePresent(): Boolean = host.isAttachedToWindow && snapshot().present

    /**
     * Adds the children that survive the snapshot filter, then the role view last. For example,
     * with three original children, one of them absent, and rolePresent true, the list gets [c1,
     * c3, roleView]. With no original children nothing is appended, because the host then carries
     * the role itself.
     */
    fun addChildrenForAccessibility(children: ArrayList<View>) {
        val snapshot = snapshot()
        if (snapshot.present) {
            children.addAll(snapshot.orderedChildren)
            if (snapshot.rolePresent && snapshot.originalChildCount > 0) {
                children.add(roleView)
            }
        }
    }

    /**
     * BUTTON and RADIO_BUTTON are expressed through the platform widget class name; TAB and SWITCH
     * keep a generic class and get a localized role description instead.
     */
    fun applyRole(info: AccessibilityNodeInfo) {
        when (role) {
            NativeMergedRowRole.BUTTON -> info.className = android.widget.Button::class.java.name
            NativeMergedRowRole.TAB -> info.setRoleDescriptionCompat(host.context.getString(R.string.tab))
            NativeMergedRowRole.SWITCH -> info.setRoleDescriptionCompat(host.context.getString(R.string.switch_role))
            NativeMergedRowRole.RADIO_BUTTON -> info.className = android.widget.RadioButton::class.java.name
        }
    }

    /**
     * Rebuilds the host node from scratch on every call, overwriting text, state, bounds and
     * actions from a fresh snapshot rather than trusting what super filled in.
     */
    override fun onInitializeAccessibilityNodeInfo(
        host: View,
        info: AccessibilityNodeInfo,
    ) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        val snapshot = snapshot()
        val hasOriginalChildren = snapshot.originalChildCount > 0
        // The role goes onto the host node only when the row has no original children; otherwise
        // RoleView carries it, so the role is never announced twice.
        val fakeRoleOwnsSemantics = snapshot.rolePresent && !hasOriginalChildren
        val switchState = snapshot.checked == true
        val radioSelected = snapshot.selected == true
        // The container contributes traversal identity and child ordering, but
        // not text. It becomes a replacement actionable node only when no child
        // exists to receive role/state/activation.
        info.className = View::class.java.name
        info.text = null
        info.contentDescription = snapshot.contentDescription
        info.setRoleDescriptionCompat(null)
        // SWITCH always gets an on/off string derived from checked; other roles pass through the
        // source's own state description, which may be null.
        info.setStateDescriptionCompat(
            when (role) {
                NativeMergedRowRole.SWITCH -> this.host.context.getString(
                    if (switchState) R.string.state_on else R.string.state_off,
                )
                else -> snapshot.stateDescription
            },
        )
        info.isCheckable = role == NativeMergedRowRole.SWITCH
        info.isChecked = role == NativeMergedRowRole.SWITCH && switchState
        info.isSelected = snapshot.selected == true
        // Radio rows report selection as checked rather than selected, and replace the state text
        // with selected/not selected wording.
        if (role == NativeMergedRowRole.RADIO_BUTTON) {
            info.setStateDescriptionCompat(
                this.host.context.getString(
                    if (radioSelected) R.string.selected else R.string.not_selected,
                ),
            )
            info.isCheckable = true
            info.isChecked = radioSelected
            info.isSelected = false
        }
        info.isEnabled = snapshot.enabled
        // A selected tab and a selected radio button lose clickability, so no click action is
        // offered for a choice that is already active.
        info.isClickable = snapshot.clickable && !(role == NativeMergedRowRole.TAB && snapshot.selected == true)
        if (role == NativeMergedRowRole.RADIO_BUTTON && radioSelected) {
            info.isClickable = false
        }
        info.isLongClickable = snapshot.longClickable
        info.isFocusable = snapshot.enabled && snapshot.clickable
        info.isFocused = snapshot.enabled && this.host.isFocused
        info.isImportantForAccessibility = !snapshot.hidden
        info.isVisibleToUser = snapshot.present && snapshot.visibleToUser
        // A row without its own click can still take screen reader focus when it has no real
        // children to focus or the source marks it read-only focusable; hidden rows never can.
        info.isScreenReaderFocusable =
            !snapshot.hidden &&
                (
                    snapshot.clickable ||
                        !hasOriginalChildren ||
                        snapshot.readOnlyScreenReaderFocusable
                    )
        // No text length limit and no movement granularities, since the container exposes no text
        // of its own.
        info.maxTextLength = -1
        info.setBoundsInScreen(snapshot.parentBoundsInScreen)
        info.movementGranularities = 0
        // Walking from the end keeps earlier indices valid while removing, leaving the node with
        // only the actions added below.
        val actionList = info.actionList
        for (index in actionList.size - 1 downTo 0) {
            info.removeAction(actionList[index])
        }
        info.isAccessibilityFocused = this.host.isAccessibilityFocused
        info.addAction(
            if (this.host.isAccessibilityFocused) {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            } else {
                AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
            },
        )
        if (info.isFocusable) {
            info.addAction(
                if (info.isFocused) {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_FOCUS
                } else {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_FOCUS
                },
            )
        }
        // The click action carries the source's clickLabel, so services can announce a custom
        // verb; it is added only when the row is enabled and still clickable after the tab and
        // radio rules.
        if (snapshot.enabled && info.isClickable) {
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_CLICK,
                    snapshot.clickLabel,
                ),
            )
        }
        if (snapshot.enabled && snapshot.longClickable) {
            info.addAction(
                AccessibilityNodeInfo.AccessibilityAction(
                    AccessibilityNodeInfo.ACTION_LONG_CLICK,
                    snapshot.longClickLabel,
                ),
            )
        }
        if (fakeRoleOwnsSemantics) applyRole(info)
    }

    override fun performAccessibilityAction(
        host: View,
        action: Int,
        args: Bundle?,
    ): Boolean {
        // Clearing focus is always delegated before the presence check, so focus can still be
        // released from a row that has just disappeared.
        if (
            action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS ||
            action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
        ) {
            return super.performAccessibilityAction(host, action, args)
        }
        val snapshot = snapshot()
        val enabled = snapshot.enabled
        // All other actions fail on a detached or absent row, even when the node was previously
        // reported.
        if (!this.host.isAttachedToWindow || !snapshot.present) return false
        return when (action) {
            AccessibilityNodeInfo.ACTION_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_FOCUS,
                -> enabled && super.performAccessibilityAction(host, action, args)
            AccessibilityNodeInfo.ACTION_LONG_CLICK ->
                enabled &&
                    snapshot.longClickable &&
                    invokeSourceLongClick?.invoke() == true
            // The source click runs first and its return value becomes the action result; the
            // click event is then sent whether or not the source reported handling it.
            AccessibilityNodeInfo.ACTION_CLICK -> {
                if (!enabled || !snapshot.clickable) return false
                val retained = invokeSourceClick()
                // Report the click to accessibility services from the host.
                val manager = this.host.context.getSystemService(AccessibilityManager::class.java)
                if (manager != null && manager.isEnabled && this.host.isAttachedToWindow) {
                    // The event is routed through the parent's requestSendAccessibilityEvent with
                    // the host as source; if the host has no parent, nothing is sent.
                    val event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED)
                    event.contentChangeTypes = 0
                    event.isEnabled = true
                    event.className = View::class.java.name
                    event.packageName = this.host.context.packageName
                    event.setSource(this.host)
                    this.host.parent?.requestSendAccessibilityEvent(this.host, event)
                }
                retained
            }
            AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
            AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
                -> super.performAccessibilityAction(host, action, args)
            else -> false
        }
    }

    /**
     * Two paths. The geometry path is taken once any geometry was bound or when no standalone
     * exposure exists, and it combines source nodes with geometry fallbacks. The standalone path
     * derives presence purely from the host's own visibility and global visible rect.
     */
    private fun snapshot(): NativeMergedRowAccessibilitySnapshot {
        val source = sourceState()
        val visibilityExposure = standaloneExposure
        if (sourceGeometryWasBound || visibilityExposure == null) {
            val captured = geometry
            val liveExposure = sourceExposure
            val selector = sourceNode
            val childSelector = sourceChildPresent
            val requestSourceNodes = sourceRequest
            // Hosts implementing NativeMergedRowAccessibilityHost supply their own accessibility
            // bounds; any other host uses its full rect, for example (0, 0, 200, 48) for a 200×48
            // view.
            val geometryHost = host as? NativeMergedRowAccessibilityHost
            val geometryBounds = geometryHost?.accessibilityBoundsInView
                ?: garravan.ui.geometry.Rect(0f, 0f, host.width.toFloat(), host.height.toFloat())
            val rolePlacements = captured?.capture(
                host,
                0L,
                geometryBounds,
            )
            // When a source map is in use, a host missing from it is treated as an explicitly
            // absent, non-hidden node with empty bounds, rather than falling back to the per-view
            // selector.
            val sourceNodes = requestSourceNodes?.invoke()
            val root = sourceNodes?.let {
                it[host] ?: NativeSourceAccessibilityNode(
                    present = false,
                    hidden = false,
                    visibleToUser = false,
                    boundsInScreen = Rect(),
                )
            } ?: selector?.invoke()
            // Without a source root node, the row counts as hidden unless live exposure returns
            // true, the host is shown and no ancestor is transparent; a null sourceExposure
            // therefore means hidden.
            val explicitlyHidden = root?.hidden ?: !(
                liveExposure?.invoke() == true &&
                    host.isShown &&
                    !hasTransparentAncestor(host)
            )
            val parentAttached = host.isAttachedToWindow
            // Geometry fallback presence needs placements, attachment and a non-empty visible
            // rect; an empty rect, for example a row scrolled fully out of view, makes it absent.
            val fallbackPresent = rolePlacements != null && parentAttached && !rolePlacements.visibleBoundsInRoot.isEmpty
            val fallbackParentBounds = rolePlacements?.nativeMergedRoleBoundsInScreen(host.isLaidOut) ?: Rect()
            // Drop children whose source node is absent; without a source map
            // or child selector every child is kept.
            val requestedNodes = sourceNodes
            // Filtering uses the source map when there is one, otherwise the per-child selector;
            // originalChildCount below still counts the unfiltered list, so role decisions do not
            // change when children drop out.
            val presentChildren = source.orderedChildren
                .filter { child ->
                    when {
                        requestedNodes != null -> requestedNodes[child]?.present == true
                        childSelector != null -> childSelector(child)
                        else -> true
                    }
                }
            // Root node values win over geometry fallbacks; the role view's bounds come from the
            // root node when available, while the host's own bounds always come from the geometry
            // placements.
            return NativeMergedRowAccessibilitySnapshot(
                present = root?.present ?: fallbackPresent,
                hidden = root?.hidden ?: explicitlyHidden,
                visibleToUser = root?.visibleToUser ?: (
                    fallbackPresent && !explicitlyHidden
                ),
                enabled = source.enabled,
                checked = source.checked,
                clickLabel = source.clickLabel,
                orderedChildren = presentChildren,
                originalChildCount = source.orderedChildren.size,
                fakeRoleBoundsInScreen = root?.boundsInScreen ?: fallbackParentBounds,
                parentBoundsInScreen = fallbackParentBounds,
                selected = source.selected,
                contentDescription = source.contentDescription,
                clickable = source.clickable,
                longClickable = source.longClickable,
                longClickLabel = source.longClickLabel,
                rolePresent = source.rolePresent,
                stateDescription = source.stateDescription,
                readOnlyScreenReaderFocusable = source.readOnlyScreenReaderFocusable,
            )
        }

        // Standalone path: parentBounds is filled only when every visibility check passes, and it
        // stays empty otherwise.
        val parentBounds = Rect()
        val visible = if (
            visibilityExposure() &&
            host.isAttachedToWindow &&
            host.isShown &&
            host.windowVisibility == View.VISIBLE &&
            !hasTransparentAncestor(host) &&
            host.getGlobalVisibleRect(parentBounds)
        ) {
            // Global visible bounds are relative to the root view; move them to screen coordinates.
            val rootLocation = IntArray(2)
            // Example: with the root view at screen (0, 75), a global rect (10, 20, 110, 60)
            // becomes (10, 95, 110, 135).
            host.rootView.getLocationOnScreen(rootLocation)
            parentBounds.offset(rootLocation[0], rootLocation[1])
            true
        } else {
            false
        }
        // The view's own state description is borrowed only for BUTTON rows, and only when the
        // source supplies none.
        val stateDescription = source.stateDescription
            ?: ViewCompat.getStateDescription(host)?.takeIf { role == NativeMergedRowRole.BUTTON }
        val description = standaloneDescription?.invoke()
        val flattenedRole = standaloneRolePresent ?: source.rolePresent
        // The child count is reported as zero, so in standalone mode RoleView is never added and
        // any role is applied to the host node itself.
        return NativeMergedRowAccessibilitySnapshot(
            present = visible,
            hidden = !visible,
            visibleToUser = visible,
            enabled = source.enabled,
            checked = source.checked,
            clickLabel = source.clickLabel,
            orderedChildren = source.standaloneChildren,
            originalChildCount = 0,
            fakeRoleBoundsInScreen = parentBounds,
            parentBoundsInScreen = parentBounds,
            selected = source.selected,
            contentDescription = description,
            clickable = source.clickable,
            longClickable = source.longClickable,
            longClickLabel = source.longClickLabel,
            rolePresent = flattenedRole,
            stateDescription = stateDescription,
            readOnlyScreenReaderFocusable = source.readOnlyScreenReaderFocusable,
        )
    }

    /**
     * Invisible sibling node that lets a screen reader announce the row's role after its real
     * children, without drawing or taking input.
     */
    internal class RoleView(
        private val owner: MergedRowAccessibility,
    ) : View(owner.host.context) {
        init {
            // Invisible, non-interactive node that only carries the row's role.
            setWillNotDraw(true)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
            isFocusable = false
            isClickable = false
            isLongClickable = false
            isScreenReaderFocusable = false
        }

        /**
         * Draws nothing, in addition to the setWillNotDraw flag set in init.
         */
        override fun draw(canvas: Canvas) = Unit

        /**
         * Events from this view carry no text or description, only a generic class name.
         */
        override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
            super.onInitializeAccessibilityEvent(event)
            event.className = View::class.java.name
            event.isEnabled = true
            event.text.clear()
            event.contentDescription = null
        }

        /**
         * Touch, hover and key input are all refused, so the view cannot take focus or clicks from
         * input.
         */
        override fun dispatchTouchEvent(event: MotionEvent): Boolean = false

        override fun dispatchHoverEvent(event: MotionEvent): Boolean = false

        override fun dispatchKeyEvent(event: KeyEvent): Boolean = false

        /**
         * Returns no node under the same conditions that keep addChildrenForAccessibility from
         * adding this view, plus detachment, so a stale reference yields nothing.
         */
        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
            val snapshot = owner.snapshot()
            if (
                !isAttachedToWindow ||
                !snapshot.present ||
                !snapshot.rolePresent ||
                snapshot.originalChildCount <= 0
            ) {
                return null
            }
            return super.createAccessibilityNodeInfo()
        }

        /**
         * Strips everything except the role and accessibility focus; its visibility and importance
         * follow the owner's snapshot.
         */
        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            val snapshot = owner.snapshot()
            info.className = View::class.java.name
            info.text = null
            info.contentDescription = null
            info.setStateDescriptionCompat(null)
            info.setRoleDescriptionCompat(null)
            owner.applyRole(info)
            info.isEnabled = true
            info.isCheckable = false
            info.isChecked = false
            info.isSelected = false
            info.isClickable = false
            info.isLongClickable = false
            info.isFocusable = false
            info.isFocused = false
            info.isScreenReaderFocusable = false
            info.isImportantForAccessibility = !snapshot.hidden
            info.isVisibleToUser = snapshot.present && snapshot.visibleToUser
            info.maxTextLength = -1
            info.movementGranularities = 0
            // Bounds in parent are left empty; only the screen bounds from the snapshot locate the
            // node.
            info.setBoundsInParent(Rect())
            info.setBoundsInScreen(snapshot.fakeRoleBoundsInScreen)
            // Drawing order equals the original child count, for example 3 in a three-child row.
            info.drawingOrder = snapshot.originalChildCount
            val actionList = info.actionList
            for (index in actionList.size - 1 downTo 0) {
                info.removeAction(actionList[index])
            }
            info.isAccessibilityFocused = isAccessibilityFocused
            info.addAction(
                if (isAccessibilityFocused) {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                } else {
                    AccessibilityNodeInfo.AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
                },
            )
        }

        override fun performAccessibilityAction(
            action: Int,
            args: Bundle?,
        ): Boolean {
            // Clearing accessibility focus always goes through, even after the row has gone away.
            if (action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                return super.performAccessibilityAction(action, args)
            }
            val snapshot = owner.snapshot()
            if (
                !isAttachedToWindow ||
                !snapshot.present ||
                !snapshot.rolePresent ||
                snapshot.originalChildCount == 0
            ) {
                return false
            }
            // Accessibility focus is the only action accepted; the role node never clicks.
            return when (action) {
                AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ->
                    super.performAccessibilityAction(action, args)
                else -> false
            }
        }
    }
}

/**
 * Role description is stored in the node's extras under the string key used here, on every API
 * level.
 */
private fun AccessibilityNodeInfo.setRoleDescriptionCompat(roleDescription: CharSequence?) {
    extras.putCharSequence("AccessibilityNodeInfo.roleDescription", roleDescription)
}

/**
 * API 30 and above have a native stateDescription property; older versions store it in extras
 * under the key that AccessibilityNodeInfoCompat uses.
 */
private fun AccessibilityNodeInfo.setStateDescriptionCompat(stateDescription: CharSequence?) {
    if (Build.VERSION.SDK_INT >= 30) {
        this.stateDescription = stateDescription
    } else {
        extras.putCharSequence(
            "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
            stateDescription,
        )
    }
}
