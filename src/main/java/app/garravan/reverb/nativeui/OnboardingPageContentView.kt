/*
 * Binds an onboarding page's state and palette onto views inherited from
 * ReverbOnboardingPageLayout. These views are the permission rows and the one-shot and looping
 * toggles, plus, on page 2, an output compression control and a silence control with their
 * warnings. The constructor builds the page-2 children, wires the toggle callbacks and calls bind
 * once; later bind calls return early when nothing the current page shows has changed. User
 * callbacks reach OnboardingPageActions only through the owner installed by connect, and
 * currentActions drops them when the view is closed, detached or not accepting input. connect,
 * bindTextAccessibility and close hand out or clear handles so observers and accessibility owners
 * are released once.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.Lock
import app.garravan.reverb.NativeDragPointerChange
import androidx.core.util.Pools
import androidx.core.view.ViewCompat
import garravan.ui.common.SlotHolder3
import garravan.ui.common.SlotHolder4
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.OnboardingPointerGeometry
import app.garravan.reverb.R
import app.garravan.reverb.SilenceGateConfig
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbTheme
import garravan.ui.reverb.onboarding.OnboardingPageTypography
import garravan.ui.reverb.onboarding.OnboardingPermission
import garravan.ui.reverb.onboarding.PermissionRow
import garravan.ui.reverb.onboarding.PermissionRowState
import garravan.ui.reverb.onboarding.ReverbOnboardingPageLayout
import garravan.ui.reverb.settings.ReverbOutputCompressionState
import garravan.ui.reverb.settings.ReverbOutputCompressionView
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.DensityWithConverter
import kotlinx.coroutines.CoroutineScope

/**
 * A page view that must be closed to release its owner, accessibility owner and page-2 children;
 * page decides which sections exist and how bind compares states.
 */
class OnboardingPageContentView(
    context: Context,
    page: Int,
    typography: OnboardingPageTypography,
    density: DensityWithConverter,
    resolver: Pools.SimplePool<*>?,
    initialState: OnboardingPageContentState,
    boundPalette: NativeColorScheme,
    scrollState: NativeVerticalScrollState,
    frameClock: MonotonicFrameClock,
    textMeasurementCoroutineContext: CoroutineScope,
    inputRoot: Lock,
    onPageFocused: () -> View,
    compressionServiceAction: (NativeDragPointerChange) -> Boolean,
) : ReverbOnboardingPageLayout(
    context,
    page,
    typography,
    density,
    checkNotNull(resolver),
    boundPalette,
    scrollState,
    frameClock,
    textMeasurementCoroutineContext,
    inputRoot,
    onPageFocused,
), AutoCloseable {
    /**
     * Stays false until the first full bind, so the early-return path in bind can never skip the
     * initial drawing.
     */
    private var bindingInitialized = false
    /**
     * Set once by close; makes close idempotent and makes currentActions return null afterwards.
     */
    private var closed = false
    /**
     * Set by connect: the repo carries the lifecycle in mMetadataList, the actions in
     * mEmojiCharArray, the permission-group handle in mTypeface and the destroy observer in
     * mRootNode; null while not connected.
     */
    private var owner: SlotHolder4? = null
    /**
     * Current owner from bindTextAccessibility; bind refreshes it after a permission reorder or on
     * every page-2 bind.
     */
    internal var textAccessibility: NativePageTextAccessibilityOwner? = null
    /**
     * Last bound state; bind diffs against it, and the toggle callbacks negate its flags at click
     * time.
     */
    internal var state: OnboardingPageContentState = initialState
    /**
     * Compared by identity in bind, so a new scheme instance counts as a change even if its colors
     * are equal.
     */
    private var boundPalette: NativeColorScheme = boundPalette
    /**
     * Combined with the state flags in acceptsPointerInput and in the audio-section exposure set
     * by bind.
     */
    internal var pageInteractionAllowed = true
    /**
     * Built from the constructor palette and replaced through withPalette whenever bind sees a new
     * palette; the compression and silence views are rebound with it.
     */
    private var environment: ReverbEnvironment = ReverbEnvironment(
        ReverbTheme(density, resolver, boundPalette, ReverbDesign.appearance),
        false,
    )
    /**
     * Handed to SettingsSilenceView at construction and passed again on every silence bind. Each
     * call goes on to the connected actions' silenceActions and is dropped while currentActions
     * gives null.
     */
    private val silenceCallbacks = object : SettingsSilenceActions {
        override fun configChanged(config: SilenceGateConfig) {
            currentActions()?.silenceActions?.configChanged(config)
        }

        override fun beginHeld(): Boolean = currentActions()?.silenceActions?.beginHeld() == true

        override fun completeTap() {
            currentActions()?.silenceActions?.completeTap()
        }

        override fun finishHeld() {
            currentActions()?.silenceActions?.finishHeld()
        }

        override fun cancel() {
            currentActions()?.silenceActions?.cancel()
        }

        override fun calibrate() {
            currentActions()?.silenceActions?.calibrate()
        }
    }
    /**
     * Only page 2 gets this control. It is enabled when controls are enabled and either
     * compression is available or already on; e.g. controlsEnabled true, available false, on true
     * gives enabled, so it can still be switched off. Its change callbacks go through
     * currentActions and are dropped while disconnected.
     */
    private val compression: ReverbOutputCompressionView? = if (page == 2) {
        val outputCompression = initialState.outputCompression
        ReverbOutputCompressionView(
            context,
            ReverbOutputCompressionState(
                initialState.compressionLevel,
                outputCompression,
                initialState.controlsEnabled && (initialState.compressionAvailable || outputCompression),
            ),
            environment,
            onPageFocused,
            textMeasurementCoroutineContext,
            compressionServiceAction,
            { enabled: Boolean ->
                currentActions()?.compressionChanged?.invoke(enabled)
            },
            { level: Int ->
                currentActions()?.compressionLevelChanged?.invoke(level)
            },
        )
    } else {
        null
    }
    /**
     * Only page 2 gets this control; its state comes from silenceState, which gates enabled by
     * controlsEnabled.
     */
    private val silence: SettingsSilenceView? = if (page == 2) {
        SettingsSilenceView(
            context,
            silenceState(initialState),
            environment,
            onPageFocused,
            textMeasurementCoroutineContext,
            silenceCallbacks,
        )
    } else {
        null
    }

    /**
     * Runs after the property initializers above, so compression and silence already exist here;
     * the toggle lambdas read state when clicked, sending the opposite of the last bound value.
     */
    init {
        onToggleOneShot = {
            currentActions()?.oneShotChanged?.invoke(!state.oneShotEnabled)
        }
        onToggleLooping = {
            currentActions()?.loopingChanged?.invoke(!state.loopingEnabled)
        }
        // Adds four children to the audio group in a fixed order: compression, its warning,
        // silence with a top divider, then its warning; requireNotNull throws if the base layout
        // lacks the group or a warning.
        if (page == 2) {
            val compression = requireNotNull(compression)
            val silence = requireNotNull(silence)
            val audioGroup = requireNotNull(audioGroup)
            val content = audioGroup.content
            content.addView(
                compression,
                NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            content.addView(
                requireNotNull(compressionWarning),
                NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
            content.addView(
                silence,
                NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    .apply { dividerTop = true },
            )
            content.addView(
                requireNotNull(silenceWarning),
                NativeGroupLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }
        // First bind: bindingInitialized is still false, so every section is drawn.
        bind(initialState, boundPalette)
    }

    /**
     * Stores the new state and palette and always updates audio exposure and viewport interaction.
     * It returns early when nothing the page shows changed; otherwise it rebinds header,
     * permission rows, toggles, warnings and page-2 controls.
     */
    fun bind(state: OnboardingPageContentState, boundPalette: NativeColorScheme) {
        val compressionLevel = state.compressionLevel
        val outputCompression = state.outputCompression
        val permissionStatus = state.permissions
        val silenceValid = state.silenceValid
        val compressionAvailable = state.compressionAvailable
        val controlsEnabled = state.controlsEnabled
        val interactionEnabled = state.interactionEnabled
        val previous = this.state
        // Identity comparison: see boundPalette.
        val paletteChanged = this.boundPalette !== boundPalette
        if (paletteChanged) {
            this.boundPalette = boundPalette
            environment = environment.withPalette(boundPalette)
        }
        this.state = state
        setAudioSectionExposed(interactionEnabled && pageInteractionAllowed)
        viewport.interactionEnabled = interactionEnabled
        // The skip path needs a prior full bind, the same palette instance and unchanged
        // controlsEnabled and interactionEnabled, because those feed every section.
        if (
            bindingInitialized &&
            !paletteChanged &&
            previous.controlsEnabled == controlsEnabled &&
            previous.interactionEnabled == interactionEnabled
        ) {
            // Only the parts shown on the current page decide whether a rebind is needed.
            val unchanged = when (page) {
                // Pages other than 0, 1 and 2 reach the else branch and always rebind.
                0 -> previous.permissions == permissionStatus
                1 -> previous.oneShotEnabled == state.oneShotEnabled &&
                    previous.loopingEnabled == state.loopingEnabled
                2 -> previous.outputCompression == outputCompression &&
                    previous.skipSilence == state.skipSilence &&
                    previous.compressionAvailable == compressionAvailable &&
                    previous.silenceValid == silenceValid &&
                    previous.compressionLevel == compressionLevel &&
                    previous.silenceState == state.silenceState
                else -> false
            }
            if (unchanged) {
                return
            }
        }
        // Marked before drawing so the next call with equal inputs can take the early return.
        bindingInitialized = true
        val oneShotEnabled = state.oneShotEnabled
        val loopingEnabled = state.loopingEnabled
        val interactive = state.interactionEnabled
        val primary = boundPalette.primary
        val onSurfaceVariant = boundPalette.onSurfaceVariant
        viewport.setGlowColor(onSurfaceVariant)
        // Page 0 shows BackgroundWarning, page 1 OneShot, and every other page Capture.
        val icon = when (page) {
            0 -> ReverbIcon.BackgroundWarning
            1 -> ReverbIcon.OneShot
            else -> ReverbIcon.Capture
        }
        headerIcon.bind(icon, primary)
        header.animateTextColor(boundPalette.onSurface)
        permissionBody?.animateTextColor(onSurfaceVariant)
        var permissionRowsChanged = false
        // The permission group is null on pages without it, and the whole row update is skipped.
        val permissionGroup = permissions
        if (permissionGroup != null) {
            val context = permissionGroup.context
            val microphoneAllowed = permissionStatus.microphoneAllowed
            val storageRequired = permissionStatus.storageRequired
            val storageAllowed = permissionStatus.storageAllowed
            val recoveryRequired = permissionStatus.recoveryRequired
            val recoveryAllowed = permissionStatus.recoveryAllowed
            val notificationsRequired = permissionStatus.notificationPermissionRequired
            val notificationsAllowed = permissionStatus.notificationsAllowed
            val batteryAllowed = permissionStatus.batteryOptimizationAllowed
            val allFilesAvailable = permissionStatus.allFilesAvailable
            val allFilesAllowed = permissionStatus.allFilesAllowed
            val overlayAllowed = permissionStatus.overlayAllowed
            val groupView = permissionGroup.view
            val cachedRows = permissionGroup.rows
            // Rows are built in a fixed order; microphone, notifications and battery are always
            // present, the others only while their condition holds. E.g. storageRequired true and
            // storageAllowed false adds STORAGE; once allowed, the row drops out and is removed
            // below.
            val rows = buildList {
                add(
                    PermissionRowState(
                        OnboardingPermission.MICROPHONE,
                        "\u25CF",
                        context.getString(R.string.onboarding_microphone_title),
                        context.getString(R.string.onboarding_microphone_body),
                        microphoneAllowed,
                        interactive,
                        null,
                    ),
                )
                if (storageRequired && !storageAllowed) {
                    add(
                        PermissionRowState(
                            OnboardingPermission.STORAGE,
                            "S",
                            context.getString(R.string.storage_settings_title),
                            null,
                            false,
                            interactive,
                            ReverbIcon.Folder,
                        ),
                    )
                }
                // The recovery row also stays hidden once all-files access is allowed.
                if (recoveryRequired && !recoveryAllowed && !allFilesAllowed) {
                    add(
                        PermissionRowState(
                            OnboardingPermission.RECOVERY,
                            "R",
                            context.getString(R.string.settings_audio_read_missing),
                            null,
                            false,
                            interactive,
                            ReverbIcon.AudioFile,
                        ),
                    )
                }
                if (allFilesAvailable && !allFilesAllowed) {
                    add(
                        PermissionRowState(
                            OnboardingPermission.ALL_FILES,
                            "F",
                            context.getString(R.string.settings_all_files_optional),
                            null,
                            false,
                            interactive,
                            ReverbIcon.Folder,
                        ),
                    )
                }
                // The notifications row is always shown but can only be requested when
                // notificationPermissionRequired is true.
                add(
                    PermissionRowState(
                        OnboardingPermission.NOTIFICATIONS,
                        "N",
                        context.getString(R.string.onboarding_notifications_title),
                        context.getString(R.string.onboarding_notifications_body),
                        notificationsAllowed,
                        interactive && notificationsRequired,
                        null,
                    ),
                )
                add(
                    PermissionRowState(
                        OnboardingPermission.BATTERY,
                        "B",
                        context.getString(R.string.onboarding_background_title),
                        context.getString(R.string.onboarding_background_body),
                        batteryAllowed,
                        interactive,
                        null,
                    ),
                )
                // This row exists only while the overlay is not allowed, so it is always built
                // with allowed false.
                if (!overlayAllowed) {
                    add(
                        PermissionRowState(
                            OnboardingPermission.OVERLAY,
                            "R",
                            context.getString(R.string.onboarding_restart_resume_title),
                            context.getString(R.string.onboarding_restart_resume_body),
                            false,
                            interactive,
                            ReverbIcon.BackgroundWarning,
                        ),
                    )
                }
            }
            // Kinds of the rows to show, used to find cached rows that must go.
            val visibleKinds = LinkedHashSet<OnboardingPermission>()
            rows.forEach { rowState -> visibleKinds.add(rowState.kind) }
            // Stale kinds are copied into a list first so cachedRows is not changed while its keys
            // are being iterated.
            val stale = cachedRows.keys.filter { kind -> !visibleKinds.contains(kind) }
            stale.forEach { kind ->
                cachedRows.remove(kind)?.let { row ->
                    row.cancelPendingInputEvents()
                    groupView.content.removeView(row)
                }
            }
            rows.forEach { rowState ->
                val row = cachedRows.getOrPut(rowState.kind) {
                    PermissionRow(
                        context,
                        permissionGroup.typography,
                        permissionGroup.density,
                        permissionGroup.resolver,
                        permissionGroup.inputRoot,
                        permissionGroup.cardStyle,
                        rowState.marker,
                        rowState.icon,
                        rowState.kind,
                        permissionGroup::request,
                    )
                } as PermissionRow
                val allowed = rowState.allowed
                val kind = rowState.kind
                // Ordinals 5 and 6 get their own request labels; every other kind uses the generic
                // allow label.
                val requestLabel = row.context.getString(
                    when (kind.ordinal) {
                        5 -> R.string.all_files_access_settings
                        6 -> R.string.settings_restart_access
                        else -> R.string.allow
                    },
                )
                // The cast throws if the row's trailing view is not a ReverbGlyphView.
                val trailing = row.trailing as ReverbGlyphView
                trailing.bind(
                    if (kind != OnboardingPermission.ALL_FILES && (kind != OnboardingPermission.OVERLAY || allowed)) {
                        if (allowed) ReverbIcon.Checked else ReverbIcon.Unchecked
                    } else {
                        ReverbIcon.Settings
                    },
                    if (allowed) primary else onSurfaceVariant,
                )
                // An allowed row hides its trailing glyph from accessibility; otherwise the glyph
                // announces the request label but is not a separate screen-reader stop.
                trailing.contentDescription = if (allowed) null else requestLabel
                trailing.importantForAccessibility =
                    if (allowed) View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    else View.IMPORTANT_FOR_ACCESSIBILITY_YES
                trailing.isScreenReaderFocusable = false
                val status = if (allowed) row.context.getString(R.string.onboarding_allowed) else null
                row.status = status
                row.requestLabel = requestLabel
                // A row is activatable only while not allowed and requestable; card state and
                // clickability both derive from onActivate.
                row.onActivate = if (!allowed && rowState.canRequest) row.requestClick else null
                val activatable = row.onActivate != null
                row.bindCard(rowState.title, rowState.body, activatable, boundPalette, null)
                row.isClickable = activatable
                // A null status clears the state description of rows that are not allowed.
                ViewCompat.setStateDescription(row, status)
            }
            // On an order change only rows without a parent are inserted, at their new index; rows
            // already attached are not moved. E.g. MIC, NOTIFICATIONS, BATTERY becoming MIC,
            // STORAGE, NOTIFICATIONS, BATTERY inserts STORAGE at 1 with a top divider. Stale rows
            // were removed first and indexes ascend, so each index is within bounds.
            val nextOrder = rows.map { row -> row.kind }
            val orderChanged = permissionGroup.rowOrder != nextOrder
            if (orderChanged) {
                nextOrder.forEachIndexed { index, kind ->
                    val row = requireNotNull(cachedRows[kind])
                    if (row.parent == null) {
                        groupView.content.addView(
                            row,
                            index,
                            NativeGroupLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                            ).apply { dividerTop = index > 0 },
                        )
                    }
                }
                permissionGroup.rowOrder = nextOrder
            }
            groupView.setSurfacePreset(boundPalette.surfacePreset)
            groupView.setPalette(boundPalette.surfaceContainerHigh, boundPalette.border)
            // Only a reorder counts as a row change for the accessibility refresh at the end.
            permissionRowsChanged = orderChanged
        }
        bufferGroup?.let { group -> groupRecipe.bind(group, boundPalette) }
        // The toggle is enabled when controls are enabled and it is off or looping is on, so the
        // last active mode cannot be switched off. E.g. one-shot on and looping off makes one-shot
        // disabled.
        oneShot?.bind(
            context.getString(R.string.onboarding_one_shot_title),
            context.getString(R.string.onboarding_one_shot_body),
            oneShotEnabled,
            controlsEnabled && (!oneShotEnabled || loopingEnabled),
            interactive,
            boundPalette,
        )
        // Mirror of the one-shot rule: looping can be turned off only while one-shot is on.
        looping?.bind(
            context.getString(R.string.onboarding_looping_title),
            context.getString(R.string.onboarding_looping_body),
            loopingEnabled,
            controlsEnabled && (!loopingEnabled || oneShotEnabled),
            interactive,
            boundPalette,
        )
        bufferOrder?.animateTextColor(onSurfaceVariant)
        audioGroup?.let { group -> groupRecipe.bind(group, boundPalette) }
        // The compression warning shows only when compression is unavailable; the silence warning
        // shows, in the error color, only when silence is invalid.
        compressionWarning?.let { warning ->
            warning.visibility = if (compressionAvailable) View.GONE else View.VISIBLE
            warning.label.animateTextColor(onSurfaceVariant)
        }
        silenceWarning?.let { warning ->
            warning.visibility = if (!silenceValid) View.VISIBLE else View.GONE
            warning.label.animateTextColor(boundPalette.error)
        }
        // Uses the same enabled rule as the constructor, so an active compression stays switchable
        // when unavailable.
        compression?.bind(
            ReverbOutputCompressionState(
                compressionLevel,
                outputCompression,
                controlsEnabled && (compressionAvailable || outputCompression),
            ),
            environment,
        )
        silence?.bind(silenceState(state), environment, silenceCallbacks)
        // When interaction is switched off, gestures and events already in flight are cancelled.
        if (!interactionEnabled) {
            cancelInputs()
        }
        // Refreshes accessibility after a permission reorder, and always on page 2, where the
        // compression and silence content may have changed.
        if (permissionRowsChanged || page == 2) {
            textAccessibility?.refresh()
        }
    }

    /**
     * Replaces any earlier accessibility owner. check throws IllegalStateException when the
     * viewport is not inside this page. Text is clipped to the page's viewport; providerGeometry
     * gives each view's source node and requestFocus whether its text is exposed.
     */
    fun bindTextAccessibility(
        geometry: OnboardingPointerGeometry,
        providerGeometry: ((View) -> NativeSourceAccessibilityNode)?,
        requestFocus: ((View) -> Boolean)?,
    ): AutoCloseable {
        textAccessibility?.close()
        val sourceViewport = viewport
        check(Matrix.belongsTo(sourceViewport, this)) { "Source viewport must belong to this page" }
        val accessibilityOwner = NativePageTextAccessibilityOwner(
            this,
            geometry.androidLeaves as PlainTextAccessibilityWindowScope,
            geometry.geometry { view ->
                if (view === sourceViewport) {
                    NativeTextSemanticsClip.Rectangle(Rect(0f, 0f, view.width.toFloat(), view.height.toFloat()))
                } else {
                    NativeTextSemanticsClip.Unclipped
                }
            },
            requestFocus,
            providerGeometry,
        )
        accessibilityOwner.refresh()
        textAccessibility = accessibilityOwner
        // The handle clears the field only if it still holds this owner, so closing an older
        // handle never drops a newer owner; it always closes its own owner.
        return AutoCloseable {
            if (textAccessibility === accessibilityOwner) {
                textAccessibility = null
            }
            accessibilityOwner.close()
        }
    }

    /**
     * Cancels pending events on every child present and any active slider or calibration pointer
     * nodes; sections absent on this page are skipped through the null checks.
     */
    fun cancelInputs() {
        permissions?.cancelPendingRowInput()
        oneShot?.cancelPendingInputEvents()
        looping?.cancelPendingInputEvents()
        compression?.cancelPendingInputEvents()
        silence?.cancelPendingInputEvents()
        compression?.currentSlider?.pointerNodes?.forEach { node ->
            node.cancel()
        }
        silence?.calibrationPointerNode?.cancel()
    }

    /**
     * closed is set first, so repeated calls return at once; the finally block releases
     * accessibility, inputs and page-2 children even if releaseOwner throws.
     */
    override fun close() {
        if (closed) return
        closed = true
        try {
            owner?.let(::releaseOwner)
        } finally {
            textAccessibility?.close()
            textAccessibility = null
            cancelInputs()
            compression?.close()
            silence?.close()
        }
    }

    /**
     * Releases any previous owner, then builds a repo holding lifecycle, actions, a
     * permission-group handle and a destroy observer. Release happens on ON_DESTROY or when the
     * returned handle is closed; releaseOwner ignores the call once a newer owner has replaced
     * this one.
     */
    fun connect(
        lifecycle: LifecycleOwner,
        actions: OnboardingPageActions,
    ): AutoCloseable {
        owner?.let { stale -> releaseOwner(stale) }
        val repo = SlotHolder4()
        repo.mMetadataList = lifecycle
        repo.mEmojiCharArray = actions
        // Permission requests pass through currentActions, so they are dropped whenever the page
        // does not accept input.
        val requestPermission = { permission: OnboardingPermission ->
            currentActions()?.requestPermission?.invoke(permission)
            Unit
        }
        val permissionGroup = permissions
        repo.mTypeface = if (permissionGroup != null) {
            // The group's previous processor is released before a new one is installed; the new
            // one releases itself on ON_DESTROY.
            permissionGroup.owner?.let { stale -> permissionGroup.releaseOwner(stale) }
            val processor = SlotHolder3()
            processor.mSpanFactory = lifecycle
            processor.mMetadataRepo = requestPermission
            processor.mGlyphChecker = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) {
                    permissionGroup.releaseOwner(processor)
                }
            }
            permissionGroup.owner = processor
            lifecycle.lifecycle.addObserver(processor.mGlyphChecker as LifecycleObserver)
            // Stored in the repo's mTypeface so releaseOwner also releases the permission-group
            // owner.
            AutoCloseable { permissionGroup.releaseOwner(processor) }
        } else {
            null
        }
        repo.mRootNode = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                releaseOwner(repo)
            }
        }
        owner = repo
        lifecycle.lifecycle.addObserver(repo.mRootNode as LifecycleObserver)
        return AutoCloseable { releaseOwner(repo) }
    }

    /**
     * Returns null when not connected, when closed, when detached from a window, or when
     * acceptsPointerInput is false.
     */
    internal fun currentActions(): OnboardingPageActions? {
        val actionOwner = owner ?: return null
        val actions = actionOwner.mEmojiCharArray as OnboardingPageActions? ?: return null
        return actions.takeIf { _ -> !closed && isAttachedToWindow && acceptsPointerInput }
    }

    /**
     * While input is not accepted, key events return false without reaching the children.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        acceptsPointerInput && super.dispatchKeyEvent(event)

    /**
     * True only when controls and interaction are both enabled in the bound state and page
     * interaction is allowed.
     */
    val acceptsPointerInput: Boolean
        get() = state.controlsEnabled && state.interactionEnabled && pageInteractionAllowed

    /**
     * In-flight input is cancelled before the base class detaches the view.
     */
    override fun onDetachedFromWindow() {
        cancelInputs()
        super.onDetachedFromWindow()
    }

    /**
     * Returns the slider's nodes when target is its pointer view, a single-element list for the
     * calibration view, and an empty list for any other view.
     */
    fun pointerNodes(target: View): List<NativeViewPhasePointerNode>? {
        compression?.currentSlider?.let { slider ->
            if (slider.pointerView === target) return slider.pointerNodes
        }
        silence?.calibrationPointerNode?.let { node ->
            if (node.view === target) return listOf(node)
        }
        return emptyList()
    }

    /**
     * The identity check makes stale or repeated releases no-ops. owner is cleared first so
     * currentActions returns null during teardown. Page 2 then cancels silenceActions, and the
     * lifecycle observer and permission-group handle are removed before inputs are cancelled.
     */
    fun releaseOwner(owner: SlotHolder4) {
        if (this.owner !== owner) return
        this.owner = null
        if (page == 2) {
            (owner.mEmojiCharArray as OnboardingPageActions).silenceActions?.cancel()
        }
        (owner.mMetadataList as LifecycleOwner).lifecycle.removeObserver(owner.mRootNode as LifecycleObserver)
        (owner.mTypeface as AutoCloseable?)?.close()
        cancelInputs()
    }

    companion object {
        /**
         * Copies the page's silence state and gates enabled by controlsEnabled. E.g. silence
         * enabled true with controlsEnabled false yields a disabled SettingsSilenceState with the
         * other fields unchanged.
         */
        @JvmStatic
        fun silenceState(state: OnboardingPageContentState): SettingsSilenceState {
            val silenceState = state.silenceState
            return SettingsSilenceState(
                silenceState.config,
                state.controlsEnabled && silenceState.enabled,
                silenceState.maximumHz,
                silenceState.sampledPeaks,
                silenceState.calibrationAllowed,
                silenceState.calibrating,
                silenceState.holdingCalibration,
                silenceState.calibrationProgress,
                silenceState.calibrationError,
                silenceState.calibrationUnavailableReason,
            )
        }
    }
}
