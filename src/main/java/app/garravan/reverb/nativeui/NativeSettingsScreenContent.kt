/*
 * Presents the settings panel as a view that owns the top bar, an optional progress indicator and
 * a section list, and it admits focus and pointer input only when the owner accepts input for the
 * current activation, or, while hydrating, only to the navigation button. bind() takes new input
 * and a source environment, then updates the draft's activation state. publish() then runs
 * render(). render() compares value snapshots with the last ones it applied, so it rebinds only
 * the top bar or the sections that changed. It creates or drops the progress indicator and the
 * list as loading and hydration change. close() tears everything down once and collects any
 * failures.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Rect
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.garravan.reverb.AutoStartChoice
import app.garravan.reverb.InlineTrimUiCallbackGate
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.NativeSettingsOwner
import app.garravan.reverb.NativeSettingsRetentionErrors
import app.garravan.reverb.NativeSettingsSections
import app.garravan.reverb.R
import app.garravan.reverb.ReverbService.BufferSlot
import app.garravan.reverb.SettingsDraftPresentation
import app.garravan.reverb.hasAllFilesAccess
import app.garravan.reverb.hasRecordingAudioReadPermission
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import garravan.ui.common.DropdownGroup
import garravan.ui.common.NativeSurfaceInputAdmission
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativeExpansionView
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeToolbarActionTone
import garravan.ui.components.NativeTopBarInsets
import garravan.ui.components.NativeViewAnimatorScale
import garravan.ui.geometry.Rect as GeometryRect
import garravan.ui.input.phase.NativeDragPhaseNode
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.settings.ReverbSettingsScreenLayout
import garravan.ui.reverb.settings.ReverbSettingsSectionKey
import garravan.ui.reverb.settings.ReverbSettingsSectionListView
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeListSavedPosition
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.ParagraphView

/**
 * The environment passed to the superclass follows the same rule as the environment field. The
 * source environment is used when settingsTextContrast is set; otherwise a ReverbEnvironment is
 * built from its theme with true as the second argument.
 */
class NativeSettingsScreenContent(
  context: Context,
  val owner: NativeSettingsOwner,
  input: NativeSettingsScreenInput,
  sourceEnvironment: ReverbEnvironment,
  lifecycleOwner: LifecycleOwner,
  backDispatcher: OnBackPressedDispatcher,
  inputRoot: NativeMainScreenView,
  clock: MonotonicFrameClock,
  animationScope: CoroutineScope,
  val nestedScroll: NativeVerticalNestedHost,
  display: () -> Unit,
  savedPosition: NativeListSavedPosition?,
  private val changedNodes: () -> Unit,
) : ReverbSettingsScreenLayout(
  context,
  if (sourceEnvironment.settingsTextContrast) {
    sourceEnvironment
  } else {
    ReverbEnvironment(sourceEnvironment.theme, true)
  },
  clock,
  animationScope,
), AutoCloseable,
  NativeSurfaceInputAdmission
{
  val inputRoot: View = inputRoot
  private val lifecycle = lifecycleOwner.lifecycle
  private var input = input
  private var sourceEnvironment = sourceEnvironment
  // Must match the rule used in the superclass call and in bind(), since render() compares this
  // value with the superclass environment.
  internal var environment = if (sourceEnvironment.settingsTextContrast) {
    sourceEnvironment
  } else {
    ReverbEnvironment(sourceEnvironment.theme, true)
  }
  // Records the editor target, the deleting value and the visibility last pushed to the list, so
  // render() can detect a change by identity and rebind only the quick-tiles row.
  private val tileEditorPublication = InlineTrimUiCallbackGate()
  // Holds one drag phase node for the current list, gated on inputAllowed, and is emptied whenever
  // the list is dropped or closed.
  var listGateNodes: List<NativeDragPhaseNode> = emptyList()
    private set
  // Set when the list is torn down because the draft is no longer hydrated, and handed to the next
  // list that is created.
  var savedPosition: NativeListSavedPosition? = savedPosition
    private set
  val topBar = ReverbSettingsTopBarView(
    context,
    environment,
    animationScope,
    NativeSettingsScreenContentAction(this),
  )
  // The environment is read through a lambda, so the sheet sees replacements made later by bind().
  private val deleteSheet = NativeSettingsTileDeleteSheet(this) { environment }
  // The lambdas let the sections read the current environment, root view and focus retention,
  // rather than the values present at construction.
  internal val sections = NativeSettingsSections(
    context,
    owner,
    { environment },
    lifecycleOwner.lifecycle as LifecycleRegistry,
    { inputRoot },
    clock,
    animationScope,
    { display() },
    { this.input.focusRetention },
    deleteSheet::bind,
    ::structureChanged,
  )
  // Starts disabled, and render() enables it only while back must be handled here. It is
  // registered with the lifecycle owner and also removed in close().
  private val editorBack = object : OnBackPressedCallback(false) {
    override fun handleOnBackPressed() {
      owner.navigateBack(owner.draft.state.activation)
    }
  }.also { backDispatcher.addCallback(lifecycleOwner, it) }
  // Admits drag phases to this view whenever full input or hydration back navigation is allowed.
  val gateNode: NativeViewPhasePointerNode = NativeDragPhaseNode(this, { sourceFocusEntryAllowed }, 1.toByte())
  private var list: ReverbSettingsSectionListView? = null
  // publish() is called from bind() and window focus changes only after this is set by a caller.
  var started = false
  private var closed = false
  // Set when the focus retention target changes to a non-null value, and consumed by the next
  // render() that reaches a hydrated list.
  private var pendingRetentionFocus = false
  // Makes the first render() record the focus target even when it is null, so a null start does
  // not count as a change later.
  private var focusKeyInitialized = false
  private var previousFocusBuffer: BufferSlot? = null
  // publishing guards against re-entry; a nested publish() only sets republish, and the outer loop
  // then renders again.
  private var publishing = false
  private var republish = false
  // A null snapshot forces a full rebind on the next render().
  private var lastSections: SectionValues? = null
  private var lastTopBar: TopBarValues? = null

  // The toolbar must be set and added before applyExposure() runs.
  init {
    toolbar = topBar
    addView(topBar)
    applyExposure()
  }

  val pointerEnvironment: ReverbEnvironment get() = environment

  val listViewport: NativeSourceRecyclerView? get() = list?.list

  val sectionContent: ReverbSettingsSectionListView? get() = list

  val sourceFocusEntryAllowed: Boolean get() = inputAllowed || hydrationBackAllowed

  val inputAllowed: Boolean
    get() = owner.acceptsInput(owner.draft.state.activation)

  // Requires the owner's view to be attached and to hold window focus, and the owner to allow
  // navigation while hydrating for the current activation.
  private val hydrationBackAllowed: Boolean
    get() {
      val owner = owner
      val activation = owner.draft.state.activation
      val view = owner.view
      return view.isAttachedToWindow && view.hasWindowFocus() &&
        owner.canNavigateWhileHydrating(activation)
    }

  // Offers the whole subtree when input is allowed, only the navigation button while only
  // hydration back navigation is allowed, and nothing otherwise.
  override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
    if (inputAllowed) {
      super.addFocusables(views, direction, focusableMode)
    } else if (hydrationBackAllowed) {
      topBar.navigation.addFocusables(views, direction, focusableMode)
    }
  }

  // Without full input, only the navigation visual or a direct child of it is admitted, and only
  // while hydration back navigation is allowed.
  override fun admitsSurfaceInput(target: View): Boolean {
    if (inputAllowed) return true
    val visual = topBar.navigation.visual
    return (target === visual || target.parent === visual) && hydrationBackAllowed
  }

  override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean =
    when {
      inputAllowed -> super.onRequestFocusInDescendants(direction, previouslyFocusedRect)
      hydrationBackAllowed -> topBar.navigation.visual.requestFocus(direction)
      else -> false
    }

  // The order matters: dropdowns are dismissed against the old focus retention before the input is
  // replaced, and draft changes happen before publish().
  fun bind(input: NativeSettingsScreenInput, sourceEnvironment: ReverbEnvironment) {
    val active = input.active
    // A closed screen ignores new input entirely.
    if (closed) return
    if (
      !active ||
      this.input.focusRetention != input.focusRetention
    ) {
      dismissAudioChoices()
    }
    this.input = input
    // Compared by identity. A new source environment also recolours the viewport's overscroll
    // glow.
    if (this.sourceEnvironment !== sourceEnvironment) {
      this.sourceEnvironment = sourceEnvironment
      this.environment = if (!sourceEnvironment.settingsTextContrast) {
        ReverbEnvironment(sourceEnvironment.theme, true)
      } else {
        sourceEnvironment
      }
      listViewport?.sourceOverscroll?.setGlowColor(
        this.environment.theme.palette.onSurfaceVariant,
      )
    }
    val owner = owner
    val draft = owner.draft
    // When the owner is closed, draft state is left untouched, but a started screen still
    // publishes.
    if (!owner.closed) {
      if (!active) {
        owner.cancelAutoStartPermissionRequest()
      }
      // Permission flags are refreshed only when the screen turns active while the draft
      // presentation is not yet active.
      if (active && !draft.state.active) {
        owner.allFilesAllowed = hasAllFilesAccess()
        owner.audioReadAllowed = hasRecordingAudioReadPermission(owner.context)
      }
      // Runs only on a real change of activity, and only for a live draft.
      if (draft.alive && draft.active != active) {
        draft.active = active
        // A fresh token invalidates actions issued for the previous activation.
        draft.activation = Any()
        draft.interactionReady = false
        val directoryPicker = draft.directoryPicker
        directoryPicker.panelActive = active
        if (!active) {
          directoryPicker.pendingTreeUri = null
          // On deactivation, a pending tree URI is dropped and retired takes the current
          // awaitingResult value.
          directoryPicker.retired = directoryPicker.awaitingResult
        }
        if (!active) {
          val restoration = draft.restoration
          restoration.draft = null
          restoration.autoStartAfterRestart = null
          // Deactivating with no persistence in progress undoes unsaved edits and clears the theme
          // preview.
          if (draft.persistence == null) {
            draft.undoDraft()
            draft.onThemePreview(null)
          }
        } else if (active && draft.hydrated && draft.persistence == null && draft.unsaved) {
          draft.interactionReady = true
        }
        draft.publish()
      }
    }
    if (started) publish()
  }

  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (started && owner.ownsHydrationBack) publish()
  }

  fun dismissAudioChoices() {
    sections.recordings.forEach { (it.choices.dropdowns as DropdownGroup).dismiss() }
  }

  // Re-entrant calls, such as one from a structureChanged() listener during render(), set
  // republish. The loop then renders again until no request remains or the screen closes. Example:
  // one nested call gives exactly two render() passes.
  fun publish() {
    if (closed) return
    if (publishing) {
      republish = true
      return
    }
    publishing = true
    try {
      do {
        republish = false
        render()
      } while (republish && !closed)
    } finally {
      publishing = false
    }
  }

  // Reads everything from the owner on each pass and uses the snapshot comparisons to skip
  // unchanged work, so it is meant to be called often.
  fun render() {
    val owner = owner
    val draft = owner.draft
    val interaction = owner.notificationDurationInteraction
    val calibration = owner.calibrationBinding
    val editor = owner.quickTileEditorState
    val draftState = draft.state
    val settingsActive = draftState.active
    val activation = draftState.activation
    val inputAllowed = inputAllowed
    val hydrationBackAllowed = hydrationBackAllowed
    // Open audio dropdowns are closed whenever input is not allowed or the lifecycle is below
    // RESUMED.
    if (!inputAllowed || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
      dismissAudioChoices()
    }
    // System back is captured while the owner holds hydration back but cannot navigate, or while
    // an active draft has unsaved, persisting, editor, calibration or pending duration work. Those
    // presses go to the owner's navigateBack(), where unsaved changes need a second press.
    editorBack.isEnabled =
      owner.ownsHydrationBack && !owner.canNavigateWhileHydrating(activation) ||
      settingsActive && (
      draftState.hasUnsavedChanges ||
        draftState.persisting ||
        editor.editorOpen ||
        calibration.controller.running ||
        interaction.pending
    )
    val focusRetention = input.focusRetention
    // Compared by identity, so an equal but different BufferSlot instance still counts as a new
    // focus target.
    if (!focusKeyInitialized || previousFocusBuffer !== focusRetention) {
      focusKeyInitialized = true
      previousFocusBuffer = focusRetention
      if (focusRetention != null) pendingRetentionFocus = true
    }

    // The data class equality means the bar is rebound only when a field differs. activation is a
    // plain Any, so its equality is by identity.
    val topBarValues = TopBarValues(
      activation = activation,
      changed = draftState.hasUnsavedChanges,
      persisting = draftState.persisting,
      calibrating = calibration.controller.running,
      tileOpen = editor.editorOpen,
      durationPending = interaction.pending,
      backHint = owner.backHint,
      environment = environment,
      autoStartPermissionPending = owner.autoStartPermissionRequest != null,
      editorsEnabled = inputAllowed,
      navigationEnabled = inputAllowed || hydrationBackAllowed,
    )
    val topBar = topBar
    if (lastTopBar != topBarValues) {
      lastTopBar = topBarValues
      val barEnvironment = environment
      // The callbacks capture this snapshot's activation, so a press after reactivation carries
      // the old token. topBarUndoOrBack() then checks it with acceptsInput().
      val onNavigate = { topBarUndoOrBack(topBarValues.activation) }
      val onDone = { owner.done(topBarValues.activation) }
      val barTheme = barEnvironment.theme
      val barDensity = barTheme.density.density
      val barPalette = barTheme.palette
      val onSurface = barPalette.onSurface
      val chrome = topBar.chrome
      val style = topBar.style
      // A grain value of 1f is used when the palette has no surface preset.
      chrome.bind(style.grainSeed, barPalette.background, barPalette.surfacePreset?.backgroundGrain ?: 1f)
      val contentClipView = topBar.contentClipView
      // The clip view is laid out again only when density or toolbar style changed.
      if (contentClipView.density != barDensity || contentClipView.toolbarStyle != style) {
        contentClipView.density = barDensity
        contentClipView.toolbarStyle = style
        contentClipView.requestLayout()
      }
      val barContent = topBar.content
      val toolbars = ReverbDesign.appearance.toolbars
      // The bar content's fields are cast to the title paragraph, its Context and the two icon
      // actions. These casts fail if the content holds other types.
      val title = barContent.mRootNode as ParagraphView
      barEnvironment.bindParagraphStyle(title, toolbars.centeredTitleRole, onSurface)
      val barContext = barContent.mMetadataList as Context
      title.text = barContext.getString(R.string.settings_title)
      val navigation = barContent.mEmojiCharArray as ReverbTopBarIconAction
      // Unsaved changes turn navigation into Undo with the undo description; otherwise it shows
      // Back.
      val icon = if (topBarValues.changed) ReverbIcon.Undo else ReverbIcon.Back
      navigation.setDescription(barContext.getString(
        if (topBarValues.changed) R.string.undo else R.string.onboarding_back,
      ))
      // The drawable is rebuilt only when the glyph changes, using the action's own density and
      // sampled tint.
      if (navigation.glyph != icon) {
        navigation.glyph = icon
        val iconDensity = navigation.environment.theme.density.density
        navigation.setGlyph(
          ReverbIconDrawable(icon, iconDensity, navigation.sampledIconTint),
          navigation.sampledIconTint,
        )
      }
      val tone = NativeToolbarActionTone.MUTED
      // Navigation stays usable during hydration back. The done action that follows requires
      // input, unsaved changes, and none of persisting, calibrating, an open tile editor, a
      // pending duration or a pending auto-start permission request.
      navigation.bind(barEnvironment, topBarValues.navigationEnabled, tone, onNavigate)
      (barContent.mTypeface as ReverbTopBarIconAction).bind(
        barEnvironment,
        inputAllowed && topBarValues.changed && !topBarValues.persisting && !topBarValues.calibrating &&
          !topBarValues.tileOpen && !topBarValues.durationPending && !topBarValues.autoStartPermissionPending,
        tone,
        onDone,
      )
      topBar.backHint.bind(topBar.toolbarStyle, onSurface, topBarValues.backHint)
      topBar.requestLayout()
    }
    // Insets are pushed on every pass. The bottom inset is kept separately in bottomInset.
    val windowInsets = input.insets
    val topBarInsets = NativeTopBarInsets(windowInsets.left, windowInsets.top, windowInsets.right)
    topBar.setRemainingWindowInsets(topBarInsets)

    val nextEnvironment = environment
    val nextInsets = input.insets.bottom
    // Loading means active but not yet interaction-ready.
    val loading = settingsActive && !draftState.interactionReady
    // The old superclass values are read before they are overwritten, so the three change flags
    // compare old state with new state.
    val oldEnvironment = appliedEnvironment
    val theme = nextEnvironment.theme
    val palette = theme.palette
    val oldSurfaceChanged = oldEnvironment.theme.density != theme.density ||
      this.insets != topBarInsets || bottomInset != nextInsets
    val oldEnvironmentChanged = oldEnvironment.theme.palette.primary != palette.primary
    val oldInputChanged = inputsAllowed != inputAllowed ||
      hydrationPending != loading ||
      loadingBackAllowed != hydrationBackAllowed
    appliedEnvironment = nextEnvironment
    this.insets = topBarInsets
    bottomInset = nextInsets
    inputsAllowed = inputAllowed
    hydrationPending = loading
    loadingBackAllowed = hydrationBackAllowed
    // applyExposure() reruns only when one of the input-related flags changed.
    if (oldInputChanged) applyExposure()
    val current = progress
    // The indicator is created on first need; afterwards only a change of primary colour recolours
    // it. It is removed as soon as loading ends.
    if (loading) {
      if (current == null) {
        val scale = NativeViewAnimatorScale(context)
        val created = NativeCircularProgress(
          context,
          palette.primary,
          frames,
          animationScope,
          scale::read,
          4f,
        )
        // Announced politely by accessibility services while it is shown.
        created.isScreenReaderFocusable = true
        created.accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        addView(created)
        progress = created
      } else if (oldEnvironmentChanged) {
        current.setColor(palette.primary)
      }
      progress?.bindSurfacePreset(palette.surfacePreset)
    } else if (current != null) {
      removeView(current)
      progress = null
    }
    if (oldSurfaceChanged) requestLayout()

    var content = list
    val tileEditorPublication = tileEditorPublication
    // Without a hydrated draft, the list is closed, and its scroll position is kept for the next
    // list. A pending position is used when its mutex is null; otherwise the placed position,
    // otherwise position 0 with offset 0.
    if (!draftState.hydrated) {
      if (content != null) {
        val pendingPosition = content.pendingPosition
        val placed = content.placedPosition()
        val pending = if (pendingPosition.mutex == null) {
          pendingPosition.currentMutator as NativeListSavedPosition?
        } else {
          null
        }
        savedPosition = pending ?: placed ?: NativeListSavedPosition(0, 0)
        // The list is detached from the layout before it is closed.
        setSettingsList(null)
        content.close()
      }
      list = null
      listGateNodes = emptyList()
      lastSections = null
      tileEditorPublication.attached = false
      tileEditorPublication.savedCallback = null
      tileEditorPublication.failedCallback = null
      tileEditorPublication.visible = false
      // Listeners hear of the removed list. The early return skips all section binding.
      structureChanged()
      return
    }

    // A new list restores savedPosition, and clearing lastSections forces a full bind below.
    if (content == null) {
      content = ReverbSettingsSectionListView(
        context,
        sections,
        environment,
        savedPosition,
        ::structureChanged,
      )
      listGateNodes = listOf(NativeDragPhaseNode(content, { this.inputAllowed }, 1.toByte()))
      list = content
      setSettingsList(content)
      lastSections = null
      structureChanged()
    }
    val listView = content.list
    val adapter = content.rows
    val sectionValues = SectionValues(
      state = draftState,
      errors = owner.errors,
      path = owner.exportPathText,
      canMove = owner.canMove,
      commitBlocked = owner.settingsCommitBlocked,
      batteryRestricted = owner.batteryOptimizationRestricted,
      notificationBlocked = owner.resumeNotificationBlocked,
      restartAccessMissing = owner.restartAccessMissing,
      allFilesAllowed = owner.allFilesAllowed,
      audioReadAllowed = owner.audioReadAllowed,
      autoStartChoice = owner.autoStartChoice,
      environment = environment,
      focus = input.focusRetention,
    )
    val editorTarget = editor.target
    val deleting = editor.deleting
    val visible = editor.editorOpen
    // Changes are detected by identity for the target and deleting values. When the sections are
    // otherwise unchanged, only the quick-tiles row is rebound.
    val tileCallbacksChanged: Boolean
    if (tileEditorPublication.attached &&
      tileEditorPublication.savedCallback === editorTarget &&
      tileEditorPublication.failedCallback === deleting &&
      tileEditorPublication.visible == visible
    ) {
      tileCallbacksChanged = false
    } else {
      tileEditorPublication.attached = true
      tileEditorPublication.savedCallback = editorTarget
      tileEditorPublication.failedCallback = deleting
      tileEditorPublication.visible = visible
      tileCallbacksChanged = true
    }
    if (lastSections != sectionValues) {
      // This is also true on the first bind, because a null lastSections yields a null
      // environment. Recording views that are detached are then rebound directly.
      val environmentChanged = lastSections?.environment !== environment
      lastSections = sectionValues
      if (environmentChanged) {
        sections.recordings.forEach { recording ->
          if (!recording.view.isAttachedToWindow) recording.bind()
        }
      }
      // The restriction header row is shown when any of the three owner conditions holds.
      val shouldRestrict = owner.batteryOptimizationRestricted ||
        owner.resumeNotificationBlocked ||
        owner.restartAccessMissing
      val listEnvironment = environment
      check(!content.closed)
      content.environment = listEnvironment
      // Keeps 24 dp of bottom padding; for example, density 2.75 gives 66 px.
      val headerHeight = (listEnvironment.theme.density.density * 24f).roundToInt()
      if (listView.paddingBottom != headerHeight) {
        listView.setPadding(0, 0, 0, headerHeight)
      }
      // The first visible row and its top, measured from the list's top padding, are captured
      // before the keys change. The top is negative when the row is partly scrolled off.
      if (adapter.restricted != shouldRestrict) {
        val manager = content.manager
        val firstPosition = manager.findFirstVisibleItemPosition()
        val anchor = adapter.keys.getOrNull(firstPosition)
        val anchorView = manager.findViewByPosition(firstPosition)
        val anchorTop = if (anchorView != null) {
          manager.getDecoratedTop(anchorView) - content.list.paddingTop
        } else {
          null
        }
        adapter.restricted = shouldRestrict
        adapter.keys = if (shouldRestrict) {
          ReverbSettingsSectionKey.displayOrder
        } else {
          ReverbSettingsSectionKey.displayOrder.drop(1)
        }
        // The restriction header is the first row; keep the visible row in place.
        if (shouldRestrict) {
          adapter.notifyItemRangeInserted(0, 1)
        } else {
          adapter.notifyItemRangeRemoved(0, 1)
        }
        // Example: the anchor is at position 3 with top -40 and the header is added. newPosition
        // is 4, the saved offset is 40, and the scroll uses -40, so the row stays where it was.
        if (anchor != null && anchorTop != null) {
          val newPosition = adapter.keys.indexOf(anchor)
          if (newPosition >= 0) {
            val pendingPosition = content.pendingPosition
            pendingPosition.currentMutator = NativeListSavedPosition(newPosition, (-anchorTop).coerceAtLeast(0))
            pendingPosition.mutex = null
            manager.scrollToPositionWithOffset(newPosition, anchorTop)
          }
        }
      }
      // After a section change, the attached rows are bound with a null key rather than a single
      // section key.
      adapter.bindAttached(null)
    } else {
      if (tileCallbacksChanged) {
        check(!content.closed)
        adapter.bindAttached(ReverbSettingsSectionKey.QUICK_TILES)
      }
      // When the sections are unchanged, the skip controls of attached recordings are still
      // rebound each pass.
      sections.recordings
        .filter { recording -> recording.view.isAttachedToWindow }
        .forEach { recording ->
          recording.skip.bind(
            recording.silenceState(),
            environment,
            recording.silenceActions(),
          )
        }
    }
    if (pendingRetentionFocus) {
      pendingRetentionFocus = false
      // Row of the retention section, shifted by the restriction header when shown.
      val index = if (adapter.restricted) 2 else 1
      // Scrolling stops first, so an ongoing fling does not move the list away from the retention
      // row. The pending position is then set to match the scroll.
      listView.stopScroll()
      val pendingPosition = content.pendingPosition
      pendingPosition.currentMutator = NativeListSavedPosition(index, 0)
      pendingPosition.mutex = null
      content.manager.scrollToPositionWithOffset(index, 0)
    }
  }

  // Uses the activation captured by the caller. Without input, it only navigates back when
  // hydration navigation is allowed. Otherwise it undoes unsaved edits when nothing is in
  // progress, and falls back to navigateBack().
  private fun topBarUndoOrBack(activation: Any) {
    val owner = owner
    val draft = owner.draft
    if (!owner.acceptsInput(activation)) {
      val view = owner.view
      if (view.isAttachedToWindow && view.hasWindowFocus() &&
        owner.canNavigateWhileHydrating(activation)
      ) {
        owner.releaseInputFocus()
        owner.onBack()
      }
    } else if (draft.state.hasUnsavedChanges && !draft.state.persisting &&
      !owner.quickTileEditorState.editorOpen &&
      !owner.calibrationBinding.controller.running &&
      !owner.notificationDurationInteraction.pending
    ) {
      owner.undo()
    } else {
      owner.navigateBack(activation)
    }
  }

  // Returns the clip used for text semantics. The bar's clip view is clipped to its own size, the
  // bar itself is unclipped, and the bar's actions may supply a clip for their own views.
  fun sourceClip(view: View): NativeTextSemanticsClip {
    val topBar = topBar
    val unclipped = NativeTextSemanticsClip.Unclipped
    val clip = if (view == topBar.contentClipView) {
      NativeTextSemanticsClip.Rectangle(
        GeometryRect(
          0f,
          0f,
          topBar.contentClipView.width.toFloat(),
          topBar.contentClipView.height.toFloat(),
        ),
      )
    } else if (view == topBar) {
      unclipped
    } else {
      topBar.navigation.sourceClip(view) ?: topBar.done.sourceClip(view)
    }
    if (clip != null) return clip
    // Any other view is clipped to its own bounds only when it is the list viewport, an expansion
    // view, or its group layout's pointer content; all others are unclipped.
    val layout = view.parent as? NativeGroupLayout
    if (view != list?.list && view !is NativeExpansionView && layout?.pointerContent != view) {
      return unclipped
    }
    return NativeTextSemanticsClip.Rectangle(
      GeometryRect(0f, 0f, view.width.toFloat(), view.height.toFloat()),
    )
  }

  // Listeners are not told about changes after close.
  fun structureChanged() {
    if (closed) return
    changedNodes()
  }

  // Runs once. The back callback goes first, so system back stops reaching this screen; then each
  // resource is released even if an earlier step threw.
  override fun close() {
    if (closed) return
    closed = true
    editorBack.remove()
    var failure: Throwable? = null
    // Runs every close step and rethrows the first failure with the rest suppressed.
    fun attempt(block: () -> Unit) {
      try {
        block()
      } catch (e: Throwable) {
        val first = failure
        if (first == null) {
          failure = e
        } else if (first !== e) {
          first.addSuppressed(e)
        }
      }
    }
    attempt { deleteSheet.close() }
    attempt { list?.close() }
    // The list reference and gate nodes are cleared even when closing the list failed.
    list = null
    listGateNodes = emptyList()
    attempt { topBar.close() }
    attempt {
      setSettingsList(null)
      progress?.let(::removeView)
      progress = null
    }
    // The owner is closed last, after every view it might serve has been released.
    attempt { owner.close() }
    // Only the first failure is thrown, with later ones attached as suppressed.
    failure?.let { throw it }
  }

  // Snapshot of everything the sections display. Any field difference, including a new environment
  // or focus target, triggers a full section rebind.
  private data class SectionValues(
    val state: SettingsDraftPresentation,
    val errors: NativeSettingsRetentionErrors,
    val path: String,
    val canMove: Boolean,
    val commitBlocked: Boolean,
    val batteryRestricted: Boolean,
    val notificationBlocked: Boolean,
    val restartAccessMissing: Boolean,
    val allFilesAllowed: Boolean,
    val audioReadAllowed: Boolean,
    val autoStartChoice: AutoStartChoice,
    val environment: ReverbEnvironment,
    val focus: BufferSlot?,
  )

  // Snapshot of everything the top bar displays; render() rebinds the bar only when this differs
  // from the last snapshot.
  private data class TopBarValues(
    val activation: Any,
    val changed: Boolean,
    val persisting: Boolean,
    val calibrating: Boolean,
    val tileOpen: Boolean,
    val durationPending: Boolean,
    val backHint: Any?,
    val environment: ReverbEnvironment,
    val autoStartPermissionPending: Boolean,
    val editorsEnabled: Boolean,
    val navigationEnabled: Boolean,
  )
}
