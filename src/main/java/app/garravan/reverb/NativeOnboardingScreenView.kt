/*
 * Hosts a three-page onboarding flow as a pointer-root view: a horizontally paged viewport of page
 * content views above a footer with back and continue buttons and a page indicator. Pager
 * movement, state binding, back-gesture progress, layout and window-visibility changes all funnel
 * into publishState. That method rebuilds the footer when its inputs change, enables the back
 * callback, and decides which single page, if any, accepts interaction, reporting it through
 * actions.pageChanged. A predictive back gesture stores an OnboardingBackTarget on the navigation
 * object and slides the viewport over a preview of the previous page, then either commits by
 * scrolling there or cancels and removes the preview. All coroutines run under a SupervisorJob
 * that is a child of the caller's job, with a further input job that exists only while attached;
 * close releases every binding and then cancels that scope.
 */
package app.garravan.reverb

import android.content.Context
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.BackEventCompat
import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher
import garravan.ui.common.SlotHolder3
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.nativeui.OnboardingPageActions
import app.garravan.reverb.nativeui.OnboardingPageContentState
import app.garravan.reverb.nativeui.OnboardingPageContentView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.common.NativeHorizontalOverscroll
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeFloatingPredictiveMotion
import garravan.ui.components.NativeUiAppearance
import garravan.ui.components.NativeWindowInsetsBinding
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.input.phase.PhasePointerRoot
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.onboarding.FooterActions
import garravan.ui.reverb.onboarding.NativeOnboardingAccessibility
import garravan.ui.reverb.onboarding.NativeOnboardingPager
import garravan.ui.reverb.onboarding.NativeOnboardingPagerAccessibility
import garravan.ui.reverb.onboarding.NativeOnboardingPagerPhaseBinding
import garravan.ui.reverb.onboarding.NativeOnboardingPagerScrollOwner
import garravan.ui.reverb.onboarding.NativeOnboardingPlacedPagerViewport
import garravan.ui.reverb.onboarding.OnboardingFooterPresentation
import garravan.ui.reverb.onboarding.OnboardingFooterState
import garravan.ui.reverb.onboarding.OnboardingFooterView
import garravan.ui.reverb.onboarding.OnboardingPageTypography
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeOverscrollAxis
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.scroll.NativeVerticalScrollAccessibilityBinding
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.dp
import java.util.ArrayList
import java.util.IdentityHashMap

/**
 * The view hands itself to helpers such as windowText, accessibility and the pager callback before
 * construction finishes, which is why the leak warning is suppressed. The init block sets
 * pointer.root to this view, so one pointer geometry serves one screen.
 */
@Suppress("LeakingThis")
class NativeOnboardingScreenView(
    context: Context,
    private var environment: ReverbEnvironment,
    private var state: OnboardingPageContentState,
    private val lifecycleOwner: LifecycleOwner,
    private val actions: OnboardingPageActions,
    internal val onFinish: () -> Unit,
    internal val pointer: OnboardingPointerGeometry,
    scope: CoroutineScope,
    private val dispatcher: OnBackPressedDispatcher,
    private val restored: NativeOnboardingViewportSavedState,
    windowText: OnboardingPointerGeometry? = null,
) : PhasePointerRoot(
    context,
    { position -> (pointer.coordinates as NativeWindowPointerCoordinates).rootToScreen(position) },
    { view -> (pointer.coordinates as NativeWindowPointerCoordinates).coordinates(view as View) },
    pointer.rootLayout as NativeViewPointerHitLayout,
    { event -> (pointer.coordinates as NativeWindowPointerCoordinates).begin(event) },
    false,
),
    AutoCloseable {
    /**
     * Coroutine committing a finished back gesture; beginBack and cancelBack cancel it first, so
     * at most one commit runs at a time.
     */
    internal var backFrameJob: Job? = null
    /**
     * Set once by close; it makes close run only once and keeps the back callback disabled
     * afterwards.
     */
    internal var closed = false
    /**
     * Reset on attach and detach and set in onLayout, so publishState opens no page until the view
     * has been laid out since it was last attached.
     */
    private var contentLaidOut = false
    /**
     * inputJob and inputScope exist only between attach and detach; bindings read inputScope
     * through lambdas and see null while the view is detached.
     */
    private var inputJob: Job? = null
    internal var inputScope: CoroutineScope? = null
    /**
     * The preview page and its two handles are set together in beginBack and cleared together in
     * clearPreview.
     */
    internal var preview: OnboardingPageContentView? = null
    private var previewActions: AutoCloseable? = null
    private var previewText: AutoCloseable? = null
    /**
     * Being a child of the caller's job, it is cancelled along with the caller. As a
     * SupervisorJob, a failing child does not cancel its siblings.
     */
    private val ownerJob = SupervisorJob(scope.coroutineContext[Job])
    /**
     * Keeps the caller's context elements, such as the dispatcher and frame clock, but swaps in
     * ownerJob, so cancelling it in close stops only this view's work.
     */
    internal val scope = CoroutineScope(scope.coroutineContext + ownerJob)
    /**
     * Construction throws IllegalArgumentException unless the caller's scope carries a
     * MonotonicFrameClock; the clock is passed to the viewport and to every page.
     */
    internal val frames = requireNotNull(
        this.scope.coroutineContext[MonotonicFrameClock.Key],
    )
    private val density: DensityWithConverter = environment.theme.density
    /**
     * The code uses three fields through casts: mGlyphChecker holds the active
     * OnboardingBackTarget or null, mSpanFactory holds tokens of pending navigations, and
     * mMetadataRepo maps those tokens to cancel hooks.
     */
    internal val navigation = SlotHolder3(3.toByte())
    /**
     * Starts at -1, the same value publishState uses for "no page open", so nothing is reported
     * until a page actually opens.
     */
    private var reportedPage = -1
    private var safeDrawing = Rect()
    /**
     * onMeasure writes publishStride (content left edge), builtCount (content top) and
     * lastPublishedCount (page-area height), and onLayout reads them back; values carries the
     * density used for the padding.
     */
    private val screenLayout = OnboardingScreenLayout(density)
    /**
     * Holds the swipe edge reported by the last back progress event; applyMotion treats only 1 as
     * the right edge.
     */
    internal var backEdge = BACK_EDGE_NONE
    /**
     * While active, user scrolling is disabled and publishState opens no page.
     */
    internal val backMotion = NativeFloatingPredictiveMotion(false)
    internal val pager = NativeOnboardingPager(this.scope, density, ::pagerChanged)
    private val pageArea =
        FrameLayout(context).apply {
            clipChildren = false
            clipToPadding = false
        }
    /**
     * Glow color starts at onSurfaceVariant and is updated by setPalette; each overscroll change
     * republishes state.
     */
    private val overscroll =
        NativeHorizontalOverscroll(
            context,
            density,
            environment.theme.palette.onSurfaceVariant,
            NativeOverscrollAxis.HORIZONTAL,
            ::publishState,
        )
    /**
     * The lambda is read on every check, so a finishing state or a starting back gesture blocks
     * user scrolling immediately.
     */
    private val scrolling = NativeOnboardingPagerScrollOwner(pager, overscroll) {
        userScrollEnabled
    }
    /**
     * One vertical scroll state per page, seeded from the restored positions, so
     * restored.verticalPositions needs at least three entries. createPage selects the entry by
     * page index, so a preview page shares the scroll state of the real page with the same index.
     */
    private val scrollStates =
        ArrayList<NativeVerticalScrollState>(3).apply {
            repeat(3) { page ->
                add(NativeVerticalScrollState(restored.verticalPositions[page] as Int))
            }
        }
    /**
     * The cast throws ClassCastException if the theme's appearance is not a NativeUiAppearance.
     */
    private val typography =
        (environment.theme.appearance as NativeUiAppearance).typography.let { typography ->
            OnboardingPageTypography(
                typography[NativeTypographyRole.HEADLINE_MEDIUM],
                typography[NativeTypographyRole.TITLE_MEDIUM],
                typography[NativeTypographyRole.BODY_LARGE],
                typography[NativeTypographyRole.BODY_MEDIUM],
                typography[NativeTypographyRole.BODY_SMALL],
            )
        }
    /**
     * Declared after typography and scrollStates because createPage reads both while this
     * initializer runs.
     */
    internal val pages =
        ArrayList<OnboardingPageContentView>(3).apply {
            repeat(3) { page ->
                add(createPage(page, state))
            }
        }
    /**
     * Keyed by viewport identity; it holds the three real pages plus any preview, whose entries
     * clearPreview removes.
     */
    internal val vertical = IdentityHashMap<NativeVerticalViewport, NativeVerticalPhaseBinding>()
    private val verticalAccessibility =
        IdentityHashMap<NativeVerticalViewport, NativeVerticalScrollAccessibilityBinding>()
    internal val footer = OnboardingFooterView(context, environment) { this }
    private val pageActions = ArrayList<AutoCloseable>()
    private val pageText = ArrayList<AutoCloseable>()
    /**
     * Maps only the back-gesture preview through its own scale and translation; see
     * OnboardingSourceTextTransformPolicy.
     */
    val sourceTextTransforms: NativeTextSemanticsTransformPolicy = OnboardingSourceTextTransformPolicy(this)
    /**
     * A caller-supplied geometry is used as given; otherwise one is built over this view, where
     * only this view and the pager viewport clip text semantics (see sourceWindowTextClip).
     */
    private val windowText =
        windowText
            ?: OnboardingPointerGeometry(
                this,
                OnboardingWindowTextClipPolicy(this),
                { this },
                sourceTextTransforms,
            )
    /**
     * Read lazily by the accessibility helper, so callers may replace it after construction. The
     * views it returns hide what lies beneath them on screen.
     */
    var externalAccessibilityOcclusion: () -> List<View> = { emptyList() }
    internal val accessibility =
        NativeOnboardingAccessibility(
            this,
            { if (::viewport.isInitialized) viewport else null },
            { preview },
            footer,
            {
                externalAccessibilityOcclusion().map { view ->
                    // Recomputed on every call; for example, a 1080×2000 view whose screen
                    // location is (0, 120) yields Rect(0, 120, 1080, 2120).
                    val location = IntArray(2)
                    view.getLocationOnScreen(location)
                    Rect(
                        location[0],
                        location[1],
                        location[0] + view.width,
                        location[1] + view.height,
                    )
                }
            },
            sourceTextTransforms,
            { true },
        )
    /**
     * Shared by the pager accessibility and every vertical scroll accessibility binding; close
     * releases it after both.
     */
    private val scrollEvents =
        this.windowText.openScrollEvents(
            this.scope,
            { publishState() },
            { false },
        )
    private val insets: NativeWindowInsetsBinding? = null
    /**
     * Starts disabled; publishState enables it only when there is a page to go back to or a
     * gesture is underway.
     */
    private val backCallback =
        object : OnBackPressedCallback(false) {
            override fun handleOnBackStarted(backEvent: BackEventCompat) {
                beginBack()
            }

            override fun handleOnBackProgressed(backEvent: BackEventCompat) {
                // Progress is ignored once backMotion is inactive, for example after bind
                // cancelled the gesture because the state began finishing.
                if (!backMotion.active) return
                backEdge = backEvent.swipeEdge
                backMotion.progressed(backEvent.progress)
                applyMotion()
            }

            // After a gesture, the commit runs in a coroutine that replaces any earlier one. A
            // plain back press with no gesture moves one page back from the settled page.
            override fun handleOnBackPressed() {
                if (backMotion.active) {
                    backFrameJob?.cancel()
                    backFrameJob = this@NativeOnboardingScreenView.scope.launch { finishBackCommit() }
                } else {
                    navigate(pager.settledPage - 1)
                }
            }

            override fun handleOnBackCancelled() {
                cancelBack()
            }
        }

    /**
     * Assigned in init; callbacks that can run before those assignments, such as
     * onWindowVisibilityChanged and sourceWindowTextClip, check isInitialized first.
     */
    internal lateinit var viewport: NativeOnboardingPlacedPagerViewport
    internal lateinit var horizontal: NativeOnboardingPagerPhaseBinding
    private lateinit var pagerAccessibility: NativeOnboardingPagerAccessibility
    private val footerActions: AutoCloseable?
    private val footerText: AutoCloseable?
    private val beyondBoundsFocus: NativePagerBeyondBoundsFocus

    private val stateIsFinishing: Boolean
        get() = !state.controlsEnabled
    private val userScrollEnabled: Boolean
        get() = !stateIsFinishing && !backMotion.active

    init {
        pointer.root = this
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Force dark only exists from API 29 onward; turning it off keeps the theme palette's
        // colors as they are.
        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }
        // The viewport receives the page list, overscroll and frame clock, and it republishes
        // state when its placement changes.
        viewport =
            NativeOnboardingPlacedPagerViewport(
                context,
                pager,
                density,
                pages,
                overscroll,
                frames,
                this.scope,
                { publishState() },
            )
        // Touch slop and maximum fling velocity are read from ViewConfiguration each time they are
        // needed rather than cached. Drags need the input scope, which exists only while attached.
        horizontal =
            NativeOnboardingPagerPhaseBinding(
                viewport,
                pager,
                scrolling,
                { requireNotNull(inputScope) },
                { ViewConfiguration.get(context).scaledTouchSlop.toFloat() },
                { ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat() },
                { userScrollEnabled },
            )
        // Each page gets its vertical bindings, action connection and text accessibility; the
        // returned handles are kept so close can release them.
        pages.forEach { view ->
            addVertical(view)
            pageActions += view.connect(lifecycleOwner, actions)
            pageText +=
                view.bindTextAccessibility(this.windowText, accessibility) { _ -> !stateIsFinishing }
        }
        // The viewport fills pageArea; beginBack later inserts a preview at index 0 so it draws
        // beneath the viewport.
        pageArea.addView(
            viewport,
            FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT,
            ),
        )
        // Both children are added here without positions; onLayout places them using the values
        // from onMeasure.
        addView(pageArea, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        pagerAccessibility =
            NativeOnboardingPagerAccessibility(
                viewport,
                pager,
                this.scope,
                accessibility.geometry,
                { userScrollEnabled },
                NativeOnboardingScreenView11(accessibility),
                scrollEvents,
            )
        viewport.sourceAccessibility = pagerAccessibility
        viewport.accessibilityDelegate = pagerAccessibility

        // Attach the footer button actions; closing detaches them again if still current.
        check(!footer.closed)
        // Drops queued clicks on the footer buttons so none runs before the new actions are
        // attached.
        footer.back.cancelPendingInputEvents()
        footer.next.cancelPendingInputEvents()
        val boundActions = FooterActions({ navigate(pager.settledPage - 1) }, ::continueOrFinish)
        footer.actions = boundActions
        // Clears the footer actions only if they are still this object, so a different binding
        // installed later is left in place.
        footerActions = AutoCloseable {
            if (footer.actions === boundActions) footer.actions = null
        }

        // Expose both footer buttons to text accessibility; a failed second binding releases the first.
        val footerWindowText = this.windowText
        // Throws ClassCastException if the window text geometry's leaves are not a
        // PlainTextAccessibilityWindowScope.
        val footerLeaves = footerWindowText.androidLeaves as PlainTextAccessibilityWindowScope
        val footerGeometry = footerWindowText.geometry(OnboardingWindowTextClipPolicy(this))
        // Footer text counts as present only while the footer is attached, the window text has a
        // root and the state is not finishing.
        val footerTextReady = { footer.isAttachedToWindow && footerWindowText.root != null && !stateIsFinishing }
        val backText =
            footer.back.label.bindPlainTextAccessibility(footerLeaves, footerGeometry, { accessibility.node(footer.back.label) }, footerTextReady)
        val nextText =
            try {
                footer.next.label.bindPlainTextAccessibility(footerLeaves, footerGeometry, { accessibility.node(footer.next.label) }, footerTextReady)
            } catch (e: Throwable) {
                try {
                    backText.close()
                } catch (suppressed: Throwable) {
                    // The cleanup failure is attached to the original exception so the binding
                    // error remains the one thrown.
                    e.addSuppressed(suppressed)
                }
                throw e
            }
        footerText = AutoCloseable {
            backText.close()
            nextText.close()
        }
        // Registering with the lifecycle owner lets androidx remove the callback when the owner is
        // destroyed; close also removes it.
        dispatcher.addCallback(lifecycleOwner, backCallback)
        // The restored pager position is requested before the first publishState, so the footer
        // and back callback start from that page.
        pager.requestScrollToPage(restored.offsetFraction, restored.page)
        publishState()
        // Drives Tab and directional focus across pages; it sees only shown pages, is blocked when
        // user scrolling is, and lays out one extra page at a time to search it.
        beyondBoundsFocus =
            NativePagerBeyondBoundsFocus(
                ::findFocus,
                { pages.indices.filter { page -> pages[page].isShown } },
                { (0 until pages.size).toList() },
                { userScrollEnabled },
                { view: View ->
                    pages.indexOfFirst { page -> page.findFocus() === view }.takeIf { it >= 0 }
                },
                { page: Int ->
                    // Focusable descendants of the page in traversal order.
                    buildList {
                        // Walks the tree in pre-order, so a focusable parent comes before its
                        // children; a view that is not VISIBLE is skipped together with its whole
                        // subtree.
                        fun visit(view: View) {
                            if (view.visibility == View.VISIBLE) {
                                if (view.isFocusable) {
                                    add(view)
                                }
                                if (view is ViewGroup) {
                                    for (index in 0 until view.childCount) {
                                        visit(view.getChildAt(index))
                                    }
                                }
                            }
                        }
                        visit(pages[page])
                    }
                },
                { layoutDirection == LAYOUT_DIRECTION_RTL },
                { page: Int ->
                    val bounds = Rect()
                    pages[page].getDrawingRect(bounds)
                    offsetDescendantRectToMyCoords(pages[page], bounds)
                    garravan.ui.geometry.Rect(
                        bounds.left.toFloat(),
                        bounds.top.toFloat(),
                        bounds.right.toFloat(),
                        bounds.bottom.toFloat(),
                    )
                },
                { view: View ->
                    val bounds = Rect()
                    // The drawing rect is mapped into this view's coordinates, so focus geometry
                    // for all pages shares one frame.
                    view.getDrawingRect(bounds)
                    offsetDescendantRectToMyCoords(view, bounds)
                    garravan.ui.geometry.Rect(
                        bounds.left.toFloat(),
                        bounds.top.toFloat(),
                        bounds.right.toFloat(),
                        bounds.bottom.toFloat(),
                    )
                },
                NativeOnboardingScreenViewLambda20(this),
            )
    }

    /**
     * Wires a page's vertical viewport into the shared accessibility tree and input phases; both
     * map entries must be removed and closed when the page goes away.
     */
    private fun addVertical(view: OnboardingPageContentView) {
        val viewport = view.sourceVerticalViewport
        viewport.sourceAccessibilityNode = { accessibility.node(viewport) }
        viewport.sourceAccessibilityChildren = { viewport.getFocusables(View.FOCUS_FORWARD) }
        verticalAccessibility[viewport] =
            NativeVerticalScrollAccessibilityBinding(viewport, scrollEvents) { viewport.isShown }
        // Vertical dragging needs user scrolling and the page open for interaction, and leaves to
        // the pager the drags it wants. publishState only ever opens the three real pages, so a
        // preview page never scrolls.
        vertical[viewport] =
            NativeVerticalPhaseBinding(
                viewport,
                { ViewConfiguration.get(context).scaledTouchSlop.toFloat() },
                { ViewConfiguration.get(context).scaledMaximumFlingVelocity.toFloat() },
                { change: NativeDragPointerChange -> horizontal.interested(change) },
            ).also { binding ->
                binding.canStartDrag = { _: Offset? -> userScrollEnabled && view.pageInteractionAllowed && !stateIsFinishing }
            }
    }

    private fun pagerChanged() {
        NativeOnboardingScreenViewPager1(this).invoke()
    }

    /**
     * Real pages get the new state and the preview gets a copy. A back gesture is cancelled if the
     * state has started finishing, and clicks removed by the rebind are retired last.
     */
    fun bind(state: OnboardingPageContentState) {
        this.state = state
        pages.forEach { it.bind(state, environment.theme.palette) }
        preview?.bind(state.copy(), environment.theme.palette)
        if (stateIsFinishing && backMotion.active) cancelBack()
        publishState()
        pointer.retireRemovedClicks()
    }

    fun setPalette(palette: NativeColorScheme) {
        // Returns early when the palette is equal, avoiding a full rebind; otherwise it updates
        // the environment and overscroll glow, then rebinds every page.
        if (environment.theme.palette == palette) return
        environment = environment.withPalette(palette)
        overscroll.setGlowColor(palette.onSurfaceVariant)
        bind(state)
    }

    fun setSafeDrawingInsets(insets: Rect) {
        if (safeDrawing == insets) return
        // Stores a copy so later changes to the caller's Rect have no effect; the new layout reads
        // it in onMeasure.
        safeDrawing = Rect(insets)
        requestLayout()
    }

    /**
     * On the last page, settledPage 2 with three pages, this finishes; from page 1 it navigates to
     * page 2.
     */
    private fun continueOrFinish() {
        if (pager.settledPage >= pages.size - 1) {
            onFinish()
        } else {
            navigate(pager.settledPage + 1)
        }
    }

    /**
     * Does nothing while a back target is set. Otherwise it registers a token, launches the
     * scroll, and removes the token and hook when the job completes.
     */
    internal fun navigate(page: Int) {
        val target = navigation.mGlyphChecker as OnboardingBackTarget?
        val pending = navigation.mSpanFactory as LinkedHashSet<Any>
        if (target == null) {
            val token = Any()
            pending.add(token)
            val job = scope.launch {
                pager.requestScrollToPage(0f, page)
                publishState()
            }
            job.invokeOnCompletion {
                (navigation.mSpanFactory as LinkedHashSet<Any>).remove(token)
                (navigation.mMetadataRepo as LinkedHashMap<Any, () -> Unit>).remove(token)
            }
            // The hook is kept only if the job is still pending and no gesture has begun.
            // Otherwise cancel runs at once, which stops the job if a gesture intervened and does
            // nothing to a job already finished.
            val cancel = { job.cancel() }
            // Keep the cancel hook only while the navigation is still pending and no back gesture runs.
            if (pending.contains(token) && navigation.mGlyphChecker == null) {
                (navigation.mMetadataRepo as LinkedHashMap<Any, () -> Unit>)[token] = cancel
                return
            }
            cancel()
        }
    }

    /**
     * Replaces any earlier target. For example, settled page 2 gives source 2 and destination 1,
     * while page 0 gives destination 0 and no preview.
     */
    internal fun beginBack() {
        backFrameJob?.cancel()
        if (navigation.mGlyphChecker != null) {
            navigation.mGlyphChecker = null
        }
        val current = pager.settledPage.coerceAtLeast(0)
        val destination = (current - 1).coerceAtLeast(0)
        val target = OnboardingBackTarget()
        target.sourcePage = current
        target.destinationPage = destination
        navigation.mGlyphChecker = target
        // Cancel navigations launched before the gesture started.
        (navigation.mMetadataRepo as LinkedHashMap<Any, () -> Unit>).values.toList().forEach { cancel ->
            cancel()
        }
        // Snaps the pager to the current page so the gesture starts from a settled position.
        pager.requestScrollToPage(0f, current)
        backMotion.started(0f)
        backEdge = BACK_EDGE_NONE
        // Removes any preview left by an earlier gesture before a new one is made.
        clearPreview()
        if (current > 0) {
            // The preview gets a copy of the state and no-op actions, so touching it cannot
            // trigger real onboarding actions.
            val page = createPage(target.destinationPage, state.copy())
            preview = page
            addVertical(page)
            previewActions =
                page.connect(
                    lifecycleOwner,
                    OnboardingPageActions({}, {}, {}, {}, {}, {}, {}, null),
                )
            previewText = page.bindTextAccessibility(windowText, accessibility) { _ -> !stateIsFinishing }
            pageArea.addView(
                page,
                0,
                FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                ),
            )
        }
        applyMotion()
    }

    /**
     * Example: width 1000, progress 0.5, left edge. The viewport moves +500 with alpha 0.975; the
     * preview sits at -40 with scale 0.985 and alpha 0.725. With no active gesture, progress 0
     * puts the viewport back at 0 with alpha 1.
     */
    internal fun applyMotion() {
        val progress = if (backMotion.active) backMotion.progress.coerceIn(0f, 1f) else 0f
        val direction = if (backEdge == 1) -1f else 1f
        val width = pageArea.width.toFloat()
        viewport.translationX = direction * width * progress
        viewport.alpha = 1.0f - progress * 0.05f
        preview?.let { view ->
            view.translationX = -direction * width * 0.08f * (1.0f - progress)
            view.scaleX = 0.97f + progress * 0.03f
            view.scaleY = view.scaleX
            // The factor 1.45 makes the preview fully opaque from about progress 0.69 on.
            view.alpha = (progress * 1.45f).coerceIn(0f, 1f)
        }
        publishState()
    }

    /**
     * Closes the preview page, detaches it, and closes both of its viewport bindings. With no
     * preview, only the handle closes and the resets run.
     */
    private fun clearPreview() {
        preview?.let { page ->
            page.close()
            pageArea.removeView(page)
            vertical.remove(page.sourceVerticalViewport)?.close()
            verticalAccessibility.remove(page.sourceVerticalViewport)?.close()
        }
        previewText?.close()
        previewActions?.close()
        previewText = null
        previewActions = null
        preview = null
    }

    /**
     * Scrolls to the gesture's destination. The target is cleared only if it is still the one read
     * at the start, since a new gesture may have replaced it while this coroutine waited.
     */
    internal fun finishBackCommit() {
        val target = navigation.mGlyphChecker as OnboardingBackTarget?
        if (target != null) {
            pager.requestScrollToPage(0f, target.destinationPage)
        }
        backMotion.disable()
        if (target != null && navigation.mGlyphChecker === target) {
            navigation.mGlyphChecker = null
        }
        clearPreview()
        backEdge = BACK_EDGE_NONE
        applyMotion()
    }

    /**
     * Called from the back callback, from bind when finishing, on detach, and from close;
     * applyMotion then resets the viewport and republishes.
     */
    internal fun cancelBack() {
        backFrameJob?.cancel()
        backFrameJob = null
        backMotion.cancelled()
        if (navigation.mGlyphChecker != null) {
            navigation.mGlyphChecker = null
        }
        clearPreview()
        backEdge = BACK_EDGE_NONE
        applyMotion()
    }

    /**
     * The index chooses the page's scroll state; this view is the pages' input root, and drags the
     * page's vertical viewport wants are left to it. The preview is built with the destination index, so it matches
     * the real page there.
     */
    private fun createPage(
        index: Int,
        state: OnboardingPageContentState,
    ): OnboardingPageContentView {
        lateinit var page: OnboardingPageContentView
        page = OnboardingPageContentView(
            context,
            index,
            typography,
            density,
            environment.theme.fontResolver,
            state,
            environment.theme.palette,
            scrollStates[index],
            frames,
            scope,
            scrolling.pageNestedHost,
            { this },
            { change: NativeDragPointerChange -> vertical[page.sourceVerticalViewport]?.interested(change) == true },
        )
        return page
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Children handle the key first; only key-down events reach the cross-page focus logic
        // below.
        if (super.dispatchKeyEvent(event)) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (event.keyCode) {
            // Tab moves forward and Shift+Tab moves backward.
            KeyEvent.KEYCODE_TAB -> beyondBoundsFocus.move(!event.isShiftPressed)
            KeyEvent.KEYCODE_NAVIGATE_PREVIOUS -> beyondBoundsFocus.move(false)
            KeyEvent.KEYCODE_NAVIGATE_NEXT -> beyondBoundsFocus.move(true)
            else -> {
                val direction =
                    when (event.keyCode) {
                        // Page Up and Page Down move focus vertically, the same as the D-pad.
                        // Qualified: View's nested FocusDirection annotation shadows an import here.
                        KeyEvent.KEYCODE_DPAD_UP,
                        KeyEvent.KEYCODE_PAGE_UP,
                        -> garravan.ui.focus.FocusDirection.Up
                        KeyEvent.KEYCODE_DPAD_DOWN,
                        KeyEvent.KEYCODE_PAGE_DOWN,
                        -> garravan.ui.focus.FocusDirection.Down
                        KeyEvent.KEYCODE_DPAD_LEFT -> garravan.ui.focus.FocusDirection.Left
                        KeyEvent.KEYCODE_DPAD_RIGHT -> garravan.ui.focus.FocusDirection.Right
                        else -> return false
                    }
                beyondBoundsFocus.moveDirectional(direction.value)
            }
        }
    }

    /**
     * Click-phase hosts do not announce themselves as focusable to ancestors, so only other views
     * can take focus through this path.
     */
    override fun focusableViewAvailable(view: View) {
        if (view is NativeClickPhaseHost) {
            Unit
        } else {
            super.focusableViewAvailable(view)
        }
    }

    override fun onAttachedToWindow() {
        contentLaidOut = false
        // A new input scope is made on every attach, and contentLaidOut is reset so no page opens
        // before the next layout.
        inputJob = SupervisorJob(ownerJob)
        inputScope = CoroutineScope(scope.coroutineContext + inputJob!!)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        contentLaidOut = false
        // Ends all input work and any gesture while detached; the input scope stays null until the
        // next attach.
        inputJob?.cancel()
        inputJob = null
        inputScope = null
        cancelBack()
        super.onDetachedFromWindow()
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Visibility changes can happen before init has made the viewport, so state is republished
        // only after that.
        if (::viewport.isInitialized) publishState()
    }

    /**
     * Returns a rectangle in the container's own coordinates; for example, a 1080×1800 viewport
     * gives (0, 0, 1080, 1800). Any other container is unclipped.
     */
    internal fun sourceWindowTextClip(container: View): NativeTextSemanticsClip {
        if (container !== this && (!::viewport.isInitialized || container !== viewport)) {
            return NativeTextSemanticsClip.Unclipped
        }
        return NativeTextSemanticsClip.Rectangle(
            garravan.ui.geometry.Rect(0f, 0f, container.width.toFloat(), container.height.toFloat()),
        )
    }

    internal fun publishState() {
        val target = navigation.mGlyphChecker as OnboardingBackTarget?
        val page = target?.sourcePage ?: pager.settledPage
        val footerPage = target?.sourcePage ?: minOf(page, pager.targetPage)
        // Only page 0 gates the footer. It needs microphone and storage access, recovery access or
        // all-files access when recovery is required, and notification access when it is required.
        val ready =
            if (footerPage == 0) {
                val permissions = state.permissions
                permissions.microphoneAllowed &&
                    permissions.storageAllowed &&
                    !(permissions.recoveryRequired && !permissions.recoveryAllowed && !permissions.allFilesAllowed) &&
                    !(permissions.notificationPermissionRequired && !permissions.notificationsAllowed)
            } else {
                true
            }
        val finishing = stateIsFinishing
        val palette = environment.theme.palette
        val current = footer.reverbState
        // The footer is rebuilt only when page, footer page, readiness, finishing, palette
        // identity or configuration changed, or when no state was recorded yet.
        if (
            footer.closed ||
            current == null ||
            current.page != page ||
            current.footerPage != footerPage ||
            current.ready != ready ||
            current.finishing != finishing ||
            footer.palette !== palette ||
            footer.boundConfiguration != footer.resources.configuration
        ) {
            val footerState = OnboardingFooterState(page, footerPage, ready, finishing)
            val backEnabled = !finishing && page > 0
            val backLabel = footer.context.getString(R.string.onboarding_back)
            val nextLabel =
                footer.context.getString(
                    if (footerPage < 2) R.string.onboarding_continue else R.string.onboarding_get_started,
                )
            val nextEnabled = !finishing
            val presentation =
                OnboardingFooterPresentation(page, backLabel, nextLabel, backEnabled, nextEnabled, ready)
            check(!footer.closed)
            // Throws IllegalArgumentException if the page falls outside the footer's page count.
            require(page >= 0 && page < footer.pageCount)
            // Cleared before the update, so if anything below throws, the next call compares
            // against null and rebuilds.
            footer.reverbState = null
            val configuration = footer.resources.configuration
            val previous = footer.presentation
            if (
                previous != presentation ||
                footer.palette !== palette ||
                footer.boundConfiguration != configuration
            ) {
                if (footer.boundConfiguration != configuration) {
                    // A copy is stored so the next comparison sees later changes to the resources'
                    // configuration object.
                    footer.boundConfiguration = Configuration(configuration)
                }
                footer.presentation = presentation
                footer.palette = palette
                // Page indicator: every dot in the outline color, the current one in primary.
                val indicator = footer.indicator
                // The indicator's fields are used through casts: the host view, the dot color
                // array, and the running color transition.
                val indicatorHost = indicator.mUpdateOpPool as OnboardingFooterView
                val colors = indicator.mCallback as IntArray
                require(page >= 0 && page < 3)
                val transition = indicator.mOpReorderer as ViewColorTransition?
                indicator.mExistingUpdateTypes = page
                // Page 1 gives [outlineVariant, primary, outlineVariant].
                colors.fill(palette.outlineVariant)
                colors[page] = palette.primary
                if (transition == null) {
                    indicator.mOpReorderer = ViewColorTransition(indicatorHost, colors, indicatorHost::invalidate, null)
                } else {
                    // The running transition is retargeted to a snapshot of the colors rather than
                    // replaced.
                    transition.retarget(*colors.copyOf())
                }
                indicatorHost.invalidate()
                footer.back.bind(backLabel, backEnabled, palette.buttonPalette)
                footer.next.bind(nextLabel, nextEnabled, palette.buttonPalette, ready)
                // A new layout is requested only when the page changes; label or color changes
                // only redraw.
                if (previous == null || previous.page != page) {
                    footer.requestLayout()
                }
                footer.invalidate()
            }
            footer.reverbState = footerState
        }
        if (::horizontal.isInitialized) {
            // Keeps the horizontal gesture router's enabled flag in step with the current state.
            horizontal.router?.setEnabled(horizontal.enabled())
        }
        // Back is enabled when there is a previous page or a gesture is underway, unless finishing
        // or closed.
        val back = (page > 0 || target != null) && !stateIsFinishing && !closed
        backCallback.isEnabled = back
        // A page opens only when the view is attached, laid out, shown, visible, not finishing,
        // not in a back gesture, and the pager is settled with no scroll underway; otherwise every
        // page closes (-1).
        val publishedPage =
            if (
                !closed &&
                inputScope != null &&
                isAttachedToWindow &&
                contentLaidOut &&
                isShown &&
                windowVisibility == VISIBLE &&
                !stateIsFinishing &&
                !backMotion.active &&
                !pager.isScrollInProgress &&
                pager.targetPage == pager.settledPage
            ) {
                pager.settledPage
            } else {
                -1
            }
        pages.forEachIndexed { index, content ->
            val opened = index == publishedPage
            if (content.pageInteractionAllowed != opened) {
                content.pageInteractionAllowed = opened
                // The audio section is exposed only when the page is open and its own state allows
                // interaction.
                content.setAudioSectionExposed(content.state.interactionEnabled && opened)
                if (opened) {
                    // An opened page refreshes its text accessibility; a closed page cancels its
                    // in-flight inputs.
                    content.textAccessibility?.refresh()
                }
                if (!opened) {
                    content.cancelInputs()
                }
            }
        }
        if (reportedPage != publishedPage) {
            // Reported once per change, including -1 when all pages close.
            reportedPage = publishedPage
            actions.pageChanged(publishedPage)
        }
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // Example with left inset 0, top inset 80 and 24dp = 48px, 20dp = 40px: the page area
        // starts at (48, 120) and the footer begins right below its measured height.
        val contentStart = screenLayout.publishStride
        pageArea.layout(
            contentStart,
            screenLayout.builtCount,
            pageArea.measuredWidth + contentStart,
            screenLayout.builtCount + screenLayout.lastPublishedCount,
        )
        val footerTop = screenLayout.builtCount + screenLayout.lastPublishedCount
        footer.layout(
            screenLayout.publishStride,
            footerTop,
            footer.measuredWidth + screenLayout.publishStride,
            footer.measuredHeight + footerTop,
        )
        // Marks layout as done, then applyMotion publishes state, which may open the settled page.
        contentLaidOut = true
        applyMotion()
    }

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int,
    ) {
        // Throws IllegalStateException unless both dimensions are exact.
        check(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)
        check(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val insets = safeDrawing
        val values = screenLayout.values as DensityWithConverter
        val horizontalPadding = with(values) { 24.dp.roundToPx() }
        val verticalPadding = with(values) { 20.dp.roundToPx() }
        screenLayout.publishStride = insets.left + horizontalPadding
        screenLayout.builtCount = insets.top + verticalPadding
        // Example: 1080×2400, insets top 100 and bottom 50, padding 48 and 40. Content width is
        // 984 and available height 2170; a 200px footer leaves 1970 for the page area.
        val contentWidth = (width - insets.left - insets.right - horizontalPadding * 2).coerceAtLeast(0)
        val availableHeight = (height - insets.top - insets.bottom - verticalPadding * 2).coerceAtLeast(0)
        footer.measure(
            Matrix.exact(contentWidth),
            MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST),
        )
        // Whatever height the footer does not use goes to the page area, never below zero.
        screenLayout.lastPublishedCount = (availableHeight - footer.measuredHeight).coerceAtLeast(0)
        pageArea.measure(
            Matrix.exact(contentWidth),
            Matrix.exact(screenLayout.lastPublishedCount),
        )
        setMeasuredDimension(width, height)
    }

    override fun close() {
        // Closing runs only once.
        if (closed) {
            return
        }
        closed = true
        // The back callback is removed first so no gesture can start during teardown.
        backCallback.remove()
        insets?.close()
        cancelPointerInput()
        val clicks = pointer.clicks as IdentityHashMap<*, *>
        clicks.values.forEach { (it as NativeClickPhaseNode).cancel() }
        clicks.clear()
        val androidLeaves = pointer.androidLeaves as IdentityHashMap<*, *>
        androidLeaves.values.forEach { (it as NativeAndroidInteropNode).close() }
        androidLeaves.clear()
        // Cancelling the gesture also closes the preview and its bindings before the shared maps
        // are emptied.
        cancelBack()
        horizontal.close()
        // The map values are copied before closing so the loop does not depend on the maps while
        // their entries close.
        vertical.values.toList().forEach(AutoCloseable::close)
        vertical.clear()
        verticalAccessibility.values.toList().forEach(AutoCloseable::close)
        verticalAccessibility.clear()
        pagerAccessibility.close()
        scrollEvents.close()
        pages.forEach(AutoCloseable::close)
        pageActions.forEach(AutoCloseable::close)
        pageText.forEach(AutoCloseable::close)
        footerActions?.close()
        footerText?.close()
        // Cancelling the scope last stops any coroutine still running, including pending
        // navigations and a back commit.
        scope.cancel()
    }

    private companion object {
        /**
         * The value 2 matches neither BackEventCompat edge (0 left, 1 right), so applyMotion uses
         * the default direction.
         */
        private const val BACK_EDGE_NONE = 2
    }
}

/**
 * The screen's measured layout: values holds the density for the padding, publishStride the
 * content's left edge, builtCount its top, and lastPublishedCount the page area's height.
 */
private class OnboardingScreenLayout(var values: Any?) {
    var publishStride = 0
    var builtCount = 0
    var lastPublishedCount = 0
}
