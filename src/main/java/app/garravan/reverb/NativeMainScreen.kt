/*
 * The main screen of the window once onboarding is done: Home (the capture scaffold, whose body is
 * the capture content, or the permission placeholder while a required permission is missing),
 * with the Settings panel, the Library layer and the Incidents overlay above it, the feedback host
 * and the About dialog. NativeMainNavigationState holds which of them are open. Every change goes
 * through navigate or requestRender, and render builds, binds or closes the parts to match it.
 * A vertical drag on Home opens Settings from its upper part (dragging down) or the Library from
 * its lower part (dragging up); each panel has a NativeMainPanelMotion with predictive back.
 * Pointer input is routed through MainPointerGeometry, and the accessibility nodes of all layers
 * come from one NativeMainAccessibility.
 */
package app.garravan.reverb

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import androidx.core.view.WindowInsetsCompat
import app.garravan.reverb.nativeui.AboutContentAppearance
import app.garravan.reverb.nativeui.NativeAppFeedbackHostView
import app.garravan.reverb.nativeui.NativeIncidentsPointerBinding
import app.garravan.reverb.nativeui.NativeIncidentsScreenView
import app.garravan.reverb.nativeui.NativeLibraryPointerBinding
import app.garravan.reverb.nativeui.NativeLibraryScreenInput
import app.garravan.reverb.nativeui.NativeMainLibraryLayer
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import app.garravan.reverb.nativeui.NativePermissionRequiredView
import app.garravan.reverb.nativeui.NativeSettingsInsets
import app.garravan.reverb.nativeui.NativeSettingsPointerBinding
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.NativeSettingsScreenInput
import app.garravan.reverb.nativeui.NativeWindowTextAccessibilityOwner
import app.garravan.reverb.nativeui.ReverbAboutDialog
import app.garravan.reverb.nativeui.ReverbAppTopBarActions
import app.garravan.reverb.nativeui.ReverbHomeScaffoldView
import app.garravan.reverb.nativeui.ReverbLibraryScreenContent
import app.garravan.reverb.nativeui.ReverbLibraryToolbarView
import app.garravan.reverb.nativeui.ReverbViewEnvironment
import garravan.ui.components.NativeBackdropBinding
import garravan.ui.components.NativeTextSurface
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeDragPhaseNode
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.reverb.AboutInputGeometry
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbLibraryInsets
import garravan.ui.reverb.ReverbMainFeedbackLayer
import garravan.ui.reverb.ReverbScaffoldInsets
import garravan.ui.reverb.home.PermissionContent
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import java.util.IdentityHashMap
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * processor is the pointer geometry of this screen; init makes this view its owner, so it serves
 * one screen only.
 */
@Suppress("LeakingThis")
class NativeMainScreenView internal constructor(
    context: Context,
    environment: ReverbEnvironment,
    input: NativeMainScreenInput,
    private val activity: MainActivity,
    private val backDispatcher: OnBackPressedDispatcher,
    hostScope: CoroutineScope,
    private val accessibilityManager: NativeActivityAccessibilityManager,
    private val page: NativeActivityContentView,
    private val text: OnboardingPointerGeometry,
    restoredState: NativeMainScreenSavedState?,
    private val openApplicationSettings: () -> Unit,
    private val onThemeChanged: () -> Unit,
    registerDirectoryResult: (Result<String?>) -> Unit,
    private val clearFocus: () -> Unit,
    processor: MainPointerGeometry,
) : NativePagerTouchRoot(
    context,
    processor.coordinates::rootToScreen,
    processor.coordinates::coordinates,
    processor.layout,
    processor.coordinates::begin,
    false,
), AutoCloseable {
    internal val pointer = processor
    internal var environment = environment
    var input = input
    var closed = false
    /** Set by the host before its first requestRender; renders wait for it. */
    var started = false
    /** The token of the playback request being delivered to the Library, or null. */
    var playbackRequestToken: String? = null
    var windowInsets: WindowInsetsCompat = WindowInsetsCompat.Builder().build()
        private set

    /** A child of the host's job, so close cancels only this screen's work. */
    val scope = CoroutineScope(hostScope.coroutineContext + SupervisorJob(hostScope.coroutineContext[Job]))
    private val frames = requireNotNull(scope.coroutineContext[MonotonicFrameClock.Key])
    private val restored = restoredState ?: NativeMainScreenSavedState()

    val navigation = NativeMainNavigationState().apply {
        val saved = restored.navigation
        showSettings = saved.showSettings
        settingsBufferTargetCode = saved.settingsBufferTargetCode
        showAboutDialog = saved.showAboutDialog
        showIncidents = saved.showIncidents
        showLibrary = saved.showLibrary
    }
    private var rendering = false
    private var renderAgain = false

    /** Views whose text is clipped to their own bounds, each with the lease that registered it. */
    val clipLeases = IdentityHashMap<View, Any>()
    /** One shell hit layout per toolbar view, kept for the view's lifetime. */
    val shellLayouts = IdentityHashMap<View, NativeViewPointerHitLayout>()
    /** The layers in the order they are drawn and hit-tested (the last one on top). */
    var drawOrder: List<View> = emptyList()
        private set
    val inputOrder: List<View> get() = drawOrder

    var hasIncidentAlert = false
    var librarySnapshot: List<RecordingEntity> = emptyList()
    var libraryRefreshGeneration = 0
    var libraryInlineModal = false
    var orderedLibraryBackdrop = false
    var directoryRegistration: NativeDirectoryPickerRegistration? = null
        private set
    private var settingsBottomInset = 0

    private val sourceClip = `NativeMainScreenView$source$2`(1, this, NativeMainScreenView::class.java, "sourceClip", "sourceClip(Landroid/view/View;)Lgarravan/ui/text/view/NativeTextSemanticsClip;", 0)
    val source = NativeMainAccessibility(
        page,
        this,
        { drawOrder },
        { false },
        sourceClip,
        NativeMainScreenViewLambda10(this),
        `NativeMainScreenView$source$1`(1, this, NativeMainScreenView::class.java, "sourceEnabled", "sourceEnabled(Landroid/view/View;)Z", 0),
    )
    private val clipPolicy = NativeTextSemanticsClipPolicy { view -> sourceClip(view) }
    private val textWindow = NativeWindowTextAccessibilityOwner(page, clipPolicy, { null }, null)
    private val scrollEvents = text.openScrollEvents(scope, ::requestRender, {})
    private var buttonHost: NativeMaterialButtonHost? = null
    private var viewEnvironmentSource: ReverbEnvironment? = null
    private var viewEnvironmentCache: ReverbViewEnvironment? = null
    /** Rebuilt only when the window's environment changes, so parts compare it by identity. */
    private val viewEnvironment: ReverbViewEnvironment
        get() = viewEnvironmentCache?.takeIf { viewEnvironmentSource === environment }
            ?: environment.viewEnvironment().also {
                viewEnvironmentSource = environment
                viewEnvironmentCache = it
            }

    private val libraryRefresh = `NativeMainScreenView$libraryInput$4`(0, this, NativeMainScreenView::class.java, "refreshLibrarySnapshot", "refreshLibrarySnapshot()V", 0)
    private val libraryCallbacks = NativeLibraryCallbacks(
        NativeMainScreenFunction1(this, 6),
        NativeMainScreenFunction1(this, 7),
        NativeMainScreenFunction1(this, 8),
        libraryRefresh,
        NativeMainScreenFunction1(this, 9),
    )
    // The Library's top-bar actions are built once, since its input compares them by identity.
    private val libraryBrand = NativeMainScreenViewExternalSyntheticLambda36(this, 0)
    private val libraryIncidents = NativeMainScreenViewExternalSyntheticLambda46(this, 0)
    private val librarySettings = NativeMainScreenViewExternalSyntheticLambda47(this, 0)
    private val libraryDismiss = NativeMainScreenViewExternalSyntheticLambda48(this, 0)

    internal val settingsMotion = NativeMainPanelMotion(
        navigation.showSettings, scope, backDispatcher, activity,
        `NativeMainScreenView$settingsMotion$1`(0, this, NativeMainScreenView::class.java, "motionChanged", "motionChanged()V", 0) as () -> Unit,
        false,
    )
    internal val libraryMotion = NativeMainPanelMotion(
        navigation.showLibrary, scope, backDispatcher, activity,
        `NativeMainScreenView$libraryMotion$1`(0, this, NativeMainScreenView::class.java, "motionChanged", "motionChanged()V", 0, 0) as () -> Unit,
        true,
    )

    // Home's top bar: the brand opens About, the icons open Incidents and Settings.
    private val homeActions = ReverbAppTopBarActions(
        { navigate { it.showAboutDialog = true } },
        NativeMainScreenViewLambda30(this),
        NativeMainScreenViewLambda31(this),
        null,
    )
    private val settingsBack = NativeMainScreenViewLambda26(this)

    // Home: the scaffold with the top bar, and the vertical drag that opens the two panels.
    val home = ReverbHomeScaffoldView(context, environment, homeActions, hasIncidentAlert, scaffoldInsets(), this)
    private val vertical = NativeHomeVerticalDrag(
        NativeMainScreenViewLambda14(context),
        NativeMainScreenViewLambda15(this),
        NativeMainScreenViewLambda16(this),
        NativeMainScreenViewLambda2(this),
        NativeMainScreenViewLambda3(this),
    )
    val homePointer = NativeHomePointerBinding(
        home,
        pointer.coordinates,
        NativeMainScreenViewExternalSyntheticLambda4(this, 0),
        vertical,
        NativeMainScreenViewExternalSyntheticLambda5(this, 0),
        NativeMainScreenFunction1(this, 12),
    )
    private var captureOwner: NativeCaptureUiOwner? = null
    private var captureCollector: Job? = null
    var captureContent: NativeCaptureContentView? = null
        private set
    var permissionContent: NativePermissionRequiredView? = null
        private set

    var settings: NativeSettingsScreenContent? = null
        private set
    var settingsPointer: NativeSettingsPointerBinding? = null
        private set
    /** Settings' own page backdrop, so that Home does not show between its cards. */
    private var settingsBackdrop: NativeBackdropBinding? = null

    var library: ReverbLibraryScreenContent? = null
        private set
    var libraryLayer: NativeMainLibraryLayer? = null
        private set
    internal var libraryPointer: NativeLibraryPointerBinding? = null
        private set
    internal val libraryToolbar: ReverbLibraryToolbarView? get() = library?.toolbar
    var libraryToolbarText: AutoCloseable? = null
        private set

    private val incidentsOwner = NativeIncidentsScreenOwner(
        context, scope, navigation.showIncidents,
        NativeMainScreenViewLambda1(this),
        { alert ->
            hasIncidentAlert = alert
            requestRender()
        },
    )
    internal val incidents = NativeIncidentsScreenView(
        context, environment, incidentsOwner, scope, activity, backDispatcher, this, text, source,
        NativeMainScreenViewLambda13(this), scrollEvents, restored.incidentsPosition, { true },
    )
    val incidentsPointer = NativeIncidentsPointerBinding(incidents, pointer.coordinates, frames, scope, DurablePcmPinsUnaryLambda(20))

    val feedback = NativeAppFeedbackHostView(
        context, environment, page, activity, scope, accessibilityManager, text,
        { target: View -> source.node(target) },
    )
    private var about: ReverbAboutDialog? = null
    private val preDraw = NativeMainScreenPreDrawListener(this, 0)

    init {
        pointer.owner = this
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (android.os.Build.VERSION.SDK_INT >= 29) NativeMainScreenViewApiModelOutline0.m(this)
        addView(home, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(incidents, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(feedback, FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        directoryRegistration = activity.registerDirectoryPicker { result ->
            settings?.owner?.applyDirectoryResult(result.getOrNull())
        }
        viewTreeObserver.addOnPreDrawListener(preDraw)
        refreshLibrarySnapshot()
    }

    /** The panels' offsets follow the height, so a new size renders again. */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != oldh) post(::requestRender)
    }

    /** Applies a change to the navigation state and renders it; a closed screen ignores it. */
    fun navigate(change: (NativeMainNavigationState) -> Any?) {
        if (closed) return
        change(navigation)
        requestRender()
    }

    /**
     * Renders now; a call made while rendering asks the running pass for one more, so the last
     * state always wins. Nothing renders before the host has started the screen, so callbacks
     * raised while the parts are being built find a complete screen.
     */
    fun requestRender() {
        if (closed || !started) return
        if (rendering) {
            renderAgain = true
            return
        }
        rendering = true
        try {
            do {
                renderAgain = false
                render()
            } while (renderAgain && !closed)
        } finally {
            rendering = false
        }
    }

    /** A panel moved: its layer follows the new progress, and a closed panel may be dropped. */
    fun motionChanged() {
        if (closed) return
        requestRender()
    }

    fun setWindowInsets(insets: WindowInsetsCompat) {
        windowInsets = insets
        incidents.setWindowInsets(insets)
        updateSettingsBottomInset()
        requestRender()
    }

    fun dpFloat(dp: Int = 48): Float = dp * environment.theme.density.density

    /** The Settings panel's input: active while shown, with the buffer it was opened for. */
    fun settingsInput(): NativeSettingsScreenInput {
        val safe = windowInsets.getInsets(SAFE_TYPES)
        return NativeSettingsScreenInput(
            navigation.settingsPanelActive,
            ReverbService.BufferSlot.fromStorageCode(navigation.settingsBufferTargetCode),
            NativeSettingsInsets(safe.left, safe.top, safe.right, settingsBottomInset),
        )
    }

    /**
     * The bottom inset of the panels follows the keyboard while it shows and the navigation bar
     * otherwise. Returns whether it changed.
     */
    fun updateSettingsBottomInset(): Boolean {
        val bottom = maxOf(
            windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom,
            windowInsets.getInsets(SAFE_TYPES).bottom,
        )
        if (bottom == settingsBottomInset) return false
        settingsBottomInset = bottom
        return true
    }

    /** The Library's input: the current snapshot, the callbacks and the top-bar actions. */
    fun libraryInput(): NativeLibraryScreenInput {
        val safe = windowInsets.getInsets(SAFE_TYPES)
        return NativeLibraryScreenInput(
            NativeLibraryInput(navigation.libraryActive, librarySnapshot, libraryCallbacks),
            hasIncidentAlert,
            ReverbLibraryInsets(safe.left, safe.right, settingsBottomInset),
            libraryBrand,
            libraryIncidents,
            librarySettings,
            libraryDismiss,
        )
    }

    /** Lists the known recordings first and then the refreshed catalog. */
    fun refreshLibrarySnapshot() = libraryRefresh.invoke()

    /** A save's result is shown on Home only while the feedback host may deliver. */
    fun saveFeedbackVisible(): Boolean =
        !closed && navigation.feedbackPlacement(libraryMotion.presentedProgress).deliveryAllowed

    /** The button host of this screen's controls, rebuilt when the environment changes. */
    internal fun materialButtons(): NativeMaterialButtonHost {
        val viewEnvironment = viewEnvironment
        buttonHost?.takeIf { it.environment === viewEnvironment }?.let { return it }
        @Suppress("UNCHECKED_CAST")
        return NativeMaterialButtonHost(
            viewEnvironment,
            this,
            DurablePcmPinsUnaryLambda(20),
            textWindow.cursor,
            textWindow.geometry(clipPolicy),
            NativeMainScreenViewExternalSyntheticLambda50(this) as (View, Float) -> garravan.ui.text.view.NativeSourceAccessibilityNode,
            NativeMainScreenViewExternalSyntheticLambda51(this) as (View) -> AutoCloseable,
            { view, nodes, children, contains ->
                AboutInputGeometry.Hit(nodes as List<NativeDragPhaseNode>, view, this, children, contains ?: { true })
            },
            { children, start, descriptor ->
                source.retainPresentSemanticChildren(children as ArrayList<View>, start as Int, descriptor as (View) -> View?)
            },
            source,
        ).also { buttonHost = it }
    }

    /** Keeps the layer order and the Library's backdrop in step with its inline modal. */
    fun updateSurfaceAdmission() {
        updateDrawOrder()
        homePointer.refresh()
        libraryPointer?.refresh()
    }

    fun View.belongsTo(root: ViewGroup): Boolean = Matrix.belongsTo(this, root)

    private fun render() {
        val environment = environment
        val viewEnvironment = viewEnvironment
        val safe = windowInsets.getInsets(SAFE_TYPES)
        // Home: its body is the capture content once the required permissions are granted.
        home.bindShell(homeActions, hasIncidentAlert, scaffoldInsets())
        if (input.permissionsGranted) {
            permissionContent?.let { permissionContent = null; home.setBody(null); it.close() }
            val content = captureContent ?: createCapture(viewEnvironment).also {
                captureContent = it
                home.setBody(it)
            }
            content.bind(content.owner.state.value, viewEnvironment)
        } else {
            captureContent?.let { captureContent = null; captureCollector?.cancel(); home.setBody(null); it.close() }
            captureOwner?.let { captureOwner = null; it.close() }
            permissionContent ?: createPermissionPlaceholder().also {
                permissionContent = it
                home.setBody(it)
            }
        }

        // Settings: present while shown, dragged or still moving.
        val settingsDragging = navigation.dragTarget == NativeMainPanel.SETTINGS
        settingsMotion.bind(
            navigation.showSettings,
            settingsDragging,
            navigation.settingsDragProgress,
            navigation.settingsPanelActive && !settingsDragging,
            settingsBack,
        )
        val settingsProgress = settingsMotion.presentedProgress
        navigation.settingsRetained = navigation.showSettings || settingsDragging || settingsProgress > 0f
        if (navigation.settingsRetained) {
            val panel = settings ?: createSettings().also { settings = it }
            panel.bind(settingsInput(), environment)
            settingsBackdrop?.let { environment.theme.appearance.backdrops.bindPage(it, environment.theme.palette) }
            panel.translationY = -(1f - settingsProgress) * height
            panel.visibility = if (settingsProgress > 0f || navigation.showSettings) VISIBLE else INVISIBLE
            settingsPointer?.refresh()
        } else {
            closeSettings()
        }

        // Library: the layer slides up from the bottom; its toolbar follows it.
        val libraryDragging = navigation.dragTarget == NativeMainPanel.LIBRARY
        libraryMotion.bind(
            navigation.showLibrary,
            libraryDragging,
            navigation.libraryDragProgress,
            navigation.libraryBackEnabled && !libraryDragging,
            { libraryDismiss() },
        )
        val libraryProgress = libraryMotion.presentedProgress
        navigation.libraryRetained = navigation.showLibrary || libraryDragging || libraryProgress > 0f
        if (navigation.libraryRetained) {
            val content = library ?: createLibrary(viewEnvironment)
            content.bind(libraryInput(), environment)
            libraryLayer?.let { layer ->
                layer.statusTop = safe.top
                layer.contentTop = safe.top
                layer.progress = libraryProgress
                layer.visibility = if (libraryProgress > 0f || navigation.showLibrary) VISIBLE else INVISIBLE
                layer.requestLayout()
            }
            libraryToolbar?.let { toolbar ->
                toolbar.translationY = (1f - libraryProgress) * height
                toolbar.visibility = libraryLayer?.visibility ?: INVISIBLE
            }
            libraryPointer?.refresh()
        } else {
            closeLibrary()
        }

        // Incidents run their own motion; the owner only learns whether they are open.
        incidentsOwner.bindNavigation(navigation.showIncidents, true)
        incidentsPointer.refresh()

        // About: a dialog of its own, shown while the flag is set.
        if (navigation.showAboutDialog) {
            if (about == null) {
                about = ReverbAboutDialog(page, aboutAppearance(), 0) { navigate { it.showAboutDialog = false } }.also { it.show() }
            }
        } else {
            about?.let { about = null; it.dismiss() }
        }

        // Feedback sits above the layer that shows, at the placement's distance from the bottom.
        val placement = navigation.feedbackPlacement(libraryProgress)
        feedback.bind(environment, placement.deliveryAllowed)
        (feedback.layoutParams as FrameLayout.LayoutParams).let { params ->
            val navigationBottom = if (placement.addNavigationBarBottom) safe.bottom else 0
            val bottom = (placement.bottomPaddingDp * environment.theme.density.density).roundToInt() + navigationBottom
            if (params.bottomMargin != bottom) {
                params.bottomMargin = bottom
                feedback.layoutParams = params
            }
        }
        updateDrawOrder()
        homePointer.refresh()
        requestLayout()
        invalidate()
    }

    /**
     * Sorts the layers by their height on screen; the feedback host goes just above the layer
     * that its placement names.
     */
    private fun updateDrawOrder() {
        val feedbackZ = when (navigation.feedbackPlacement(libraryMotion.presentedProgress).layer) {
            ReverbMainFeedbackLayer.INCIDENTS -> 3.5f
            ReverbMainFeedbackLayer.LIBRARY -> 2.75f
            else -> 1.5f
        }
        orderedLibraryBackdrop = library?.inlineBackdropVisible == true
        val layers = listOfNotNull<Pair<Float, Any>>(
            0f to home,
            settings?.let { 1f to it },
            libraryLayer?.let { 2f to it },
            // While the Library shows an inline modal, its backdrop covers the toolbar.
            libraryToolbar?.let { (if (orderedLibraryBackdrop) 1.9f else 2.5f) to it },
            3f to incidents,
            feedbackZ to feedback,
        ).sortedWith(`NativeMainScreenView$updateDrawOrder$$inlined$sortedBy$1`())
        layers.forEach { (z, view) -> (view as View).translationZ = z }
        drawOrder = layers.map { it.second as View }
    }

    private fun scaffoldInsets(): ReverbScaffoldInsets {
        val safe = windowInsets.getInsets(SAFE_TYPES)
        return ReverbScaffoldInsets(safe.top, safe.left, safe.right, safe.bottom)
    }

    private fun createCapture(viewEnvironment: ReverbViewEnvironment): NativeCaptureContentView {
        val owner = captureOwner ?: NativeCaptureUiOwner(
            context,
            activity,
            page,
            scope,
            ReverbService.BufferSlot.fromStorageCode(restored.selectedBufferCode ?: -1),
            true,
            accessibilityManager,
            ::saveFeedbackVisible,
            ::refreshLibrarySnapshot,
            NativeMainScreenViewLambda23(this, 0),
            { slot -> NativeMainScreenFunction1(this, 4).invoke(slot) },
        ).also { captureOwner = it }
        val content = NativeCaptureContentView(
            context,
            viewEnvironment,
            owner,
            activity,
            backDispatcher,
            scope,
            page,
            this,
            pointer.coordinates,
            textWindow,
            textWindow.geometry(clipPolicy),
            source::node,
            ::materialButtons,
            ::requestRender,
        )
        // Each new capture state is shown as it comes, in the window's current environment.
        captureCollector?.cancel()
        captureCollector = scope.launch {
            owner.state.collect { state ->
                if (captureContent === content) content.bind(state, this@NativeMainScreenView.viewEnvironment)
            }
        }
        return content
    }

    private fun createPermissionPlaceholder(): NativePermissionRequiredView {
        val host = materialButtons()
        return NativePermissionRequiredView(context, host, environment, openApplicationSettings, NativeMainScreenViewLambda23(this, 0)).also {
            it.content = PermissionContent(context, host, environment, openApplicationSettings, NativeMainScreenViewLambda23(this, 0))
            it.addView(it.content)
        }
    }

    private fun createSettings(): NativeSettingsScreenContent {
        @Suppress("UNCHECKED_CAST")
        val owner = NativeSettingsOwner(
            context,
            page,
            activity.lifecycleRegistry,
            scope,
            navigation.showSettings,
            (restored.settingsDraft ?: emptyList<Any?>()) as List<String>,
            (restored.directoryPicker ?: emptyList<Any?>()) as List<String>,
            restored.tileEditor as List<String>?,
            { navigation.settingsPanelActive },
            { mode -> activity.themePresentation.previewMode = mode; onThemeChanged() },
            clearFocus,
            NativeMainScreenViewLambda25(this),
            settingsBack,
        )
        val panel = NativeSettingsScreenContent(
            context,
            owner,
            settingsInput(),
            environment,
            activity,
            backDispatcher,
            this,
            frames,
            scope,
            `NativeMainScreenView$noNestedScroll$1`(),
            ::requestRender,
            restored.settingsPosition,
            { settingsPointer?.refresh() },
        )
        addView(panel, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        settingsBackdrop = environment.theme.appearance.backdrops.attachPage(panel, environment.theme.palette) {
            NativeTextSurface.invalidate(panel)
        }
        settingsPointer = NativeSettingsPointerBinding(panel, pointer.coordinates, frames, scope, DurablePcmPinsUnaryLambda(20))
        // Started once built: the owner redraws the panel and follows the lifecycle, which close() undoes;
        // its first reconciliation (hydration included) runs now, for a panel built already shown.
        owner.changed = panel::publish
        activity.lifecycleRegistry.addObserver(owner.lifecycleObserver)
        owner.started = true
        panel.started = true
        owner.draft.publish()
        return panel
    }

    private fun closeSettings() {
        val panel = settings ?: return
        settings = null
        settingsBackdrop = null
        settingsPointer?.let { settingsPointer = null; it.close() }
        removeView(panel)
        panel.close()
    }

    /**
     * The Library screen runs its own controller over the main screen's snapshot; its layer and
     * toolbar are children of this view.
     */
    private fun createLibrary(viewEnvironment: ReverbViewEnvironment): ReverbLibraryScreenContent {
        val content = ReverbLibraryScreenContent(
            context = context,
            environment = environment,
            input = libraryInput(),
            lifecycleOwner = activity,
            dispatcher = backDispatcher,
            accessibilityManager = accessibilityManager,
            inputRoot = this,
            frames = frames,
            animationScope = scope,
            nestedScroll = `NativeMainScreenView$noNestedScroll$1`(),
            savedPosition = restored.libraryPosition,
            windowText = text,
            sourceNode = source,
            scrollEvents = scrollEvents,
            onPresentation = NativeMainScreenFunction1(this, 10),
        )
        library = content
        val layer = NativeMainLibraryLayer(context, viewEnvironment, content)
        libraryLayer = layer
        addView(layer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(content.toolbar, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        libraryToolbarText = text.bindContent(content.toolbar, clipPolicy, {}, {})
        libraryPointer = NativeLibraryPointerBinding(content, pointer.coordinates, frames, scope) { false }
        return content
    }

    private fun closeLibrary() {
        val content = library ?: return
        library = null
        libraryPointer?.let { libraryPointer = null; it.close() }
        libraryToolbarText?.let { libraryToolbarText = null; it.close() }
        forgetShellLayouts(content.toolbar)
        removeView(content.toolbar)
        libraryLayer?.let { libraryLayer = null; removeView(it) }
        content.close()
    }

    private fun forgetShellLayouts(view: View) {
        shellLayouts.remove(view)
        if (view is ViewGroup) for (index in 0 until view.childCount) forgetShellLayouts(view.getChildAt(index))
    }

    private fun aboutAppearance(): AboutContentAppearance {
        val theme = environment.theme
        val typography = theme.appearance.typography
        return AboutContentAppearance(
            theme.palette,
            typography[NativeTypographyRole.HEADLINE_SMALL],
            typography[NativeTypographyRole.TITLE_SMALL],
            typography[NativeTypographyRole.BODY_MEDIUM],
            typography[NativeTypographyRole.BODY_SMALL],
            theme.density,
            theme.fontResolver as PlatformFontResolver,
        )
    }

    /**
     * Runs once; every part is closed even when an earlier one throws, and the first failure is
     * rethrown with the others suppressed.
     */
    override fun close() {
        if (closed) return
        closed = true
        var failure: Throwable? = null
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                val first = failure
                if (first == null) failure = error else if (first !== error) first.addSuppressed(error)
            }
        }
        attempt { viewTreeObserver.removeOnPreDrawListener(preDraw) }
        attempt { about?.let { about = null; it.dismiss() } }
        attempt { closeLibrary() }
        attempt { closeSettings() }
        attempt { captureContent?.let { captureContent = null; it.close() } }
        attempt { captureOwner?.let { captureOwner = null; it.close() } }
        attempt { permissionContent?.let { permissionContent = null; it.close() } }
        attempt { incidentsPointer.close() }
        attempt { incidents.close() }
        attempt { incidentsOwner.close() }
        attempt { feedback.close() }
        attempt { homePointer.close() }
        attempt { settingsMotion.close() }
        attempt { libraryMotion.close() }
        attempt { scrollEvents.close() }
        attempt { directoryRegistration?.let { directoryRegistration = null; it.close() } }
        attempt { cancelPointerInput() }
        attempt { scope.cancel() }
        failure?.let { throw it }
    }

    /**
     * Presents one Android view, such as the Library toolbar, as a node in the pointer hit-test
     * tree. Only click hosts get a node; children come topmost first.
     */
    class ShellLayout(private val screen: NativeMainScreenView, private val view: View) : NativeViewPointerHitLayout {
        override val nodes: List<NativeViewPhasePointerNode> =
            (view as? NativeClickPhaseHost)?.let { host ->
                listOf(NativeClickPhaseNode(view, host.nativeClickEndpoint, DurablePcmPinsUnaryLambda(20)))
            } ?: emptyList()

        // Views that are not visible or not attached are not placed.
        override val placed: Boolean get() = view.isAttachedToWindow && view.visibility == View.VISIBLE

        override val size: Size get() = Size(view.width.toFloat(), view.height.toFloat())

        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = (view as? ViewGroup)?.let { group ->
                (group.childCount - 1 downTo 0).map { index ->
                    val child = group.getChildAt(index)
                    screen.shellLayouts.getOrPut(child) { ShellLayout(screen, child) }
                }
            }.orEmpty()

        override fun screenToLocal(screen: Offset): Offset =
            this.screen.pointer.coordinates.coordinates(view).local(screen)

        override val minimumTouchTarget: Size
            get() = Size(screen.dpFloat(), screen.dpFloat())

        override fun withinLayerBounds(local: Offset): Boolean =
            (view as? NativePointerLayerShape)?.containsPointerLayer(local.x, local.y) ?: true
    }

    private companion object {
        // Status, navigation and caption bars, IME, display cutout and system overlays, as the
        // window's own layout uses.
        const val SAFE_TYPES = 655
    }
}

/** The view-level environment that the app's screen parts take, built from the window's theme. */
internal fun ReverbEnvironment.viewEnvironment(): ReverbViewEnvironment =
    ReverbViewEnvironment(theme.density, theme.fontResolver as PlatformFontResolver, theme.palette)
