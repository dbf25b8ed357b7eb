/*
 * Lets a host ViewGroup present a row as one merged accessibility node carrying a button, switch,
 * tab or radio-button role. Every query rebuilds a snapshot from the sourceState lambda plus
 * whatever geometry and source callbacks are currently bound, and node info, the child list and
 * action handling all read only that snapshot. When the row has children, the role moves off the
 * host onto the hidden RoleView, which is appended after the real children. Bindings come from
 * bindGeometry or bindSourceGeometry and are released by closing the returned handle. Clicks go to
 * invokeSourceClick and are announced through sendSourceEvent.
 */
package app.garravan.reverb.nativeui

import android.graphics.Canvas
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.RadioButton
import app.garravan.reverb.R
import garravan.ui.geometry.Rect
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * sourceState is read on every snapshot, so each node build or action sees current state; a null
 * invokeSourceLongClick makes the long-click action return false.
 */
class ReverbMergedRowAccessibility(
  internal val host: ViewGroup,
  internal val role: NativeMergedRowRole,
  private val sourceState: () -> NativeMergedRowAccessibilityState,
  private val invokeSourceClick: () -> Boolean,
  private val invokeSourceLongClick: (() -> Boolean)?,
) : View.AccessibilityDelegate() {
  private var geometry: NativePlainTextViewGeometry? = null
  /**
   * Identity token of the latest binding; a close handle compares against it to tell whether it
   * still owns the fields below.
   */
  private var geometryToken: Any? = null
  private var sourceExposure: (() -> Boolean)? = null
  private var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null
  private var sourceChildPresent: ((View) -> Boolean)? = null
  /**
   * When set, this whole-map request takes precedence over sourceNode and sourceChildPresent in
   * snapshot.
   */
  private var sourceRequest: (() -> Map<View, NativeSourceAccessibilityNode>?)? = null
  /**
   * Created once per delegate and offered as a child only when the role is present and the row has
   * children.
   */
  internal val roleView = RoleView()

  /**
   * Builds a full snapshot on each read, including geometry capture.
   */
  val isNodePresent: Boolean
    get() = host.isAttachedToWindow && snapshot().present

  fun bindGeometry(
    geometry: NativePlainTextViewGeometry,
    sourceNode: (() -> NativeSourceAccessibilityNode?)? = null,
    sourceChildPresent: ((View) -> Boolean)? = null,
    sourceRequest: (() -> Map<View, NativeSourceAccessibilityNode>?)? = null,
    sourceExposure: (() -> Boolean)? = null,
  ): AutoCloseable {
    // All five fields are replaced together, and parameters left out default to null, so rebinding
    // drops callbacks from the previous binding rather than keeping them.
    val token = Any()
    geometryToken = token
    this.geometry = geometry
    this.sourceExposure = sourceExposure
    this.sourceNode = sourceNode
    this.sourceChildPresent = sourceChildPresent
    this.sourceRequest = sourceRequest
    // Closing only clears the binding if no newer binding has replaced it.
    return AutoCloseable {
      if (geometryToken === token) {
        geometryToken = null
        this@ReverbMergedRowAccessibility.geometry = null
        this@ReverbMergedRowAccessibility.sourceExposure = null
        this@ReverbMergedRowAccessibility.sourceNode = null
        this@ReverbMergedRowAccessibility.sourceChildPresent = null
        this@ReverbMergedRowAccessibility.sourceRequest = null
      }
    }
  }

  fun bindSourceGeometry(
    geometry: NativePlainTextViewGeometry,
    source: (View) -> NativeSourceAccessibilityNode?,
    sourceExposure: (() -> Boolean)? = null,
  ): AutoCloseable {
    (source as? NativeSourceAccessibilityNodeProvider)?.let { provider ->
      return bindGeometry(
        geometry = geometry,
        sourceExposure = sourceExposure,
        sourceRequest = { @Suppress("UNCHECKED_CAST") (provider.snapshotNodes() as Map<View, NativeSourceAccessibilityNode>?) },
      )
    }
    // Otherwise the per-view function is called with the host for the row node and with each child
    // to decide whether that child is listed.
    return bindGeometry(
      geometry = geometry,
      sourceExposure = sourceExposure,
      sourceNode = { source(host) },
      sourceChildPresent = { child -> source(child)?.present == true },
    )
  }

  override fun onInitializeAccessibilityNodeInfo(view: View, info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(view, info)
    val snapshot = snapshot()
    // Counts every state child, including ones later filtered out as not present, so a row whose
    // children are all hidden still counts as merging.
    val mergeDescendants = snapshot.originalChildCount > 0
    val hidden = snapshot.hidden
    val longClickable = snapshot.longClickable
    val checked = snapshot.checked
    val clickable = snapshot.clickable
    val enabled = snapshot.enabled
    val selected = snapshot.selected
    // Class name, text and role description are reset so base View defaults do not leak; the role
    // itself is applied only at the end.
    info.className = View::class.java.name
    info.text = null
    info.contentDescription = snapshot.contentDescription
    info.extras.putCharSequence("AccessibilityNodeInfo.roleDescription", null)
    // A null checked value is announced as off.
    val stateDescription =
      if (role == NativeMergedRowRole.SWITCH) {
        host.context.getString(if (checked == true) R.string.state_on else R.string.state_off)
      } else {
        null
      }
    // API 30 and later have stateDescription; older releases get the same text through the compat
    // extras key.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      info.stateDescription = stateDescription
    } else {
      @Suppress("DEPRECATION")
      info.extras.putCharSequence(
        "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
        stateDescription,
      )
    }
    info.isCheckable = role == NativeMergedRowRole.SWITCH
    info.isChecked = role == NativeMergedRowRole.SWITCH && checked == true
    info.isSelected = selected == true
    // Radio rows reuse the checkable fields for selection: checked mirrors selected and isSelected
    // is forced false, overriding the values set just above.
    if (role == NativeMergedRowRole.RADIO_BUTTON) {
      val selectedState =
        host.context.getString(
          if (selected == true) R.string.selected else R.string.not_selected,
        )
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        info.stateDescription = selectedState
      } else {
        @Suppress("DEPRECATION")
        info.extras.putCharSequence(
          "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
          selectedState,
        )
      }
      info.isCheckable = true
      info.isChecked = selected == true
      info.isSelected = false
    }
    info.isEnabled = enabled
    // A tab or radio row that is already selected is reported as not clickable, which also
    // suppresses its click action below.
    info.isClickable = clickable && !(role == NativeMergedRowRole.TAB && selected == true)
    if (role == NativeMergedRowRole.RADIO_BUTTON && selected == true) {
      info.isClickable = false
    }
    info.isLongClickable = longClickable
    // Input focus is offered only for enabled, clickable rows.
    info.isFocusable = enabled && clickable
    info.isFocused = enabled && host.isFocused
    info.isImportantForAccessibility = !hidden
    info.isVisibleToUser = snapshot.present && snapshot.visibleToUser
    // A leaf row is always reader-focusable unless hidden; a row with children is focusable only
    // if clickable. For example, a non-clickable row with two children is skipped so the reader
    // visits the children.
    info.isScreenReaderFocusable = !hidden && (clickable || !mergeDescendants)
    info.setMaxTextLength(-1)
    info.setBoundsInScreen(snapshot.parentBoundsInScreen)
    info.movementGranularities = 0
    // Every default action is stripped, walking from the end, and the list is rebuilt from the
    // snapshot.
    val actionList = info.actionList
    for (index in actionList.size - 1 downTo 0) {
      info.removeAction(actionList[index])
    }
    info.isAccessibilityFocused = host.isAccessibilityFocused
    // Exactly one of the two accessibility-focus actions is offered, chosen by current host focus.
    info.addAction(
      if (host.isAccessibilityFocused) {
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
    // Checks info.isClickable rather than snapshot.clickable so the selected tab and radio
    // exclusions apply.
    if (enabled && info.isClickable) {
      info.addAction(
        AccessibilityNodeInfo.AccessibilityAction(
          AccessibilityNodeInfo.ACTION_CLICK,
          snapshot.clickLabel,
        ),
      )
    }
    if (enabled && longClickable) {
      info.addAction(
        AccessibilityNodeInfo.AccessibilityAction(
          AccessibilityNodeInfo.ACTION_LONG_CLICK,
          snapshot.longClickLabel,
        ),
      )
    }
    // With children present, the role is carried by RoleView instead of the host.
    if (snapshot.rolePresent && !mergeDescendants) applyRole(info)
  }

  /**
   * Adds nothing while the row is absent; otherwise lists present children in state order, then
   * RoleView last.
   */
  fun addChildrenForAccessibility(children: ArrayList<View>) {
    val snapshot = snapshot()
    if (!snapshot.present) return
    snapshot.orderedChildren.forEach { children.add(it as View) }
    if (snapshot.rolePresent && snapshot.originalChildCount > 0) {
      children += roleView
    }
  }

  override fun performAccessibilityAction(
    view: View,
    action: Int,
    args: Bundle?,
  ): Boolean {
    // Clearing focus is passed straight to the base delegate before any snapshot, so it works even
    // when the row is detached or absent.
    if (
      action == AccessibilityNodeInfo.ACTION_CLEAR_FOCUS ||
      action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
    ) {
      return super.performAccessibilityAction(view, action, args)
    }
    val snapshot = snapshot()
    val enabled = snapshot.enabled
    if (!host.isAttachedToWindow || !snapshot.present) return false
    return when (action) {
      // Taking focus additionally requires the row to be enabled.
      AccessibilityNodeInfo.ACTION_FOCUS,
      AccessibilityNodeInfo.ACTION_CLEAR_FOCUS,
      -> {
        enabled && super.performAccessibilityAction(view, action, args)
      }
      // The result of invokeSourceClick is returned, but the clicked event is sent whether it
      // returned true or false.
      AccessibilityNodeInfo.ACTION_CLICK -> {
        if (enabled && snapshot.clickable) {
          invokeSourceClick().also {
            sendSourceEvent(this.host, AccessibilityEvent.TYPE_VIEW_CLICKED, 0)
          }
        } else {
          false
        }
      }
      AccessibilityNodeInfo.ACTION_LONG_CLICK -> {
        if (enabled && snapshot.longClickable) invokeSourceLongClick?.invoke() ?: false else false
      }
      AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
      AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
      -> super.performAccessibilityAction(view, action, args)
      else -> false
    }
  }

  /**
   * Button and radio roles are expressed by class name; switch and tab by a role-description
   * string in the extras.
   */
  private fun applyRole(info: AccessibilityNodeInfo) {
    when (role) {
      NativeMergedRowRole.BUTTON -> info.className = Button::class.java.name
      NativeMergedRowRole.SWITCH ->
        info.extras.putCharSequence(
          "AccessibilityNodeInfo.roleDescription",
          host.context.getString(R.string.switch_role),
        )
      NativeMergedRowRole.TAB ->
        info.extras.putCharSequence(
          "AccessibilityNodeInfo.roleDescription",
          host.context.getString(R.string.tab),
        )
      NativeMergedRowRole.RADIO_BUTTON -> info.className = RadioButton::class.java.name
    }
  }

  // Non-drawing, non-interactive child that carries the row's role when the row has children.
  internal inner class RoleView : View(host.context) {
    /**
     * Marked important so services list it, yet never focusable or clickable, so it only adds the
     * role.
     */
    init {
      setWillNotDraw(true)
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
      isFocusable = false
      isClickable = false
      isLongClickable = false
      isScreenReaderFocusable = false
    }

    /**
     * Input of every kind is declined, leaving it to views behind it.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean = false

    override fun dispatchKeyEvent(event: KeyEvent): Boolean = false

    override fun dispatchHoverEvent(event: MotionEvent): Boolean = false

    override fun draw(canvas: Canvas) {}

    /**
     * Events from this view carry no text or description, so it never speaks row content.
     */
    override fun onInitializeAccessibilityEvent(event: AccessibilityEvent) {
      super.onInitializeAccessibilityEvent(event)
      event.className = View::class.java.name
      event.isEnabled = true
      event.text.clear()
      event.contentDescription = null
    }

    /**
     * Returning null removes the view from the accessibility tree whenever the host would not need
     * it.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
      val snapshot = snapshot()
      return if (
        !isAttachedToWindow ||
        !snapshot.present ||
        !snapshot.rolePresent ||
        snapshot.originalChildCount == 0
      ) {
        null
      } else {
        super.createAccessibilityNodeInfo()
      }
    }

    /**
     * Everything the base class filled in is cleared, then only the role and visibility are set.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
      super.onInitializeAccessibilityNodeInfo(info)
      val snapshot = snapshot()
      info.className = View::class.java.name
      info.text = null
      info.contentDescription = null
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        info.stateDescription = null
      } else {
        @Suppress("DEPRECATION")
        info.extras.putCharSequence(
          "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
          null,
        )
      }
      info.extras.putCharSequence("AccessibilityNodeInfo.roleDescription", null)
      this@ReverbMergedRowAccessibility.applyRole(info)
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
      info.setMaxTextLength(-1)
      info.movementGranularities = 0
      // Parent-relative bounds are empty; position comes only from the role bounds in screen
      // space.
      info.setBoundsInParent(android.graphics.Rect())
      info.setBoundsInScreen(snapshot.fakeRoleBoundsInScreen)
      // Set to the total child count, one past the last index of zero-based child positions.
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

    /**
     * Uses the same absence checks as node creation; only accessibility focus can be moved onto
     * it.
     */
    override fun performAccessibilityAction(action: Int, args: Bundle?): Boolean {
      val snapshot = snapshot()
      if (
        !isAttachedToWindow ||
        !snapshot.present ||
        !snapshot.rolePresent ||
        snapshot.originalChildCount == 0
      ) {
        return false
      }
      return when (action) {
        AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS,
        AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS,
        -> super.performAccessibilityAction(action, args)
        else -> false
      }
    }
  }

  private fun snapshot(): NativeMergedRowAccessibilitySnapshot {
    val state = sourceState()
    // In map mode a host missing from the map yields an absent, hidden node with empty bounds
    // instead of falling back to geometry.
    val sourceNodes = sourceRequest?.invoke()
    val sourceNode =
      if (sourceNodes != null) {
        sourceNodes[host] ?: NativeSourceAccessibilityNode(
          present = false,
          hidden = true,
          visibleToUser = false,
          boundsInScreen = android.graphics.Rect(),
        )
      } else {
        this.sourceNode?.invoke()
      }
    // Without a source node, the row is exposed only if shown and no ancestor is fully transparent.
    val exposed =
      sourceNode == null &&
        sourceExposure?.invoke() == true &&
        host.isShown &&
        generateSequence<View>(host) { it.parent as? View }.none { it.alpha == 0f }
    // The clip is the host's accessibility bounds if it provides them, else its full size, e.g. a
    // 300 by 48 host clips to Rect(0, 0, 300, 48).
    val roleGeometry =
      geometry?.capture(
        host,
        clip = (host as? NativeMergedRowAccessibilityHost)?.accessibilityBoundsInView
          ?: Rect(0f, 0f, host.width.toFloat(), host.height.toFloat()),
      )
    // With no geometry bound, roleVisible is false, so without a source node the row is absent.
    val roleVisible =
      roleGeometry != null &&
      host.isAttachedToWindow &&
      !roleGeometry.visibleBoundsInRoot.isEmpty
    // An empty rect stands in when no geometry is bound.
    val roleBoundsInScreen =
      if (roleGeometry != null) {
        nativeMergedRoleBoundsInScreen(roleGeometry, host.isLaidOut)
      } else {
        android.graphics.Rect()
      }
    // Source-node fields win when present; otherwise presence and visibility fall back to geometry
    // and exposure.
    return NativeMergedRowAccessibilitySnapshot(
      present = sourceNode?.present ?: roleVisible,
      hidden = sourceNode?.hidden ?: !exposed,
      visibleToUser = sourceNode?.visibleToUser ?: (roleVisible && exposed),
      enabled = state.enabled,
      originalChildCount = state.orderedChildren.size,
      orderedChildren =
        ArrayList(state.orderedChildren.filter {
          // In map mode a child is kept only if the map has it and marks it present; in function
          // mode children are kept unless the callback says otherwise, and all are kept when no
          // callback is bound.
          if (sourceNodes != null) {
            sourceNodes[it]?.present == true
          } else {
            sourceChildPresent?.invoke(it as View) ?: true
          }
        }),
      parentBoundsInScreen =
        sourceNode?.boundsInScreen ?: roleBoundsInScreen,
      fakeRoleBoundsInScreen = roleBoundsInScreen,
      checked = state.checked,
      clickLabel = state.clickLabel,
      selected = state.selected,
      contentDescription = state.contentDescription,
      clickable = state.clickable,
      longClickable = state.longClickable,
      longClickLabel = state.longClickLabel,
      rolePresent = state.rolePresent,
    )
  }

  internal companion object {
    /**
     * Returns silently when there is no accessibility manager, it is disabled, or the source is
     * detached; a source with no parent also sends nothing.
     */
    fun sendSourceEvent(source: View, type: Int, contentChangeTypes: Int) {
      val manager =
        source.context.getSystemService(AccessibilityManager::class.java) ?: return
      if (!manager.isEnabled || !source.isAttachedToWindow) return
      val event = AccessibilityEvent.obtain(type)
      event.contentChangeTypes = contentChangeTypes
      event.isEnabled = true
      event.className = View::class.java.name
      event.packageName = source.context.packageName
      event.setSource(source)
      source.parent?.requestSendAccessibilityEvent(source, event)
    }
  }
}
