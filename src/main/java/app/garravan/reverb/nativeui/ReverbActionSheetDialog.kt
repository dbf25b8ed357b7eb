/*
 * Shows a full-screen dialog window over an anchor view's window and hosts a native action sheet
 * in it: a surface with drag handle and app content, over a tappable scrim. Construction wires the
 * sheet state, pointer routing, drag channel, nested scroll and accessibility helpers, and the
 * init block then sets up the window and builds the hit-test tree that decides which layer gets
 * input. Back, scrim taps, the close button, the handle and drag release all end in
 * requestAnimatedDismiss or settleToDismiss, which animate the state to hidden and then call the
 * owner. State changes, measuring and predictive back all funnel into applyMotion. bind,
 * bindEnvironment and setContent update the live window in place, and dismiss tears everything
 * down once.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.nativeui.settleToDismiss as settleSheetToDismiss

import android.graphics.Outline
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.Window
import android.view.WindowManager
import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.findViewTreeSavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import app.garravan.reverb.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.NativeWindowScrollAccessibilityEvents
import app.garravan.reverb.R
import garravan.ui.components.NativeDialogEdge
import garravan.ui.components.nativeSheetPredictiveTransform
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.animation.core.Animatable
import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.graphics.Color
import garravan.ui.graphics.luminance

/** Dialog window hosting a native action sheet with its drag, predictive-back and scrim motion. */
internal class ReverbActionSheetDialog(
  private val anchor: ViewGroup,
  private var environment: ReverbViewEnvironment,
  title: String,
  internal var onOwnerDismiss: (() -> Unit)?,
) : ComponentDialog(ContextThemeWrapper(anchor.context, R.style.ReverbNativeSheetWindowTheme)) {
  /**
   * Its scope runs every animation launched here, so dismiss closes it last, after every part that
   * uses it.
   */
  internal val runtime = NativeAboutWindowRuntime(requireNotNull(context))
  /**
   * Captured once so dismiss removes the observer from the same lifecycle it was added to; null
   * when the anchor has no lifecycle owner, and then anchor destruction does not close the sheet.
   */
  private val anchorLifecycle = anchor.findViewTreeLifecycleOwner()?.lifecycle
  /**
   * Set only by dismiss; it makes dismiss, bindEnvironment and refreshDismissalAdmission no-ops
   * afterwards and switches off scroll accessibility events.
   */
  private var disposed = false
  private var hasDismissalAdmission: Boolean = false
  /**
   * Owner-supplied veto, read through lambdas everywhere, so a replacement applies at the next
   * check; call refreshDismissalAdmission after changing it so a withdrawn admission pulls the
   * sheet back.
   */
  var dismissalAllowed: () -> Boolean = { true }
  /**
   * Last value refreshDismissalAdmission saw; starting at true means an owner that vetoes from the
   * start is seen as a change on the first refresh.
   */
  private var previousDismissalAllowed: Boolean = true
  /**
   * Lambdas rather than values, so the state always reads the current predicate and admission;
   * every state change reapplies motion.
   */
  val state = NativeActionSheetState(
    { environment.textDensity.density },
    ::stateChanged,
    { dismissalAllowed() },
  )
  /**
   * Predictive-back progress used as the peak in applyMotion; it is animated back to 0 when
   * admission is withdrawn.
   */
  internal val predictive = Animatable(0f)
  private val scrimAnimation = Animatable(0f)
  internal var scrimTarget: Float = 0f
  /**
   * Conflated, so during a burst only the newest target waits and the scrim animates straight to
   * it.
   */
  internal val scrimTargets = Channel<Float>(Channel.CONFLATED)
  internal var showEffect: Job? = null
  /**
   * Its root is assigned in init, and hit layouts treat a non-null root as enabled.
   */
  private val pointer = SheetPointerOwner(environment.textDensity.density)
  internal val handle = NativeSheetDragHandle(context, environment, { root }, runtime, ::handleClick, ::requestAnimatedDismiss)
  private val appContent = NativeSheetAppContent(context, environment, title, { root }, { requestAnimatedDismiss() })
  private val surface = NativeSheetSurface(context, environment, handle, appContent)
  private val scrim = SheetScrim(context, environment.palette.scrim, { requestAnimatedDismiss() })
  /**
   * The root calls measured and applyMotion back, so layer transforms are rewritten after each
   * measure.
   */
  internal val root: SheetRoot = SheetRoot(context, pointer, state, surface, scrim, environment.textDensity.density, ::measured, ::applyMotion)
  /**
   * Drags that end in dismissal go to settleToDismiss, which calls the owner only if the settle
   * finishes normally.
   */
  private val dragChannel = NativeActionSheetDragChannel(state, runtime.scope, ::settleToDismiss)
  private val dragNode = NativeActionSheetDragNode(surface, state, dragChannel)
  private val nestedScroll = NativeActionSheetNestedScroll(state, ::settleToDismiss)
  private val accessibility = NativeActionSheetAccessibility(root, surface, scrim, handle, appContent)
  /**
   * Events are sent only while the sheet is not disposed and the root is attached to a window.
   */
  private val scrollEvents = NativeWindowScrollAccessibilityEvents(root, runtime.scope, { !disposed }, { root.isAttachedToWindow }, { true })
  internal val contentContext = NativeActionSheetContentContext(root, environment, runtime, nestedScroll, pointer, dragNode::interested, accessibility, scrollEvents)
  private val insets = NativeWindowInsetsBinding(root) { root.requestLayout() }
  /**
   * dismiss is idempotent, so this firing after an animated dismissal has already closed the sheet
   * does nothing.
   */
  private val lifecycleObserver = LifecycleEventObserver { _, event ->
    if (event == Lifecycle.Event.ON_DESTROY) dismiss()
  }
  /**
   * Enabled from the start; back goes through the animated dismissal and so still respects
   * dismissalAllowed.
   */
  private val back = object : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
      requestAnimatedDismiss()
    }
  }

  init {
    val window = requireNotNull(window)
    // Must come before setContentView, because Android rejects feature requests once content is
    // set.
    window.requestFeature(Window.FEATURE_NO_TITLE)
    window.setBackgroundDrawableResource(android.R.color.transparent)
    // The window draws edge to edge; the insets binding re-lays out the root when insets change.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    setContentView(root)
    // A dialog's view tree has none of the anchor's owners, so they are copied for children that
    // look up lifecycle, view-model and saved-state owners.
    root.setViewTreeLifecycleOwner(anchor.findViewTreeLifecycleOwner())
    root.setViewTreeViewModelStoreOwner(anchor.findViewTreeViewModelStoreOwner())
    root.setViewTreeSavedStateRegistryOwner(anchor.findViewTreeSavedStateRegistryOwner())
    root.layoutDirection = anchor.layoutDirection
    // Elevation is 8 dp in pixels, e.g. 22 at density 2.75; the empty outline below means the root
    // casts no shadow from it.
    root.elevation = environment.textDensity.density * 8f
    root.outlineProvider = object : ViewOutlineProvider() {
      override fun getOutline(view: View, outline: Outline) {
        outline.setEmpty()
      }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Keeps the system from recolouring the sheet, so palette colours are drawn as given.
      root.isForceDarkAllowed = false
    }
    updateWindowParameters()
    updateWindowColors()

    // Set before the hit layouts are built so their hitEnabled checks pass.
    pointer.root = root
    val hitEnabled = { pointer.root != null }
    val closeVisual = appContent.close.visual
    // The close hit reports containment only while the close button is enabled, so a disabled
    // button lets the touch reach what lies beneath.
    val closeHit = NativeActionSheetHitLayout(
      closeVisual,
      pointer.geometry,
      hitEnabled,
      listOf(NativeClickPhaseNode(closeVisual, closeVisual.nativeClickEndpoint, dragNode::interested)),
      contains = { _ -> closeVisual.isEnabled },
    )
    // The tooltip node is listed ahead of the click node for the handle.
    val handleHit = NativeActionSheetHitLayout(
      handle,
      pointer.geometry,
      hitEnabled,
      listOf<NativeViewPhasePointerNode>(
        handle.tooltip.pointerNode,
        NativeClickPhaseNode(handle, handle.nativeClickEndpoint, dragNode::interested),
      ),
    )
    // Keeps input over the painted surface from falling through to the scrim.
    val shield = object : NativeViewPhasePointerNode {
      override val view: View = surface

      // It only takes the hit; dispatch and cancel have nothing to do.
      override fun dispatch(nativeDragPointerEvent: app.garravan.reverb.NativeDragPointerEvent, nativePointerPass: app.garravan.reverb.NativePointerPass) = Unit

      override fun cancel() = Unit
    }
    // The close button and drag handle always follow any content hits.
    pointer.fixedContentHits = listOf(closeHit, handleHit)
    // Same rule setContent applies: content hits first, then the fixed close and handle hits.
    pointer.combinedContentHits = if (pointer.contentHits.isEmpty()) pointer.fixedContentHits else pointer.contentHits + pointer.fixedContentHits
    val paintedHits = listOf(
      NativeActionSheetHitLayout(
        surface.painted,
        pointer.geometry,
        hitEnabled,
        listOf(shield),
        { pointer.combinedContentHits },
        surface::containsShape,
      ),
    )
    // The drag node sits at surface level; its children are the painted hits, which test the
    // surface shape before trying content hits.
    val surfaceHit = NativeActionSheetHitLayout(surface, pointer.geometry, hitEnabled, listOf(dragNode), { paintedHits })
    // The scrim is always enabled; its tap node forwards to performClick, which reaches the
    // scrim's dismiss callback.
    val scrimHit = NativeActionSheetHitLayout(
      scrim,
      pointer.geometry,
      { true },
      listOf(NativeSheetScrimTapNode(scrim, { environment.textDensity.density }, { scrim.performClick() })),
    )
    // The surface tree is listed ahead of the scrim.
    pointer.sheets = listOf(surfaceHit, scrimHit)

    // Registered with the dialog as lifecycle owner; dismiss also removes it explicitly.
    onBackPressedDispatcher.addCallback(this, back)
    anchorLifecycle?.addObserver(lifecycleObserver)
    root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        // Frames reach the sheet's animations only while its runtime is started.
        runtime.started = true
        // Layer transforms depend on laid-out sizes, so they are rewritten once the root is
        // attached.
        applyMotion()
      }

      override fun onViewDetachedFromWindow(v: View) {
        runtime.started = false
      }
    })
    // Single collector: each animateTo finishes before the next target is taken, and the loop ends
    // when dismiss closes the channel.
    runtime.scope.launch {
      for (target in scrimTargets) {
        scrimAnimation.animateTo(target) { scrim.opacity = value }
      }
    }
  }

  /** Applies instance-local title and dismiss data without replacing the window root. */
  fun bind(title: String, onOwnerDismiss: (() -> Unit)?) {
    // Dismissals already running keep the callback they captured when they started; only later
    // ones use this one.
    this.onOwnerDismiss = onOwnerDismiss
    val dismissAnimated = { requestAnimatedDismiss() }
    // The same lambda is kept in currentDismiss so bindEnvironment can rebind the close button
    // with it.
    appContent.currentDismiss = dismissAnimated
    appContent.titleView.text = title
    appContent.close.bind(
      appContent.environment,
      ReverbIcon.Close,
      appContent.context.getString(R.string.close),
      enabled = true,
      iconColor = appContent.environment.palette.onSurfaceVariant,
      indicationColor = appContent.environment.palette.onSurface,
      onClick = dismissAnimated,
    )
    root.layoutDirection = anchor.layoutDirection
    // Re-mirrors the anchor window's FLAG_SECURE in case it changed since the last bind.
    updateWindowParameters()
  }

  /** Preserves the same window through light/dark and display changes. */
  fun bindEnvironment(environment: ReverbViewEnvironment) {
    val textDensity = environment.textDensity
    val palette = environment.palette
    // Identity check: passing the same instance does nothing, while an equal but distinct instance
    // still rebinds everything.
    if (disposed || this.environment === environment) return
    this.environment = environment
    contentContext.environment = environment

    surface.environment = environment
    val painted = surface.painted
    // Density is compared before the environment is replaced; calling onSizeChanged with the
    // unchanged size forces size-derived drawing to be rebuilt at the new density.
    val paintedSameDensity = painted.env.textDensity == textDensity
    painted.env = environment
    painted.fill.color = palette.surfaceContainerLow
    if (!paintedSameDensity) {
      painted.onSizeChanged(painted.width, painted.height, painted.width, painted.height)
    }
    painted.invalidate()

    val contentEnvironment = appContent.environment
    // Each part is compared by identity, so parts already on this environment are skipped.
    if (contentEnvironment !== environment) {
      val contentSameDensity = contentEnvironment.textDensity == textDensity
      appContent.environment = environment
      environment.bindParagraphStyle(appContent.titleView, ReverbTextRole.TITLE_LARGE, palette.onSurface)
      appContent.close.bind(
        environment,
        ReverbIcon.Close,
        appContent.context.getString(R.string.close),
        enabled = true,
        iconColor = palette.onSurfaceVariant,
        indicationColor = palette.onSurface,
        onClick = appContent.currentDismiss as () -> Unit,
      )
      if (!contentSameDensity) appContent.requestLayout()
    }

    val handleEnvironment = handle.environment
    if (handleEnvironment !== environment) {
      val handleSameDensity = handleEnvironment.textDensity == textDensity
      handle.environment = environment
      handle.mark.paint.color = reverbColorWithAlpha(0.45f, palette.onSurfaceVariant)
      handle.mark.invalidate()
      handle.indication.updateColor(palette.onSurface)
      val tooltip = handle.tooltip
      if (!tooltip.disposed && tooltip.environment !== environment) {
        tooltip.environment = environment
        val popup = tooltip.popup
        // Only an open popup is restyled here; a closed or absent one is left alone.
        if (popup != null && !popup.closed) {
          val popupEnvironment = popup.style
          if (popupEnvironment !== environment) {
            val popupSameDensity = popupEnvironment.textDensity == textDensity
            popup.style = environment
            val bubble = popup.bubble
            val bubbleSameDensity = bubble.env.textDensity == textDensity
            bubble.env = environment
            bubble.fill.color = palette.inverseSurface
            environment.bindParagraphStyle(bubble.label, ReverbTextRole.BODY_SMALL, palette.inverseOnSurface)
            if (!bubbleSameDensity) {
              bubble.onSizeChanged(bubble.width, bubble.height, bubble.width, bubble.height)
              bubble.requestLayout()
            }
            bubble.invalidate()
            if (!popupSameDensity) {
              // Popup elevation is recomputed as 8 dp at the new density.
              popup.elevation = textDensity.density * 8f
              popup.requestLayout()
            }
          }
        }
      }
      if (!handleSameDensity) handle.requestLayout()
    }

    // Scrim is the palette scrim at 32% alpha; it is redrawn only when the colour actually
    // changes.
    val scrimColor = reverbColorWithAlpha(0.32f, palette.scrim)
    if (scrim.sourceColor != scrimColor) {
      scrim.sourceColor = scrimColor
      scrim.invalidate()
    }
    // Status and navigation bar icon colour follows the new palette.
    updateWindowColors()
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    val handled = super.onTouchEvent(event)
    // Dialog's own onTouchEvent returns true when it would cancel on an outside touch; since
    // cancel does nothing here, that touch becomes an animated dismissal instead.
    if (handled) back.handleOnBackPressed()
    return handled
  }

  // Cancel requests are ignored; the sheet closes only through its own dismissal paths.
  override fun cancel() = Unit

  override fun dismiss() {
    if (disposed) return
    // Set first, so re-entry, such as from the lifecycle observer during teardown, returns at
    // once.
    disposed = true
    // Every teardown step runs; the first failure is rethrown with later ones suppressed.
    var teardown: Throwable? = null
    fun release(action: () -> Unit) {
      try { action() } catch (failure: Throwable) {
        // If the first and third steps fail, the first failure is thrown with the third attached
        // as suppressed.
        teardown = teardown?.also { existing -> if (existing !== failure) existing.addSuppressed(failure) } ?: failure
      }
    }
    // The window is removed first, before the parts behind it are released.
    release { super.dismiss() }
    release { anchorLifecycle?.removeObserver(lifecycleObserver) }
    release { back.remove() }
    release { insets.close() }
    release { pointer.close() }
    release { dragChannel.close() }
    release { accessibility.close() }
    release { scrollEvents.close() }
    release { handle.close() }
    release { appContent.close.cancelInput() }
    release { scrimTargets.close() }
    release { runtime.close() }
    teardown?.let { throw it }
  }

  /** Re-reads the owner's dismissal admission and pulls the sheet back when it is withdrawn. */
  fun refreshDismissalAdmission() {
    if (disposed) return
    // Acts only on a change; becoming allowed again only records the new value.
    val allowed = dismissalAllowed()
    if (previousDismissalAllowed == allowed) return
    previousDismissalAllowed = allowed
    if (allowed) return
    // Withdrawn admission: the veto revision is bumped, and a sheet that is showing or being
    // dragged toward hidden is put back at the expanded anchor; a hidden target is retargeted to
    // expanded and a restart is published.
    if (!state.dismissalAllowed()) {
      state.dismissalVetoRevision += 1L
      if (state.currentValue != NativeSheetValue.HIDDEN || state.dragTarget == NativeSheetValue.HIDDEN) {
        val expanded = state.anchors?.expanded
        if (expanded != null) {
          state.currentValue = NativeSheetValue.EXPANDED
          if (state.dragTarget == NativeSheetValue.HIDDEN) {
            state.dragTarget = NativeSheetValue.EXPANDED
            state.publishRestart()
          }
          // Snaps the offset to the expanded anchor with zero velocity; without anchors the sheet
          // is left where it is.
          state.dragScope.dragTo(expanded, 0f)
        }
      }
    }
    runtime.scope.launch {
      // Any predictive-back shrink is undone, since applyMotion ignores it while dismissal is
      // vetoed.
      predictive.animateTo(0f)
    }
    applyMotion()
  }

  private fun stateChanged() {
    applySheetState()
  }

  private fun measured() {
    RootShowEffectUpdate(this)()
  }

  private fun handleClick() {
    requestAnimatedDismiss()
  }

  /** Writes the predictive-back pivots and scales of the sheet layers for the current offset. */
  internal fun applyMotion() {
    // A NaN offset means there is no position yet, so nothing is written.
    val offset = state.offset.takeUnless { it.isNaN() } ?: return
    val anchors = state.anchors
    // Without anchors the current offset counts as expanded, so the transform sees no
    // displacement.
    val expanded = anchors?.minimum ?: offset
    // With dismissal vetoed the peak is 0, so a back gesture does not shrink the sheet.
    val peak = if (dismissalAllowed()) predictive.value else 0f
    val predictive = nativeSheetPredictiveTransform(surface.width.toFloat(), surface.height.toFloat(), offset, expanded, surface.environment.textDensity.density, peak, NativeDialogEdge.BOTTOM)
    surface.predictiveLayer.apply {
      pivotX = surface.width * 0.5f
      pivotY = predictive.pivotY
      scaleX = predictive.scaleX
      scaleY = predictive.scaleY
    }
    surface.overflowLayer.apply {
      pivotX = surface.width * 0.5f
      pivotY = 0f
      scaleY = predictive.overflowScaleY
    }
    surface.predictiveContent.apply {
      pivotX = width * 0.5f
      pivotY = 0f
    }
    // Computed again for the content's own size, because the child scales depend on those
    // dimensions.
    val content = nativeSheetPredictiveTransform(surface.predictiveContent.width.toFloat(), surface.predictiveContent.height.toFloat(), offset, expanded, surface.environment.textDensity.density, peak, NativeDialogEdge.BOTTOM)
    surface.predictiveContent.scaleY = content.childScaleY
    surface.overflowContent.apply {
      pivotX = width * 0.5f
      pivotY = 0f
      scaleY = content.overflowChildScaleY
    }
  }

  internal fun requestAnimatedDismiss() {
    // A vetoed request only pulls the sheet back; the owner is not called.
    if (!dismissalAllowed()) {
      refreshDismissalAdmission()
      return
    }
    val owner = onOwnerDismiss
    runtime.scope.launch { animateDismiss() }
      .invokeOnCompletion { cause -> if (cause == null) owner?.invoke() }
  }

  private fun settleToDismiss(velocity: Float) {
    val owner = onOwnerDismiss
    runtime.scope.launch { settleSheetToDismiss(velocity) }
      .invokeOnCompletion { cause -> if (cause == null) owner?.invoke() }
  }

  fun setContent(body: View, actions: ViewGroup, contentHits: List<NativeActionSheetHitLayout>) {
    // Earlier body and actions are removed first so repeated calls do not stack views.
    appContent.body?.let(appContent::removeView)
    appContent.actions?.let(appContent::removeView)
    appContent.body = body
    appContent.actions = actions
    appContent.addView(body)
    appContent.addView(actions)
    appContent.requestLayout()
    // Content hits come first; the fixed close and handle hits always follow them.
    pointer.contentHits = contentHits
    pointer.combinedContentHits = if (contentHits.isEmpty()) pointer.fixedContentHits else pointer.contentHits + pointer.fixedContentHits
  }

  private fun updateWindowParameters() {
    // The cast yields null when the anchor's root has no window layout params, and then
    // FLAG_SECURE is cleared.
    val parameters = anchor.rootView.layoutParams as? WindowManager.LayoutParams
    // Mirror the anchor window's FLAG_SECURE so the sheet is protected the same way.
    val secure = (parameters?.flags ?: 0) and WindowManager.LayoutParams.FLAG_SECURE
    requireNotNull(window).apply {
      // The mask limits the change to FLAG_SECURE, leaving other window flags untouched.
      setFlags(secure, WindowManager.LayoutParams.FLAG_SECURE)
      setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
      // From API 30 the window is not resized for the keyboard; older versions resize it.
      setSoftInputMode(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING else WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }
  }

  private fun updateWindowColors() {
    val window = requireNotNull(window)
    val onSurface = Color(environment.palette.onSurface)
    // A dark content color means a light surface, so the system bars get dark icons.
    val lightBars = if (onSurface != Color.Transparent) onSurface.luminance() <= 0.5f else false
    val controller = WindowCompat.getInsetsController(window, window.decorView)
    controller.isAppearanceLightStatusBars = lightBars
    controller.isAppearanceLightNavigationBars = lightBars
  }

  companion object {
    val PREDICTIVE_EASING = CubicBezierEasing(0.1f, 0.1f, 0f, 1f)
  }
}

// Inside the painted surface, excluding the area outside its rounded top corners.
private fun NativeSheetSurface.containsShape(position: garravan.ui.geometry.Offset): Boolean {
  val panel = painted
  val x = position.x
  val y = position.y
  if (x < 0f || y < 0f || x >= panel.width || y >= panel.height) return false
  val radius = panel.radius
  // Points below the corner band or between the two corner centres are always inside.
  if (y >= radius || x in radius..(panel.width - radius)) return true
  val dx = x - if (x < radius) radius else panel.width - radius
  val dy = y - radius
  return dx * dx + dy * dy <= radius * radius
}
