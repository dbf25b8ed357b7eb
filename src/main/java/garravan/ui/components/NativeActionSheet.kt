/*
 * Shows a modal sheet in its own dialog window and ties it to an anchor view, whose lifecycle,
 * view-tree owners, layout direction and secure flag it inherits. The constructor wires a sheet
 * state, drag channel, pointer hit layouts, scrim and accessibility helpers together. State
 * changes flow into stateChanged and applyMotion, which rescale the surface layers from the state
 * offset and the predictive value. Closing has two steps: requestAnimatedDismiss animates the
 * state to hidden, then deliverOwner calls the owner's callback if the dismissalAllowed gate still
 * admits it. dismiss() is the single teardown and runs only once, releasing every resource even
 * when a step throws.
 */
package garravan.ui.components

import android.graphics.Color
import android.os.Build
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.garravan.reverb.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.common.NativeModalDragNode
import garravan.ui.geometry.Offset
import garravan.ui.graphics.luminance
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.scroll.NativeVerticalScrollAccessibilityBinding
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport

/** Picks the light sheet window theme only when the anchor's theme is clearly light. */
private fun View.sheetThemeFor(): Int {
  // The theme's type and data are read from this TypedValue. Any attribute that is missing or has
  // an unexpected type falls back to the dark sheet theme.
  val value = TypedValue()
  // From API 29 the platform isLightTheme boolean decides. It must resolve, be a boolean and be
  // nonzero for the light theme to be chosen.
  if (Build.VERSION.SDK_INT >= 29) {
    return if (!context.theme.resolveAttribute(android.R.attr.isLightTheme, value, true) ||
      value.type != TypedValue.TYPE_INT_BOOLEAN ||
      value.data == 0
    ) R.style.NativeSheetWindowTheme else R.style.NativeSheetLightWindowTheme
  }
  // Below API 29 the theme is judged from the window background colour instead.
  if (!context.theme.resolveAttribute(android.R.attr.colorBackground, value, true)) {
    return R.style.NativeSheetWindowTheme
  }
  val type = value.type
  // Light only for an opaque colour int whose luminance is above 0.5. A half-transparent white, or
  // a luminance of exactly 0.5, still picks the dark theme.
  return if (type !in TypedValue.TYPE_FIRST_COLOR_INT..TypedValue.TYPE_LAST_COLOR_INT ||
    Color.alpha(value.data) != 255 ||
    !(garravan.ui.graphics.Color(value.data).luminance() > 0.5f)
  ) R.style.NativeSheetWindowTheme else R.style.NativeSheetLightWindowTheme
}

class NativeActionSheet(
  val anchor: View,
  var style: NativeActionSheetStyle,
  initialTitle: String,
  nativeOwnerRequestDismiss: (() -> Unit)?,
  statusBarProtection: NativeStatusBarProtection?,
) : ComponentDialog(ContextThemeWrapper(anchor.context, anchor.sheetThemeFor())) {
  /**
   * Replaced by bind. requestAnimatedDismiss and settleToDismiss copy it when they start, so a
   * later bind does not redirect a dismissal that is already running.
   */
  var onOwnerDismiss = nativeOwnerRequestDismiss
  val runtime = NativeModalWindowRuntime(requireNotNull(context))
  val anchorLifecycle = anchor.findViewTreeLifecycleOwner()?.lifecycle
  /**
   * Gate read on every dismissal path and in applyMotion. By default every dismissal is admitted.
   */
  var dismissalAllowed = { true }
  /**
   * Last gate value seen, so refreshDismissalAdmission reacts only when the gate flips.
   */
  var previousDismissalAllowed = true
  /**
   * The state calls back into this sheet: it reads the style's density, runs stateChanged on every
   * change, and asks the dismissalAllowed gate.
   */
  val state = NativeActionSheetState(
    { style.textDensity.density },
    ::stateChanged,
    { dismissalAllowed() },
  )
  /**
   * applyMotion passes its value to the predictive transform as the remaining amount, and only
   * while dismissal is admitted.
   */
  val predictive = Animatable(0f)
  val scrimAnimation = Animatable(0f)
  /**
   * A conflated channel keeps only the newest target, so quick changes collapse into the last
   * value. The loop started in init reads from it.
   */
  val scrimTargets = Channel<Float>(Channel.CONFLATED)
  val pointer = SheetPointerOwner(style.textDensity.density)
  val handle = NativeSheetDragHandle(
    context,
    style,
    requestClose = ::refreshDismissalAdmission,
    runtime = runtime,
    onAdmittedPress = ::handleClick,
    requestAdmittedClose = ::requestAnimatedDismiss,
  )
  val appContent = NativeSheetContent(
    context,
    style,
    initialTitle,
    ::refreshDismissalAdmission,
    ::closeFromTitle,
  )
  val surface = NativeSheetSurface(context, style, handle, appContent)
  val dismissOnScrimTap = true
  /**
   * The scrim tap callback always requests an animated dismiss, because dismissOnScrimTap is fixed
   * to true.
   */
  val scrim = SheetScrim(
    context,
    style.palette.scrim,
    style.recipe.scrimAlpha,
    NativeActionSheetCloseAction { if (dismissOnScrimTap) requestAnimatedDismiss() },
  )
  /**
   * The root rebuilds the state anchors from the surface's measured size before calling measured.
   */
  val root = SheetRoot(
    context,
    pointer,
    state,
    surface,
    scrim,
    style.textDensity.density,
    style.recipe.maxWidthDp,
    measured = ::measured,
    motion = ::applyMotion,
    contentActionsAllowed = { acceptsContentActions },
  )
  var contentViewport: NativeVerticalViewport? = null
  var contentScroll: NativeVerticalPhaseBinding? = null
  var contentScrollAccessibility: NativeVerticalScrollAccessibilityBinding? = null
  var scrimTarget = 0f
  var showEffect: Job? = null
  /**
   * A finished drag either settles with its velocity, which may dismiss, or returns the sheet to
   * its resting anchor.
   */
  val dragChannel = NativeActionSheetDragChannel(
    state = state,
    scope = runtime.scope,
    settleToDismiss = ::settleToDismiss,
    returnAfterCancelledDrag = ::returnAfterCancelledDrag,
  )
  /**
   * Drags are taken while the sheet is neither disposed nor dismissing, and start at once while
   * the sheet is still moving toward a target.
   */
  val dragNode = NativeModalDragNode(
    surface,
    { !disposed && !animatedDismissRequested },
    { state.dragTarget != null },
    dragChannel,
    null,
  )
  /**
   * Uses the same settle and return callbacks as dragChannel, and setContent also makes it the
   * scroll viewport's owner. Both drag paths therefore end the same way.
   */
  val nested = NativeDetailCardMarker(
    state,
    ::settleToDismiss,
    ::returnAfterCancelledDrag,
  )
  val accessibility = NativeActionSheetAccessibility(root, surface, scrim, handle, appContent)
  // The scroll-event registry never calls its two field callbacks; the last one runs on close.
  val scrollEvents = ReverbAudioChoices(root, runtime.scope, {}, {}, {})
  /**
   * focused reads acceptsContentActions at each call, so content sees the sheet's current closing
   * state.
   */
  val contentContext = NativeActionSheetContentContext(
    inputRoot = root,
    style = style,
    runtime = runtime,
    marker = nested,
    pointer = pointer,
    interestedParent = dragNode::interested,
    accessibility = accessibility,
    choices = scrollEvents,
    requestAnimatedDismiss = ::requestAnimatedDismiss,
    canAcceptAction = { acceptsContentActions },
  )
  var statusBarProtection: NativeStatusBarProtection? = statusBarProtection
  val insets = NativeWindowInsetsBinding(root, ::applyInsets)
  /**
   * When the anchor's lifecycle is destroyed, the sheet tears down at once, with no animation and
   * no owner callback.
   */
  val lifecycleObserver = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_DESTROY) dismiss()
  }
  /**
   * Back goes through the animated path, so the dismissal gate also applies to it.
   */
  val back = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
      requestAnimatedDismiss()
    }
  }
  /**
   * Set once per sheet. It blocks repeated requests and stops stateChanged from delivering the
   * owner callback a second time.
   */
  var animatedDismissRequested = false
  /**
   * Set by the title close action. It makes deliverOwner wait until the state is HIDDEN and
   * deliver only once.
   */
  var animateCloseButton = false
  var hasDismissalAdmission = false
  /**
   * Checked first by nearly every method, so nothing runs after teardown starts.
   */
  var disposed = false
  /**
   * Stays null until the first setContent, then false. setContent rejects the value true.
   */
  var pinnedActionsMode: Boolean? = null
  /**
   * Guarantees the owner callback runs at most once while animateCloseButton is set.
   */
  var hiddenOwnerDelivered = false
  var latestInsets: WindowInsetsCompat? = null
  /**
   * Every hit layout is tested against at least the 48 dp minimum touch target, read from the
   * style at each query and packed as two equal floats.
   */
  val minimumTouchTarget = NativeMinimumTouchTarget {
    val size = (48f * style.textDensity.density).toRawBits().toLong()
    (size shl 32) or (size and 0xffffffffL)
  }

  init {
    // The dialog must already have a window here. Every window setting below depends on it.
    val host = window ?: error("Required value was null.")
    host.requestFeature(Window.FEATURE_NO_TITLE)
    host.setBackgroundDrawableResource(android.R.color.transparent)
    // The root lays out edge to edge and handles insets itself through the insets binding.
    WindowCompat.setDecorFitsSystemWindows(host, false)
    setContentView(root)
    // The status bar protection is drawn over the root's content.
    root.foreground = statusBarProtection
    // The dialog window has its own view tree, so the anchor's owners are copied onto the root.
    // Content inside the sheet can then find them.
    root.setViewTreeLifecycleOwner(anchor.findViewTreeLifecycleOwner())
    root.setViewTreeViewModelStoreOwner(anchor.findViewTreeViewModelStoreOwner())
    root.setViewTreeSavedStateRegistryOwner(anchor.findViewTreeSavedStateRegistryOwner())
    root.layoutDirection = anchor.layoutDirection
    // Converts dp to pixels: for example, a shadow of 8 dp at density 2.5 gives an elevation of 20
    // px.
    root.elevation = style.recipe.shadowDp * style.textDensity.density
    root.outlineProvider = NativeWindowShadowOutline
    // Turns off automatic force-dark so the palette colours show as they are set.
    if (Build.VERSION.SDK_INT >= 29) host.decorView.isForceDarkAllowed = false
    updateWindowParameters()
    updateWindowColors()
    pointer.root = root
    val noChildren = { emptyList<NativeRetainedViewHitLayout>() }
    val anywhere = { _: Offset -> true }
    // Built only when a close visual exists. Its contains check makes a disabled close button miss
    // hit tests.
    val closeHits = appContent.close?.visual?.let { visual ->
      NativeRetainedViewHitLayout(
        visual,
        pointer.geometry,
        minimumTouchTarget,
        listOf(
          NativeClickPhaseNode(visual, visual.nativeClickEndpoint, dragNode::interested),
        ),
        noChildren,
        { _: Offset -> visual.isEnabled },
      )
    }
    val handleHits = NativeRetainedViewHitLayout(
      handle,
      pointer.geometry,
      minimumTouchTarget,
      listOf<NativeViewPhasePointerNode>(
        handle.tooltip.pointerNode,
        NativeClickPhaseNode(handle, handle.nativeClickEndpoint, dragNode::interested),
      ),
      noChildren,
      anywhere,
    )
    // listOfNotNull drops the close layout when there is no close button.
    pointer.fixedContentHits = listOfNotNull(closeHits, handleHits)
    pointer.refreshContentHits()
    val propagatedLayer = surface.painted
    // children reads pointer.combinedContentHits at each query, so hits later replaced by
    // setContent take effect without rebuilding this layout. Hits are limited to the surface's
    // shape.
    val paintedHits = listOf(
      NativeRetainedViewHitLayout(
        propagatedLayer,
        pointer.geometry,
        minimumTouchTarget,
        listOf(NativeSheetPointerShield(surface)),
        { pointer.combinedContentHits },
        { offset: Offset -> surface.containsShape(offset.packedValue) },
      ),
    )
    // The surface layout carries the drag node. The scrim layout turns taps into the scrim's
    // dismiss request.
    pointer.sheets = listOf(
      NativeRetainedViewHitLayout(
        surface,
        pointer.geometry,
        minimumTouchTarget,
        listOf(dragNode),
        { paintedHits },
        anywhere,
      ),
      NativeRetainedViewHitLayout(
        scrim,
        pointer.geometry,
        minimumTouchTarget,
        listOf(
          NativeSheetScrimTapNode(
            scrim,
            { pointer.density },
            { scrim.action() },
          ),
        ),
        noChildren,
        anywhere,
      ),
    )
    // Cleared again in dismiss, so the column stops calling into the pointer owner.
    surface.column.onActionsInViewportChanged = {
      pointer.actionsInViewport = it
      pointer.refreshContentHits()
    }
    // Registered with this dialog as the lifecycle owner, and removed again in dismiss.
    onBackPressedDispatcher.addCallback(this, back)
    anchorLifecycle?.addObserver(lifecycleObserver)
    // Starts the sheet's frame clock on attach and stops it on detach.
    root.addOnAttachStateChangeListener(NativeActionSheetAttachStateListener(this, 0))
    root.addOnAttachStateChangeListener(
      object : View.OnAttachStateChangeListener {
        // Layout and insets are requested now and again one message later, so both passes also run
        // after attachment has finished.
        override fun onViewAttachedToWindow(view: View) {
          root.requestLayout()
          root.requestApplyInsets()
          root.post {
            root.requestLayout()
            root.requestApplyInsets()
          }
        }

        // Removing the window by any route leads to the same teardown.
        override fun onViewDetachedFromWindow(view: View) {
          dismiss()
        }
      },
    )
    // The loop ends when dismiss closes scrimTargets. The scrim alpha is copied after each
    // animation finishes.
    runtime.scope.launch {
      for (desired in scrimTargets) {
        scrimAnimation.animateTo(desired)
        scrim.alpha = scrimAnimation.value
      }
    }
  }

  /**
   * Reuses the sheet for a new title and owner callback. It also re-reads the anchor's layout
   * direction and secure flag.
   */
  fun bind(title: String, nativeOwnerRequestDismiss: (() -> Unit)?) {
    onOwnerDismiss = nativeOwnerRequestDismiss
    appContent.titleView.text = title
    NativeModalTextSurface.bindTree(appContent.titleView)
    root.layoutDirection = anchor.layoutDirection
    updateWindowParameters()
  }

  /**
   * Acts only when the gate changes. When dismissal becomes blocked, it tells the state, settles
   * it with zero velocity and redraws the motion, so the predictive value no longer applies. When
   * dismissal is allowed again, it only records the new value.
   */
  fun refreshDismissalAdmission() {
    if (disposed) return
    val admitted = dismissalAllowed()
    if (previousDismissalAllowed == admitted) return
    previousDismissalAllowed = admitted
    if (!admitted) {
      state.dismissalAdmissionChanged()
      runtime.scope.launch {
        state.settle(0f)
      }
      applyMotion()
    }
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean =
    super.dispatchTouchEvent(event)

  /**
   * When the base dialog reports the touch as handled, the sheet takes the same route as back, an
   * animated dismiss.
   */
  override fun onTouchEvent(event: MotionEvent): Boolean =
    super.onTouchEvent(event).also { if (it) back.handleOnBackPressed() }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean =
    super.dispatchKeyEvent(event)

  /**
   * Cancel requests do nothing. Closing goes through requestAnimatedDismiss or dismiss.
   */
  override fun cancel() = Unit

  /** False once the sheet is going away, so content no longer reacts to actions. */
  val acceptsContentActions: Boolean
    get() {
      if (disposed || animatedDismissRequested) return false
      if (animateCloseButton) {
        if (hiddenOwnerDelivered) return false
        if (state.dragTarget != null && state.targetValue == NativeSheetValue.HIDDEN) return false
      }
      return true
    }

  /**
   * The owner callback is copied before the checks. If the gate refuses, the sheet settles back
   * instead. The callback runs when the hide coroutine completes, including on cancellation,
   * unless the sheet has been disposed by then.
   */
  fun requestAnimatedDismiss() {
    val submittedDismiss = onOwnerDismiss
    if (disposed || animatedDismissRequested) return
    if (!dismissalAllowed()) {
      refreshDismissalAdmission()
      return
    }
    animatedDismissRequested = true
    runtime.scope.launch { state.hide() }.invokeOnCompletion {
      if (!disposed && submittedDismiss != null) deliverOwner(submittedDismiss)
    }
  }

  /**
   * Outside close-button mode it calls the callback at once, every time. In that mode the state
   * must be HIDDEN, the sheet not disposed, the callback not yet delivered and the gate open.
   * Returns whether the callback ran.
   */
  fun deliverOwner(dismiss: () -> Unit): Boolean {
    if (!animateCloseButton) {
      dismiss()
      return true
    }
    if (disposed || hiddenOwnerDelivered || state.currentValue != NativeSheetValue.HIDDEN) return false
    if (!dismissalAllowed()) return false
    hiddenOwnerDelivered = true
    dismiss()
    return true
  }

  private fun handleClick() {
    // A press on the handle closes the sheet only while content actions are still accepted.
    if (acceptsContentActions) requestAnimatedDismiss()
  }

  private fun closeFromTitle() {
    // The mode is set before the request, so deliverOwner already applies its stricter checks. The
    // mode is never reset.
    animateCloseButton = true
    requestAnimatedDismiss()
  }

  /**
   * Handles the sheet reaching HIDDEN by some other route, such as a drag. It does nothing when an
   * explicit request will deliver the callback itself, or before the first show has finished.
   */
  private fun stateChanged() {
    // Outside a measure pass the surface follows the offset and the content insets are refreshed.
    // The scrim target is 0 for a HIDDEN target and 1 otherwise, and is sent only on a change.
    if (!root.measuring) {
      if (!state.offset.isNaN() && surface.isLaidOut) surface.offsetTopAndBottom(root.sheetTop() - surface.top)
      root.updateContentInsets()
    }
    val target = if (state.targetValue == NativeSheetValue.HIDDEN) 0f else 1f
    if (target != scrimTarget) {
      scrimTarget = target
      scrimTargets.trySend(target)
    }
    handle.invalidate()
    applyMotion()
    if (state.currentValue == NativeSheetValue.HIDDEN) {
      if (animateCloseButton || animatedDismissRequested || showEffect?.isCompleted != true) return
      val dismiss = onOwnerDismiss ?: return
      if (state.targetValue == NativeSheetValue.HIDDEN && dismissalAllowed()) {
        deliverOwner(dismiss)
      }
    }
  }

  fun returnAfterCancelledDrag() {
    // Skips while a drag is still active, when no anchors exist yet, or when the offset is already
    // at the expanded anchor.
    if (disposed || state.dragTarget != null) return
    val collapsed = state.anchors?.expanded ?: return
    if (state.offset == collapsed) return
    runtime.scope.launch { state.show() }
  }

  /**
   * Settles with the fling velocity. In close-button mode the owner is notified only if the state
   * ended HIDDEN and the sheet was not disposed meanwhile; otherwise stateChanged notifies it.
   */
  fun settleToDismiss(velocity: Float) {
    val dismiss = onOwnerDismiss
    runtime.scope.launch {
      state.settle(velocity)
    }.invokeOnCompletion {
      if (animateCloseButton && !disposed && dismiss != null && state.currentValue == NativeSheetValue.HIDDEN) {
        deliverOwner(dismiss)
      }
    }
  }

  private fun measured() {
    // The root has rebuilt the anchors from the new size before this runs. Once an expanded anchor
    // exists the sheet is shown, by one show job only; without one a pending show is dropped.
    if (state.anchors?.expanded == null) {
      showEffect?.cancel()
      showEffect = null
    } else if (showEffect == null) {
      showEffect = runtime.scope.launch { state.show() }
    }
    applyMotion()
  }

  /**
   * Does nothing while the offset is NaN. Without anchors, minimum equals the offset. The layers
   * are scaled from a transform sized to the surface, and the inner content from one sized to
   * itself.
   */
  fun applyMotion() {
    val progress = state.offset
    if (progress.isNaN()) return
    val minimum = state.anchors?.minimum ?: progress
    val admitted = dismissalAllowed()
    val remaining = if (admitted) predictive.value else 0f
    val surface = surface
    val entryEdge = surface.entryEdge
    val transform = nativeSheetPredictiveTransform(
      surface.width.toFloat(),
      surface.height.toFloat(),
      progress,
      minimum,
      surface.style.textDensity.density,
      remaining,
      surface.entryEdge,
    )
    val predictiveLayer = surface.predictiveLayer
    predictiveLayer.pivotX = surface.width * 0.5f
    predictiveLayer.pivotY = transform.pivotY
    predictiveLayer.scaleX = transform.scaleX
    predictiveLayer.scaleY = transform.scaleY
    val overflowLayer = surface.overflowLayer
    overflowLayer.pivotX = surface.width * 0.5f
    // With a TOP entry edge the pivot sits at the layer's bottom, so that edge stays fixed while
    // it scales. Otherwise the top edge stays fixed.
    overflowLayer.pivotY = if (entryEdge == NativeDialogEdge.TOP) overflowLayer.height.toFloat() else 0f
    overflowLayer.scaleY = transform.overflowScaleY
    val predictiveContent = surface.predictiveContent
    predictiveContent.pivotX = predictiveContent.width * 0.5f
    predictiveContent.pivotY = if (entryEdge == NativeDialogEdge.TOP) predictiveContent.height.toFloat() else 0f
    // The children are scaled against their own size, not the surface's.
    val contentTransform = nativeSheetPredictiveTransform(
      predictiveContent.width.toFloat(),
      predictiveContent.height.toFloat(),
      progress,
      minimum,
      surface.style.textDensity.density,
      remaining,
      surface.entryEdge,
    )
    predictiveContent.scaleY = contentTransform.childScaleY
    val overflowContent = surface.overflowContent
    overflowContent.pivotX = overflowContent.width * 0.5f
    overflowContent.pivotY = if (entryEdge == NativeDialogEdge.TOP) overflowContent.height.toFloat() else 0f
    overflowContent.scaleY = contentTransform.overflowChildScaleY
  }

  private fun applyInsets(insets: WindowInsetsCompat) {
    // The insets are stored and a relayout is requested.
    latestInsets = insets
    root.requestLayout()
  }

  /**
   * Body and actions can be replaced on every call. The body goes in at index 1, and the actions
   * are appended last. Only the first call wraps the column content in a scrolling viewport. Later
   * calls only swap body, actions and hits.
   */
  fun setContent(body: View, actions: NativeMergedActionLayout, hits: List<garravan.ui.input.phase.NativeViewPointerHitLayout>) {
    check(pinnedActionsMode != true) { "A sheet retains its action layout mode" }
    pinnedActionsMode = false
    appContent.body?.let(appContent::removeView)
    appContent.actions?.let(appContent::removeView)
    appContent.body = body
    appContent.actions = actions
    appContent.addView(body, 1)
    appContent.addView(actions)
    NativeModalTextSurface.bindTree(appContent)
    appContent.requestLayout()
    if (contentScroll == null) {
      val viewport = NativeVerticalViewport(
        context,
        NativeVerticalScrollState(0),
        style.textDensity,
        runtime.frames,
        runtime.scope,
        nested,
        style.palette.onSurfaceVariant,
      )
      viewport.owner.localPageScroll = true
      val binding = NativeVerticalPhaseBinding(
        viewport,
        { ViewConfiguration.get(context).scaledTouchSlop.toFloat() },
        { ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat() },
        dragNode::interested,
      )
      contentViewport = viewport
      contentScroll = binding
      // The viewport takes the column's content slot and wraps the old content.
      val column = surface.column
      // The viewport takes over the content's index, so the order of the column's children is
      // kept.
      val index = column.indexOfChild(column.content)
      column.removeView(column.content)
      viewport.setContent(column.content)
      column.content = viewport
      column.addView(viewport, index)
      viewport.sourceAccessibilityNode = { accessibility.sourceNode(viewport, 0f) }
      contentScrollAccessibility = NativeVerticalScrollAccessibilityBinding(
        viewport,
        scrollEvents,
        { accessibility.sourceNode(viewport, 0f).present },
      )
      // The wrapper is a lambda, so the hit layout is built when the pointer owner refreshes. It
      // wraps the hits it is given as the viewport's children.
      pointer.contentWrapper = { hits: List<*> ->
        NativeRetainedViewHitLayout(
          viewport,
          pointer.geometry,
          minimumTouchTarget,
          binding.nodes,
          { hits },
          { _: Offset -> true },
        )
      }
      pointer.refreshContentHits()
    }
    // The new hits replace the previous ones. The painted layout reads them through its children
    // lambda.
    pointer.contentHits = hits
    pointer.refreshContentHits()
  }

  override fun dismiss() {
    if (disposed) return
    // Set first, so calls made during teardown return early. This covers the detach listener
    // firing from super.dismiss and the lifecycle observer.
    disposed = true
    var failure: Throwable? = null
    // Runs every teardown step; the first failure is rethrown with later ones suppressed.
    fun release(block: () -> Unit) {
      try {
        block()
      } catch (thrown: Throwable) {
        val first = failure
        if (first == null) {
          failure = thrown
        } else if (first !== thrown) {
          first.addSuppressed(thrown)
        }
      }
    }
    release {
      // Focus is blocked and cleared before the window goes away, so no view takes focus again
      // during removal.
      window?.decorView?.let { decor ->
        (decor as? ViewGroup)?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
        decor.findFocus()?.clearFocus()
      }
    }
    release { showEffect?.cancel() }
    release { super.dismiss() }
    release { anchorLifecycle?.removeObserver(lifecycleObserver) }
    release { back.remove() }
    release { insets.close() }
    // A plain assignment, so it is not wrapped in release.
    surface.column.onActionsInViewportChanged = null
    release { pointer.close() }
    contentViewport = null
    release { contentScroll?.close() }
    release { contentScrollAccessibility?.close() }
    release { dragChannel.close() }
    release { accessibility.close() }
    release { scrollEvents.close() }
    release { handle.close() }
    release { appContent.close?.cancelInput() }
    // Closing the channel ends the scrim loop started in init.
    release { scrimTargets.close() }
    // The runtime is closed last, after the parts launched in its scope.
    release { runtime.close() }
    failure?.let { throw it }
  }

  /**
   * A dark foreground, with luminance of 0.5 or less, means light bars with dark icons. A
   * transparent foreground keeps the bars dark. Light status-bar icons are also turned off while a
   * protection is drawn.
   */
  fun updateWindowColors() {
    val host = window ?: error("Required value was null.")
    val foreground = garravan.ui.graphics.Color(style.palette.onSurface)
    val lightSystemBar = foreground != garravan.ui.graphics.Color.Transparent && foreground.luminance() <= 0.5f
    val controller = WindowCompat.getInsetsController(host, host.decorView)
    controller.isAppearanceLightStatusBars = lightSystemBar && statusBarProtection == null
    controller.isAppearanceLightNavigationBars = lightSystemBar
  }

  fun updateWindowParameters() {
    // Only FLAG_SECURE is copied from the anchor's window, and the mask leaves other flags alone.
    // Without window layout params, the flag is cleared.
    val parent = (anchor.rootView.layoutParams as? WindowManager.LayoutParams)?.flags
      ?: 0
    val host = window ?: error("Required value was null.")
    host.setFlags(
      parent and WindowManager.LayoutParams.FLAG_SECURE,
      WindowManager.LayoutParams.FLAG_SECURE,
    )
    host.setLayout(
      WindowManager.LayoutParams.MATCH_PARENT,
      WindowManager.LayoutParams.MATCH_PARENT,
    )
    // From API 30 the window does not resize for the keyboard. Older versions resize it.
    val mode = if (Build.VERSION.SDK_INT >= 30)
      WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
    else
      @Suppress("DEPRECATION") WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
    host.setSoftInputMode(mode)
  }

  companion object {
    val PREDICTIVE_EASING = CubicBezierEasing(0.1f, 0.1f, 0f, 1f)
  }
}
