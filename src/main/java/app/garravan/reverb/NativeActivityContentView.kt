/*
 * Hosts the activity's root view and switches between two branches according to each snapshot
 * given to bind. The onboarding branch shows a loading spinner or the onboarding screen, plus a
 * feedback host; the main branch shows the main screen, plus a permission-denied dialog or a
 * restart-invitation sheet. bind can be re-entered: a nested call stores the newest snapshot and
 * environment, and the running loop renders again. Insets arrive through the insets binding, are
 * stored, and are pushed to children by deliverInsets. The focus overrides let a
 * NativeSourceFocusPolicy track the focused descendant, park focus on this view when it is lost,
 * and settle it in the next measure pass.
 */
package app.garravan.reverb

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup

import androidx.core.view.WindowInsetsCompat
import garravan.ui.common.SlotHolder3
import garravan.ui.common.SlotHolder4

import app.garravan.reverb.nativeui.CaptureTextSheet
import app.garravan.reverb.nativeui.LibrarySheetButton
import app.garravan.reverb.nativeui.NativeAppFeedbackHostView
import app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog
import app.garravan.reverb.nativeui.bind

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import garravan.ui.MotionDurationScale
import garravan.ui.animation.SpringValue
import garravan.ui.animation.view.ViewFrameLoop
import garravan.ui.common.DropdownGroup
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativeStatusBarProtection
import garravan.ui.components.NativeTextSurface
import garravan.ui.components.NativeWindowInsetsBinding
import garravan.ui.graphics.Matrix
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbPermissionDeniedSheet
import garravan.ui.reverb.ReverbSheetActions
import garravan.ui.reverb.ReverbTextSheet
import garravan.ui.reverb.bindReverbTheme
import garravan.ui.reverb.bindSupportingParagraph
import garravan.ui.reverb.incidentAppearance
import garravan.ui.reverb.onboarding.NativeOnboardingAccessibility
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.NativeTextSemanticsTransformPolicy
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.nativeMergedRoleBoundsInScreen

/**
 * remainingMainState and remainingOnboardingState are used once. The first screen of each kind
 * built takes its state, and the field is then set to null, so a later rebuild of that screen
 * starts without saved state.
 */
class NativeActivityContentView internal constructor(
    private val activity: MainActivity,
    environment: ReverbEnvironment,
    private val owner: NativeOnboardingScreenOwner,
    private val scope: CoroutineScope,
    private val accessibilityManager: NativeActivityAccessibilityManager,
    private var remainingMainState: NativeMainScreenSavedState?,
    private var remainingOnboardingState: NativeOnboardingViewportSavedState?,
    private val onThemeChanged: () -> Unit,
    private val registerDirectoryResult: (Result<String?>) -> Unit,
    private val openApplicationSettings: () -> Unit,
    private val statusBarProtection: NativeStatusBarProtection,
) : ViewGroup(activity), AutoCloseable {

    /**
     * Both environment and snapshot are replaced by every bind before rendering starts, so
     * renderBranch always reads the latest pair, even when the bind is nested.
     */
    private var environment = environment
    private var snapshot = owner.snapshot
    /**
     * renderAgain and rendering drive bind's loop. rendering is true only while the loop runs, and
     * renderAgain asks it for one more pass.
     */
    private var renderAgain = false
    private var rendering = false
    /**
     * Set once by close. bind, the entrance frame loop and that loop's run condition all check it.
     */
    private var closed = false
    private var main: NativeMainScreenView? = null
    /**
     * Holds the main screen whose alpha is fading in after onboarding, or null when no entrance
     * runs. It is cleared when the spring settles, on detach, on close, and when onboarding shows
     * again.
     */
    private var enteringMain: NativeMainScreenView? = null
    /**
     * Consumed by deliverPlaybackRequest. It is reset to null only by the finish callback of the
     * same request, which then invokes playbackRequestFinished.
     */
    var playbackRequest: RecordingPlaybackRequest? = null
    var playbackRequestFinished: (() -> Unit)? = null
    internal var onboarding: NativeOnboardingScreenView? = null
    private var denied: ReverbPermissionDeniedDialog? = null
    private var restartInvitation: ReverbTextSheet? = null
    private var feedback: NativeAppFeedbackHostView? = null
    private var loading: NativeCircularProgress? = null
    /**
     * Starts settled at 1. Wherever an entrance is abandoned, settle(true) is used and main.alpha
     * is forced to 1, so the screen is never left partly faded.
     */
    private val mainEntrance = SpringValue(1f)
    /**
     * Frames run only while the view is open, an entrance is pending and the spring still moves.
     * Each frame advances the spring with the frame time and the animator duration scale, then
     * copies its alpha to the entering screen. enteringMain is dropped once the spring settles,
     * which also makes the run condition false.
     */
    private val entranceFrames = ViewFrameLoop(this, scope, { !closed && enteringMain != null && mainEntrance.motion.running }) { frameTimeNanos, durationScale ->
        val main = enteringMain
        // The view can be closed, or the entrance abandoned, between scheduling a frame and
        // running it, so such a frame does nothing.
        if (closed || main == null) {
            return@ViewFrameLoop
        }
        mainEntrance.motion.frame(durationScale, frameTimeNanos)
        val settled = !mainEntrance.motion.running
        main.alpha = mainEntrance.alpha
        if (settled) enteringMain = null
    }
    /**
     * Attached once with the first environment's theme; renderBranch rebinds it to each new
     * palette through bindPage. The feedback paint callback invalidates the main screen's settings
     * surface when there is one.
     */
    private val backdrop = environment.theme.let { theme ->
        theme.appearance.backdrops.attachPage(this, theme.palette) {
            main?.settings?.let(NativeTextSurface::invalidate)
        }
    }
    /**
     * This is a lambda, so every reader sees the current feedback host, including null after the
     * host is removed.
     */
    private val hostFeedback = { feedback }
    /**
     * Delegates to the onboarding screen's policy. It returns false when there is no onboarding
     * screen or that policy does not populate the matrix.
     */
    private val hostTextTransforms = object : NativeTextSemanticsTransformPolicy {
        override fun populate_j3VH554(view: View, matrix: FloatArray): Boolean =
            onboarding?.sourceTextTransforms?.populate_j3VH554(view, matrix) == true
    }
    /**
     * The feedback host's sourceAccessibility passes this to Matrix.captureFeedback to capture a
     * target's geometry.
     */
    private val textGeometry = SlotHolder4(this, hostFeedback, hostTextTransforms, 4)
    /**
     * The same instance is passed to the onboarding screen, the feedback host and the main screen.
     */
    private val windowText = OnboardingPointerGeometry(
        this,
        { NativeTextSemanticsClip.Unclipped },
        { this },
        hostTextTransforms,
    )
    /**
     * Empty insets until the binding first dispatches, so an early layout treats every system
     * inset as zero.
     */
    private var windowInsets = WindowInsetsCompat.Builder().build()
    /**
     * Each dispatch stores the insets first, so deliverInsets and the next layout read the new
     * value. The status-bar protection, which is drawn as this view's foreground, is updated as
     * well.
     */
    private val insets = NativeWindowInsetsBinding(this) { compat ->
        windowInsets = compat as WindowInsetsCompat
        statusBarProtection.updateInsets(compat)
        deliverInsets()
    }

    /**
     * When a descendant gives up focus and this root no longer has focus, the tracked active view
     * is dropped unless the policy retains it, it belongs to the policy and it is still attached.
     * Dropping it marks an owner invalidation pending and requests one layout, and onMeasure
     * settles it. Example: a focused field detached from the window is not retained, so active
     * becomes null, pending becomes true, and a layout is requested.
     */
    override fun clearChildFocus(child: View) {
        super.clearChildFocus(child)
        // sourceFocus is still null while the constructor runs, so callbacks raised during setup
        // return here.
        val sourceFocus = sourceFocus ?: return
        val root = sourceFocus.root
        val state = sourceFocus.state
        if (sourceFocus.closed) return
        val active = state.active as View? ?: return
        // If focus only moved within this root, nothing was lost.
        if (root.hasFocus()) return
        val retained = sourceFocus.retainedAndroidView(active) != null && sourceFocus.belongs(active) &&
            active.isAttachedToWindow
        if (state.active != null && !retained) {
            state.active = null
            state.pendingOwnerInvalidation = true
        }
        // The next layout pass settles the lost source focus.
        if (state.pendingOwnerInvalidation && !sourceFocus.invalidationLayoutRequested && root.isAttachedToWindow) {
            // The flag keeps repeated clears before the next pass to a single requestLayout.
            // onMeasure and requestChildFocus reset it.
            sourceFocus.invalidationLayoutRequested = true
            root.requestLayout()
        }
    }

    /**
     * The root must be focusable so the policy can park focus on it. It is hidden from
     * accessibility so only its children are exposed. With clipping off, children can draw outside
     * their bounds. The foreground is the status-bar protection, drawn above all children.
     * isForceDarkAllowed exists only from API 29, hence the version check.
     */
    init {
        setClipChildren(false)
        setClipToPadding(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        isFocusable = true
        isFocusableInTouchMode = true
        setDefaultFocusHighlightEnabled(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        foreground = statusBarProtection
    }

    // Created last; focus callbacks raised while the view is being set up see it as null.
    private val sourceFocus: NativeSourceFocusPolicy? = NativeSourceFocusPolicy(
        root = this,
        takeOwnerFocus = { super.requestFocus(FOCUS_DOWN, null) },
        clearOwnerFocus = { clearFocus() },
    )

    /**
     * Only views the policy retains are passed up as available focus targets, and none are passed
     * while the policy is closed. Before the policy exists, the default behaviour applies.
     */
    override fun focusableViewAvailable(view: View) {
        val sourceFocus = sourceFocus
        if (sourceFocus != null && (sourceFocus.closed || sourceFocus.retainedAndroidView(view) == null)) return
        super.focusableViewAvailable(view)
    }

    /**
     * The newly focused descendant becomes the active view, and any pending owner invalidation is
     * cancelled because focus has a holder again. Focus landing on the root itself is not
     * recorded.
     */
    override fun requestChildFocus(child: View, focused: View) {
        super.requestChildFocus(child, focused)
        val sourceFocus = sourceFocus
        if (sourceFocus != null && !sourceFocus.closed && focused !== sourceFocus.root) {
            val state = sourceFocus.state
            state.active = focused
            state.pendingOwnerInvalidation = false
            sourceFocus.invalidationLayoutRequested = false
        }
    }

    /**
     * The checks run in order. A closed policy refuses. A pending invalidation parks focus on the
     * root. If the root is not focused, the current active view is kept only when it is still
     * focused, belongs to the policy, has ancestors that allow focus and is not retained.
     * Otherwise the policy searches from the active view, first with the given rect and then
     * without it.
     */
    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        val sourceFocus = sourceFocus ?: return super.requestFocus(direction, previouslyFocusedRect)
        val state = sourceFocus.state
        val root = sourceFocus.root
        if (sourceFocus.closed) return false
        val focused = root.isFocused
        val owned = root.hasFocus() || state.active != null
        if (state.pendingOwnerInvalidation) {
            // parking is reset in finally, so an exception from takeOwnerFocus cannot leave it
            // set.
            sourceFocus.parking = true
            try {
                return sourceFocus.takeOwnerFocus()
            } finally {
                sourceFocus.parking = false
            }
        }
        if (!focused) {
            val active = state.active as View?
            val keepsActive = active != null && active.isFocused && sourceFocus.belongs(active) &&
                sourceFocus.ancestorsAllowFocus(active) && sourceFocus.retainedAndroidView(active) == null
            if (!keepsActive &&
                !sourceFocus.search(direction, previouslyFocusedRect, state.active as View?) &&
                !sourceFocus.search(direction, null, state.active as View?)
            ) {
                // Directional moves, or a root that owns no focus, give up here so focus can leave
                // this view. Only forward or backward traversal starts over, by clearing the
                // active view and searching again from nothing.
                if (!owned || direction != FOCUS_FORWARD && direction != FOCUS_BACKWARD) return false
                state.active = null
                state.pendingOwnerInvalidation = false
                if (!sourceFocus.search(direction, null, null)) return false
            }
        }
        // Also reached when the root itself is already focused; then no search runs.
        return true
    }

    /**
     * The screen children fill the frame, and the spinner is centred. Example: width 1080 and a
     * measured spinner width of 110 give left = round(970 × 0.5) = 485.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        main?.layout(0, 0, width, height)
        onboarding?.layout(0, 0, width, height)
        loading?.let { loading ->
            val left = ((width - loading.measuredWidth) * 0.5f).roundToInt()
            val top = ((height - loading.measuredHeight) * 0.5f).roundToInt()
            loading.layout(left, top, left + loading.measuredWidth, top + loading.measuredHeight)
        }
        // The feedback host's bottom edge sits 84dp above the bottom system inset, and the host is
        // centred in the width left after the side insets and an 18dp margin on each side. Example
        // at density 2.75 with width 1080, no side insets and a host 600 wide: inset = 50,
        // available = 980, left = 50 + 190 = 240. With height 2400 and a bottom inset of 66,
        // bottom = 2400 − 66 − 231 = 2103.
        val feedback = feedback ?: return
        val density = environment.theme.density.density
        // Uses the same inset mask as deliverInsets, so layout and the children agree on the safe
        // area.
        val systemInsets = windowInsets.getInsets(655)
        val inset = (18f * density).roundToInt()
        val bottom = height - systemInsets.bottom - (84f * density).roundToInt()
        val left = systemInsets.left + inset + (width - systemInsets.left - systemInsets.right - inset * 2).coerceAtLeast(0).let { available ->
            ((available - feedback.measuredWidth) * 0.5f).roundToInt()
        }
        feedback.layout(left, bottom - feedback.measuredHeight, left + feedback.measuredWidth, bottom)
    }

    /**
     * A pending owner invalidation is settled here first. Both flags are cleared, and if the root
     * is still attached and holds focus itself (parked), that focus is cleared. This is the layout
     * pass that clearChildFocus waits for.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val sourceFocus = sourceFocus
        if (sourceFocus != null) {
            val root = sourceFocus.root
            val state = sourceFocus.state
            if (state.pendingOwnerInvalidation) {
                val clearOwner = !sourceFocus.closed && root.isAttachedToWindow && root.isFocused
                sourceFocus.invalidationLayoutRequested = false
                state.pendingOwnerInvalidation = false
                if (clearOwner) sourceFocus.clearOwnerFocus()
            }
        }
        // The spec sizes are taken whatever their mode, so this view always takes the full size
        // offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        main?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        onboarding?.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        loading?.let { loading ->
            val diameter = minOf(width, height, (40f * environment.theme.density.density).roundToInt())
            loading.measure(Matrix.exact(diameter), Matrix.exact(diameter))
        }
        // The feedback host is measured AT_MOST the width minus the side insets and both margins,
        // and the height minus the top and bottom insets and 84dp. Both are clamped at zero, so a
        // tiny window never produces negative specs.
        feedback?.let { feedback ->
            val density = environment.theme.density.density
            val systemInsets = windowInsets.getInsets(655)
            val inset = (18f * density).roundToInt()
            val vertical = (84f * density).roundToInt()
            val childWidth = (width - systemInsets.left - systemInsets.right - inset * 2).coerceAtLeast(0)
            val childHeight = (height - systemInsets.top - systemInsets.bottom - vertical).coerceAtLeast(0)
            feedback.measure(
                MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.AT_MOST),
            )
        }
        setMeasuredDimension(width, height)
    }

    /**
     * Ignored after close. If a render is already running, this call only records its input, and
     * the running loop repeats with the newest snapshot until no bind arrives during a pass or the
     * view closes. rendering is reset in finally, so an exception does not block later binds.
     */
    fun bind(snapshot: NativeOnboardingScreenSnapshot, environment: ReverbEnvironment) {
        if (closed) return
        this.snapshot = snapshot
        this.environment = environment
        if (rendering) {
            renderAgain = true
            return
        }
        rendering = true
        try {
            do {
                renderAgain = false
                renderBranch()
            } while (renderAgain && !closed)
        } finally {
            rendering = false
        }
    }

    /** Shows the permission-denied dialog, built once, with the message for the missing grant. */
    private fun showDenied() {
        val recordAudioGranted = activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        // Storage counts as granted whenever the legacy public-storage permission is not
        // required.
        val storageGranted = !requiresLegacyPublicStoragePermission() ||
            activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        // Built and shown once, and the grant flags are passed only at creation. Later
        // passes re-read the permissions for the message below.
        val dialog = denied ?: ReverbPermissionDeniedDialog(
            this,
            environment,
            !storageGranted,
            !recordAudioGranted,
            openApplicationSettings,
            owner.dismissPermissionDeniedAction(),
        ).also {
            denied = it
            ((it.sheet as ReverbPermissionDeniedSheet).dialog as NativeActionSheet).show()
        }
        val sheet = dialog.sheet as ReverbPermissionDeniedSheet
        val theme = environment.theme
        // The sheet is rethemed only while it is not disposed and the theme instance has
        // changed.
        if (!sheet.disposed && sheet.currentEnvironment !== theme) {
            sheet.currentEnvironment = theme
            bindReverbTheme(sheet.dialog as NativeActionSheet, theme)
            bindSupportingParagraph(theme, sheet.message as ParagraphView, NativeTypographyRole.BODY_MEDIUM)
            (sheet.actions as ReverbSheetActions).bindEnvironment(theme)
        }
        val context = dialog.context as android.content.Context
        sheet.bind(
            title = context.getString(R.string.permission_required),
            message = context.getString(
                if (recordAudioGranted && !storageGranted) {
                    R.string.storage_permission_required_message
                } else {
                    R.string.permission_required_message
                },
            ),
            closeLabel = context.getString(R.string.close),
            allowLabel = context.getString(R.string.allow),
            onClose = owner.dismissPermissionDeniedAction(),
            onAllow = openApplicationSettings,
        )
    }

    /**
     * Chooses the branch from snapshot.showingOnboarding. The other branch's views are torn down
     * first, and both branches finish by delivering insets and requesting layout.
     */
    private fun renderBranch() {
        val backdrops = environment.theme.appearance.backdrops
        val palette = environment.theme.palette
        backdrops.bindPage(backdrop, palette)
        // Onboarding branch: any entrance is abandoned and main is forced opaque before it is
        // removed and closed. The restart invitation is then closed and the denial dialog follows
        // the snapshot, the spinner or the onboarding screen is shown, and the feedback host is bound.
        if (snapshot.showingOnboarding) {
            enteringMain = null
            entranceFrames.cancel()
            mainEntrance.settle(true)
            main?.alpha = 1f
            main?.let { current ->
                main = null
                removeView(current)
                // Each child is taken out of the hierarchy before it is closed.
                current.close()
            }
            // The permission-denied dialog shows here too, when a tap on a refused permission
            // can no longer ask for it.
            if (snapshot.showPermissionDenied) {
                showDenied()
            } else {
                denied?.let {
                    denied = null
                    it.close()
                }
            }
            restartInvitation?.let {
                restartInvitation = null
                it.close()
            }
            val page = snapshot.page
            // With no page, the spinner takes the onboarding screen's place.
            if (page == null) {
                onboarding?.let {
                    onboarding = null
                    removeView(it)
                    it.close()
                }
                // Built once. requireNotNull throws if the scope's context has no
                // MonotonicFrameClock. Index 0 keeps the spinner beneath the feedback host. Its
                // colours are rebound on every pass so theme changes apply.
                val loadingView = loading ?: NativeCircularProgress(
                    context,
                    environment.theme.palette.primary,
                    requireNotNull(scope.coroutineContext[MonotonicFrameClock]),
                    scope,
                    { scope.coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f },
                    4f,
                ).also {
                    it.bindSurfacePreset(environment.theme.palette.surfacePreset)
                    addView(it, 0)
                    loading = it
                }
                loadingView.bindSurfacePreset(environment.theme.palette.surfacePreset)
                loadingView.setColor(environment.theme.palette.primary)
            } else {
                loading?.let {
                    loading = null
                    removeView(it)
                }
                // Built once, from the saved viewport state or a zero default. Index 0 keeps it
                // under the feedback host, and its occlusion callback reports that host. Palette
                // and page are rebound on every pass.
                val current = onboarding ?: NativeOnboardingScreenView(
                    context = context,
                    environment = environment,
                    state = page,
                    lifecycleOwner = activity,
                    actions = owner.actions,
                    onFinish = owner::finish,
                    pointer = OnboardingPointerGeometry(environment),
                    scope = scope,
                    dispatcher = activity.onBackPressedDispatcher,
                    restored = remainingOnboardingState ?: NativeOnboardingViewportSavedState(0f, 0, listOf(0, 0, 0)),
                    windowText = windowText,
                ).also {
                    onboarding = it
                    remainingOnboardingState = null
                    it.externalAccessibilityOcclusion = ::feedbackOcclusion
                    addView(it, 0)
                }
                current.setPalette(environment.theme.palette)
                current.bind(page)
            }
            // Built once per onboarding stretch and added last, so it draws above the other
            // children. It is bound on every pass.
            val host = feedback ?: NativeAppFeedbackHostView(
                context,
                environment,
                this,
                activity,
                scope,
                accessibilityManager,
                windowText,
                { target: View ->
                    val geometry = Matrix.captureFeedback(this, textGeometry, target)
                    if (geometry != null) {
                        // Hidden when the target or an ancestor up to this host is fully transparent.
                        var hidden = false
                        var current: View? = target
                        while (current != null) {
                            if (current.alpha <= 0f) {
                                hidden = true
                                break
                            }
                            if (current === this) break
                            // The walk also ends at a parent that is not a View, such as the
                            // window's root.
                            current = current.parent as? View
                        }
                        NativeSourceAccessibilityNode(true, hidden, !hidden, nativeMergedRoleBoundsInScreen(geometry, true))
                    } else {
                        NativeSourceAccessibilityNode(false, false, false, Rect())
                    }
                },
            ).also {
                addView(it)
                feedback = it
            }
            host.bind(environment, true)
        } else {
            // The entrance runs only when the switch comes from a visible onboarding screen in an
            // attached view. This must be computed before the onboarding screen is removed below,
            // because isShown cannot be read after that.
            val enteringFromOnboarding = main == null &&
                onboarding?.isShown == true && isAttachedToWindow
            feedback?.let {
                feedback = null
                removeView(it)
                it.close()
            }
            loading?.let {
                loading = null
                removeView(it)
            }
            onboarding?.let {
                onboarding = null
                removeView(it)
                it.close()
            }
            // Once the main branch is reached, any saved onboarding state is discarded.
            remainingOnboardingState = null
            // Built once, with its first input taken from the snapshot. clearFocus clears whatever
            // descendant of this view holds focus.
            val current = main ?: NativeMainScreenView(
                context = context,
                environment = environment,
                input = NativeMainScreenInput(
                    snapshot.requiredPermissionsGranted,
                    snapshot.showPermissionDenied,
                ),
                activity = activity,
                backDispatcher = activity.onBackPressedDispatcher,
                hostScope = scope,
                accessibilityManager = accessibilityManager,
                page = this,
                text = windowText,
                restoredState = remainingMainState,
                openApplicationSettings = openApplicationSettings,
                onThemeChanged = onThemeChanged,
                registerDirectoryResult = registerDirectoryResult,
                clearFocus = { findFocus()?.clearFocus() },
                processor = MainPointerGeometry(),
            ).also {
                main = it
                // The spring is snapped to its false end and aimed at its true end using the
                // current duration scale. Alpha is copied at once, so the screen does not appear
                // at full opacity before the first frame. If the spring is not moving, no entrance
                // is tracked.
                if (enteringFromOnboarding) {
                    enteringMain = it
                    mainEntrance.settle(false)
                    mainEntrance.target(entranceFrames.durationScale, true)
                    it.alpha = mainEntrance.alpha
                    if (!mainEntrance.motion.running) enteringMain = null
                }
                remainingMainState = null
                it.setWindowInsets(windowInsets)
                addView(it)
                // The started flag makes the first requestRender happen once per main screen.
                if (!it.closed && !it.started) {
                    it.started = true
                    it.requestRender()
                }
            }
            // The input is rebuilt on every pass and pushed even to a screen that was just
            // created.
            val input = NativeMainScreenInput(
                snapshot.requiredPermissionsGranted,
                snapshot.showPermissionDenied,
            )
            if (!current.closed) {
                // Reference inequality decides whether nested parts are rethemed, so a new but
                // equal environment still counts as a change.
                val environmentChanged = current.environment !== environment
                current.input = input
                current.environment = environment
                if (environmentChanged) {
                    current.home.setEnvironment(environment)
                    // Permission content is rebound only when its own environment differs from the
                    // main screen's.
                    current.permissionContent?.let { permissionContent ->
                        val mainEnvironment = current.environment
                        if (permissionContent.environment !== mainEnvironment) {
                            permissionContent.environment = mainEnvironment
                            permissionContent.content?.bindEnvironment(mainEnvironment)
                        }
                    }
                    val incidents = current.incidents
                    val incidentPalette = current.environment.theme.palette
                    if (!incidents.closed) {
                        // withPalette swaps in the main palette while keeping the rest of the
                        // incidents' environment.
                        incidents.environment = incidents.environment.withPalette(incidentPalette)
                        incidents.scrollList?.sourceOverscroll?.setGlowColor(incidentPalette.onSurfaceVariant)
                        incidents.content?.let { content ->
                            val list = content.list
                            val contentBackdrop = content.backdrop
                            val theme = incidents.environment.theme
                            content.theme = theme
                            val appearance = incidentAppearance(theme)
                            content.appearance = appearance
                            val card = appearance.card
                            val cardPalette = card.palette
                            appearance.backdrops.bindPage(contentBackdrop, cardPalette)
                            val background = content.theme.palette.background
                            // The underlay is 0 when the backdrop publishes exactly the page
                            // background, and the painted surface otherwise. Ink is recomputed
                            // from the indicator's preferred colour over that underlay, and the
                            // list is invalidated only when the ink changes.
                            val underlay = if (contentBackdrop.published == background) {
                                0L
                            } else {
                                contentBackdrop.drawable.getPaintedTextSurface()
                            }
                            val scrollIndicator = list.scrollIndicator
                            if (scrollIndicator != null && scrollIndicator.transitionUnderlay != underlay) {
                                scrollIndicator.transitionUnderlay = underlay
                                val ink = Matrix.textSurfaceForeground(scrollIndicator.preferredColor, underlay)
                                if (scrollIndicator.ink != ink) {
                                    scrollIndicator.ink = ink
                                    list.invalidate()
                                }
                            }
                            (content.menus.host as DropdownGroup).bindTheme(theme)
                            list.bindScrollIndicator(theme.appearance.scrollIndicator, theme.palette.onSurfaceVariant)
                            content.bindHeader()
                            content.clearSheet?.let { clearSheet ->
                                bindReverbTheme(clearSheet.dialog, theme)
                                theme.bindParagraph(clearSheet.body, NativeTypographyRole.BODY_LARGE)
                                clearSheet.actions.bindEnvironment(theme)
                            }
                            val empty = content.empty
                            empty.appearance = appearance
                            val emptyLoading = empty.loading
                            emptyLoading.bindSurfacePreset(cardPalette.surfacePreset)
                            emptyLoading.setColor(cardPalette.primary)
                            empty.icon.colorMotion.retarget(cardPalette.onSurfaceVariant)
                            empty.title.setTypography(appearance.titleMedium, card.density, card.fontResolver)
                            empty.title.animateTextColor(cardPalette.onSurface)
                            empty.detail.setTypography(card.bodyMedium, card.density, card.fontResolver)
                            empty.detail.animateTextColor(cardPalette.onSurfaceVariant)
                            empty.requestLayout()
                            val adapter = content.adapter
                            // All items are rebound only when the card appearance actually
                            // changes.
                            if (adapter.appearance != card) {
                                adapter.appearance = card
                                adapter.notifyItemRangeChanged(0, adapter.items.size)
                            }
                            content.updateListPadding()
                            content.requestLayout()
                        }
                    }
                }
                current.requestRender()
            }
            // The loop's run condition decides whether any frames actually run.
            entranceFrames.request()
            // Called on every main pass, so a request set before the main screen existed is
            // delivered once the screen is built.
            deliverPlaybackRequest()
            // The permission-denied dialog takes precedence, and the restart invitation is closed
            // while it shows.
            if (snapshot.showPermissionDenied) {
                restartInvitation?.let {
                    restartInvitation = null
                    it.close()
                }
                showDenied()
            } else {
                denied?.let {
                    denied = null
                    it.close()
                }
                // Both outcomes persist the restart offer, with false for the positive action and
                // true on dismiss. Each does so only while the owner is open and still shows the
                // invitation.
                if (snapshot.showRestartAccessInvitation) {
                    val title = context.getString(R.string.onboarding_restart_resume_title)
                    val detail = context.getString(R.string.onboarding_restart_resume_body)
                    val decline = {
                        if (!owner.closed && owner.restartInvitationVisible()) {
                            owner.persistRestartOffer(false)
                        }
                    }
                    // The positive action hides the invitation as decline does, then commits the
                    // answer and opens the overlay review where restart access is granted.
                    val allow = {
                        if (!owner.closed && owner.restartInvitationVisible()) {
                            owner.persistRestartOffer(false)
                            owner.scope.launch { owner.persistRestartOffer(reviewAfterCommit = true) }
                        }
                    }
                    // Built and shown once. bind refreshes the text, the environment and the
                    // dismiss callback on each pass, while the buttons are set only at creation.
                    val dismiss = {
                        if (!owner.closed && owner.restartInvitationVisible()) {
                            owner.persistRestartOffer(true)
                        }
                    }
                    val dialog = restartInvitation ?: CaptureTextSheet(
                        this,
                        environment,
                        title,
                        detail,
                        dismiss,
                        { content ->
                            listOf(
                                LibrarySheetButton(context, content, environment, false, context.getString(R.string.close), decline),
                                LibrarySheetButton(context, content, environment, true, context.getString(R.string.allow), allow),
                            )
                        },
                    ).also {
                        restartInvitation = it
                        (it.dialog as NativeActionSheet).show()
                    }
                    dialog.bind(title, detail, environment, dismiss)
                } else {
                    restartInvitation?.let {
                        restartInvitation = null
                        it.close()
                    }
                }
            }
        }
        // Both branches end here, so newly created children receive the current insets.
        deliverInsets()
        requestLayout()
    }

    /**
     * Called from the insets binding and from renderBranch. The onboarding screen gets only the
     * safe-drawing rectangle, and the main screen gets the whole WindowInsetsCompat.
     */
    fun deliverInsets() {
        // Status, navigation and caption bars, IME, display cutout and system overlays.
        val safeDrawing = windowInsets.getInsets(655)
        onboarding?.setSafeDrawingInsets(Rect(safeDrawing.left, safeDrawing.top, safeDrawing.right, safeDrawing.bottom))
        main?.setWindowInsets(windowInsets)
        requestLayout()
    }

    /**
     * Each step returns early when its part already holds this token: the main screen, the
     * library's reveal, and the playback route. The method navigates main to the library in normal
     * mode and installs the request on the library owner's playback route. Completion runs through
     * requestFinished, which needs an open library and a matching generation, then through
     * revealed, which clears main's token, then through finished, which clears playbackRequest
     * only if it is still this request.
     */
    fun deliverPlaybackRequest() {
        val request = playbackRequest ?: return
        val current = main ?: return
        val finished = {
            if (playbackRequest === request) {
                playbackRequest = null
                playbackRequestFinished?.invoke()
            }
        }
        if (current.closed) return
        if (current.playbackRequestToken == request.token) return
        current.playbackRequestToken = request.token
        current.navigate(DurablePcmPinsUnaryLambda(17))
        // With no library after navigating, the token is reset so that a later call can try again.
        val library = current.library ?: run {
            current.playbackRequestToken = null
            return
        }
        val revealed = {
            if (current.playbackRequestToken == request.token) current.playbackRequestToken = null
            finished()
        }
        if (library.closed) return
        if (library.playbackReveal.mutableActiveIds == request.token) return
        library.list.cancelPendingRecordingReveal()
        val playbackReveal = library.playbackReveal
        val generation = if (playbackReveal.mutableActiveIds == request.token) {
            checkNotNull(playbackReveal.lock as Long?)
        } else {
            // Each new reveal gets a fresh generation. Example: nextGeneration 4 becomes 5 and
            // lock becomes 5, so a finish callback still tied to generation 4 fails the lock check
            // and is ignored.
            playbackReveal.nextGeneration += 1L
            playbackReveal.activeGenerations = null
            if (playbackReveal.activeIds != request.token) {
                playbackReveal.activeIds = null
            }
            playbackReveal.mutableActiveIds = request.token
            playbackReveal.lock = playbackReveal.nextGeneration
            playbackReveal.nextGeneration
        }
        val controller = library.owner
        val beforeRequestedPlayback = { library.list.cancelPendingRecordingReveal() }
        val requestFinished = { _: RecordingEntity? ->
            if (!library.closed && library.playbackReveal.lock == generation) revealed()
        }
        if (controller.closed) return
        val playbackRoute = controller.playbackRoute
        // The token check and the assignment happen under the route's monitor, so callers that
        // also lock the route see the request and the invalidated proof change together.
        synchronized(playbackRoute) {
            if (playbackRoute.request?.token == request.token) return
            playbackRoute.request = request
            playbackRoute.invalidateProof()
        }
        // The shared RecordingDeletionConsent route collection is only modified under its monitor.
        synchronized(RecordingDeletionConsent) {
            RecordingDeletionConsent.playbackRoutes.add(controller.playbackRoute)
        }
        controller.cancelPlaybackRestore()
        controller.beforeRequestedPlayback = beforeRequestedPlayback
        controller.playbackRequestFinished = requestFinished
        controller.refresh(false)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Keys are held back while a lost source focus waits for the next layout pass.
        if (sourceFocus?.state?.pendingOwnerInvalidation == true) return false
        // Returning false above reports the key as unhandled to the caller.
        return super.dispatchKeyEvent(event)
    }

    /**
     * Empty when there is no feedback host, so the onboarding screen then sees nothing occluding
     * it.
     */
    fun feedbackOcclusion(): List<View> = listOfNotNull(feedback)

    /**
     * Detaching abandons any entrance and leaves main opaque, so reattaching never shows a
     * half-faded screen.
     */
    override fun onDetachedFromWindow() {
        enteringMain = null
        entranceFrames.cancel()
        mainEntrance.settle(true)
        main?.alpha = 1f
        super.onDetachedFromWindow()
    }

    /**
     * Runs once, guarded by closed. The playback fields are cleared first, so no later completion
     * invokes the callback. Teardown order: focus policy, dialogs, main screen, feedback host,
     * spinner, onboarding screen, insets binding, foreground.
     */
    override fun close() {
        if (closed) return
        closed = true
        playbackRequest = null
        playbackRequestFinished = null
        // Every step runs; the first failure is rethrown with later ones suppressed.
        var failure: Throwable? = null
        fun attempt(block: () -> Unit) {
            try {
                block()
            } catch (error: Throwable) {
                val first = failure
                if (first == null) {
                    failure = error
                } else if (first !== error) {
                    first.addSuppressed(error)
                }
            }
        }
        attempt { sourceFocus?.close() }
        attempt { denied?.let { denied = null; it.close() } }
        attempt { restartInvitation?.let { restartInvitation = null; it.close() } }
        attempt {
            enteringMain = null
            entranceFrames.cancel()
            mainEntrance.settle(true)
            main?.alpha = 1f
            main?.let { main = null; removeView(it); it.close() }
        }
        attempt { feedback?.let { feedback = null; removeView(it); it.close() } }
        attempt { loading?.let { loading = null; removeView(it) } }
        attempt { onboarding?.let { onboarding = null; removeView(it); it.close() } }
        attempt { insets.close() }
        // Clearing the foreground detaches the status-bar protection drawable from this view.
        attempt { foreground = null }
        // The first failure is thrown only after every step has run.
        failure?.let { throw it }
    }
}
