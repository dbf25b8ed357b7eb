/*
 * Builds the sheet's drag handle: a view group holding one rounded mark child. It routes touch,
 * hover and activation keys through a click controller that calls performClick, and the click
 * listener then runs action. Accessibility clients get a fixed action set: click runs action,
 * long-click shows the tooltip, and dismiss calls dismissSheet. Teardown happens in
 * onDetachedFromWindow and in close. Both detach the controller, run every step even when one
 * throws, and rethrow the first failure at the end.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction
import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint
import java.util.ArrayList
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.text.view.NativeSourceAccessibilityNode

@SuppressLint("ViewConstructor")
class NativeSheetDragHandle(
  context: Context,
  initialEnvironment: ReverbViewEnvironment,
  inputRoot: () -> View?,
  tooltips: NativeAboutWindowRuntime,
  private val action: () -> Unit,
  private val dismissSheet: () -> Unit,
) : ViewGroup(context), NativeClickPhaseHost, AutoCloseable {
  /**
   * When this returns a node whose present is false, createAccessibilityNodeInfo returns null and
   * the handle drops out of the accessibility tree. A null supplier or a null node leaves the
   * default behavior in place.
   */
  var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null
  var environment: ReverbViewEnvironment = initialEnvironment
  /**
   * The same instance is passed to every bind call, in init and on each attach.
   */
  private val identity = Any()
  val mark = HandleMark(context, environment)
  internal val indication = ReverbRowIndication.install(this, environment.palette.onSurface) {
    context.reverbAnimatorDurationScale()
  }
  private val controller = ReverbClickController(
    this,
    object : NativeClickEnvironment {
      override val nativeInputRoot: View? get() = inputRoot()
      // The minimum touch size is 48 dp scaled by density, so density 2 gives 96 px in both
      // directions.
      override val minimumTouchWidthPx: Float get() = 48f * environment.textDensity.density
      override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
      override fun admitDown(event: MotionEvent): Boolean {
        val finger = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER
        // For a finger, each side is widened by half of the shortfall against the minimum width.
        // With a 64 px width at density 2, that is (96 - 64) / 2 = 16 px per side. Height is never
        // widened, and other tool types get no outset.
        val outsetX = if (finger) (minimumTouchWidthPx - width).coerceAtLeast(0f) * .5f else 0f
        return event.x >= -outsetX &&
          event.x <= width + outsetX &&
          event.y >= 0f &&
          event.y <= height
      }
      override fun interestedParent(event: MotionEvent): Boolean = false
      override fun longPressOwnershipChanged(owned: Boolean) = Unit
    },
    ReverbRowIndicationSink(indication) { x, y, out -> out.set(x, y) },
  )
  override val nativeClickEndpoint: ReverbClickPhaseEndpoint = ReverbClickPhaseEndpoint(controller)
  /**
   * The tooltip text is the mark's content description, read once at construction.
   */
  val tooltip = NativeSheetTooltip(this, environment, tooltips, mark.contentDescription.toString())

  init {
    clipChildren = false
    clipToPadding = false
    importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    isClickable = true
    isFocusable = true
    isScreenReaderFocusable = true
    // The controller's onClick is performClick, so controller-driven clicks reach action through
    // this listener.
    setOnClickListener { action() }
    addView(mark)
    controller.bind(NativeClickBinding(identity, enabled = true, onClick = ::performClick))
  }

  override fun getAccessibilityClassName(): CharSequence = View::class.java.name

  override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
    if (sourceNode?.invoke()?.present == false) return null
    return super.createAccessibilityNodeInfo()
  }

  override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
    // The mark is listed as a child only while visible and while its own source is not marked
    // absent.
    if (mark.visibility == VISIBLE && mark.sourceNode?.invoke()?.present != false) {
      outChildren.add(mark)
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    controller.attached = true
    // The controller is flagged attached before rebinding, and the current focus state is then
    // pushed so the controller matches it.
    controller.bind(NativeClickBinding(identity, enabled = true, onClick = ::performClick))
    controller.focusChanged(isFocused)
  }

  override fun onDetachedFromWindow() {
    // Each step runs even if an earlier one throws, so super.onDetachedFromWindow always runs
    // before any failure is rethrown.
    var failure = collectFailure(null) { controller.detached() }
    failure = collectFailure(failure) { tooltip.retire() }
    failure = collectFailure(failure) { super.onDetachedFromWindow() }
    failure?.let { throw it }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val density = environment.textDensity.density
    // Width defaults to 32 dp. Height is two 22 dp wrappers plus 4 dp; at density 2 that is 64 by
    // 96 px. The mark gets the height left after the wrappers: 96 - 88 = 8 px.
    val measuredWidth = resolveSize((32f * density).roundToInt(), widthMeasureSpec)
    val markWrapperHeight = (22f * density).roundToInt()
    val measuredHeight = resolveSize(markWrapperHeight * 2 + (4f * density).roundToInt(), heightMeasureSpec)
    mark.measure(
      MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec((measuredHeight - markWrapperHeight * 2).coerceAtLeast(0), MeasureSpec.EXACTLY),
    )
    setMeasuredDimension(measuredWidth, measuredHeight)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    // The mark sits 22 dp below the top, clamped to the view height so it never starts below the
    // bottom.
    val topPadding = (22f * environment.textDensity.density).roundToInt().coerceAtMost(height)
    mark.layout(0, topPadding, width, topPadding + mark.measuredHeight)
    indication.onMeasured(environment.textDensity.density, width, height)
  }

  /**
   * All touch input goes to the controller and never to the default View handling.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean = controller.touch(event)

  override fun onHoverEvent(event: MotionEvent): Boolean {
    // Default hover handling runs first, and its result is kept and ORed with the controller's
    // result.
    val parentResult = super.onHoverEvent(event)
    if (event.actionMasked == MotionEvent.ACTION_HOVER_ENTER) tooltip.hover()
    return controller.hover(event) || parentResult
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean =
    when (event.keyCode) {
      // Only activation keys go to the controller; every other key takes the default dispatch.
      KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
      KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_SPACE -> controller.key(event)
      else -> super.dispatchKeyEvent(event)
    }

  override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean =
    when (action) {
      AccessibilityNodeInfo.ACTION_CLICK -> {
        // This calls action directly, bypassing performClick and the controller.
        this.action()
        true
      }
      AccessibilityNodeInfo.ACTION_LONG_CLICK -> {
        tooltip.showFromAccessibility()
        true
      }
      AccessibilityAction.ACTION_DISMISS.id -> {
        dismissSheet()
        true
      }
      // Focus actions use the default handling. Any other action id, including ones the base class
      // knows, returns false.
      AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS.id,
      AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS.id,
      AccessibilityAction.ACTION_FOCUS.id,
      AccessibilityAction.ACTION_CLEAR_FOCUS.id -> super.performAccessibilityAction(action, arguments)
      else -> false
  }

  override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
    super.onInitializeAccessibilityNodeInfo(info)
    info.className = View::class.java.name
    // These are cleared, so the node carries no text unless the populate call at the end adds it.
    info.text = null
    info.contentDescription = null
    info.isClickable = true
    info.isLongClickable = true
    info.isEnabled = true
    info.isFocusable = true
    info.isFocused = isFocused
    info.isScreenReaderFocusable = true
    info.isSelected = false
    info.isCheckable = false
    info.isChecked = false
    val existingActions = info.actionList
    // Walking backward keeps the remaining indices valid if the returned list shrinks as actions
    // are removed.
    for (index in existingActions.indices.reversed()) {
      info.removeAction(existingActions[index])
    }
    // Each focus action offered is the opposite of the current state, so only one of each pair is
    // present.
    info.addAction(
      if (isAccessibilityFocused) {
        AccessibilityAction.ACTION_CLEAR_ACCESSIBILITY_FOCUS
      } else {
        AccessibilityAction.ACTION_ACCESSIBILITY_FOCUS
      },
    )
    info.addAction(
      if (isFocused) AccessibilityAction.ACTION_CLEAR_FOCUS else AccessibilityAction.ACTION_FOCUS,
    )
    info.addAction(AccessibilityAction.ACTION_CLICK)
    info.addAction(
      AccessibilityNodeInfo.AccessibilityAction(
        AccessibilityNodeInfo.ACTION_LONG_CLICK,
        context.getString(R.string.tooltip_label),
      ),
    )
    info.addAction(
      AccessibilityNodeInfo.AccessibilityAction(
        AccessibilityNodeInfo.AccessibilityAction.ACTION_DISMISS.id,
        context.getString(R.string.native_sheet_dismiss_description),
      ),
    )
    // This runs last, so anything it sets replaces the values assigned above.
    sourceNode?.invoke()?.populate(info)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    controller.focusChanged(gainFocus)
    tooltip.focusChanged(gainFocus)
  }

  override fun close() {
    // Same as detach, except the tooltip is closed instead of retired and
    // super.onDetachedFromWindow is not called.
    var failure = collectFailure(null) { controller.detached() }
    failure = collectFailure(failure) { tooltip.close() }
    failure?.let { throw it }
  }

  // Runs every teardown step; the first failure wins and later ones are attached as suppressed.
  private inline fun collectFailure(failure: Throwable?, block: () -> Unit): Throwable? {
    try {
      block()
    } catch (thrown: Throwable) {
      if (failure == null) return thrown
      // The identity check is needed because addSuppressed throws if a throwable is asked to
      // suppress itself.
      if (thrown !== failure) failure.addSuppressed(thrown)
    }
    return failure
  }

  class HandleMark(
    context: Context,
    environment: ReverbViewEnvironment,
  ) : View(context) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
      // The mark is drawn in the onSurfaceVariant color at 45% alpha.
      color = reverbColorWithAlpha(.45f, environment.palette.onSurfaceVariant)
    }

    var sourceNode: (() -> NativeSourceAccessibilityNode?)? = null

    init {
      contentDescription = context.getString(R.string.native_sheet_drag_handle_description)
      importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
      // The mark carries the spoken description but is not a separate screen-reader focus stop.
      isScreenReaderFocusable = false
    }

    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? {
      if (sourceNode?.invoke()?.present == false) return null
      return super.createAccessibilityNodeInfo()
    }

    override fun onDraw(canvas: Canvas) {
      // A radius of half the shorter side gives a pill shape; the 64 by 8 px mark at density 2
      // gets radius 4.
      val radius = min(width, height) * .5f
      canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
    }
  }
}
