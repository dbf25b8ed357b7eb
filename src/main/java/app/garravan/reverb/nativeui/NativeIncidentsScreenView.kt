/*
 * Hosts the incidents panel as an overlay that is hidden until the panel opens. Construction
 * registers a back handler and a render lease with the owner. Each time panelChanged reports an
 * opening, the view builds a fresh content view in its own child coroutine scope and binds the
 * text, header and scroll accessibility leases to it. On closing, unmount releases those leases
 * and removes the content. Insets, progress and list position are kept here, so each new mount
 * starts from the latest values. close is idempotent and runs every cleanup step, rethrowing the
 * first error with later ones suppressed.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import androidx.core.graphics.Insets
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.LifecycleOwner
import app.garravan.reverb.IncidentHistoryUiState
import app.garravan.reverb.NativeIncidentsScreenOwner
import app.garravan.reverb.NativeMainAccessibility
import app.garravan.reverb.NativeMainAccessibilityClipPolicy
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.OnboardingPointerGeometry
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.RecordingIncidentStore
import app.garravan.reverb.deleteIncidentInBackground
import app.garravan.reverb.toggleIncidentAcknowledgedInBackground
import android.content.ClipData
import android.content.ClipboardManager
import kotlinx.coroutines.launch
import garravan.ui.input.phase.NativeRootPointerFrame
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIncidentActions
import garravan.ui.reverb.ReverbIncidentListPosition
import garravan.ui.reverb.ReverbIncidentsContentView
import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeListSavedPosition
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.text.view.NativeTextSemanticsClipPolicy
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive

class NativeIncidentsScreenView(
    context: Context,
    internal var environment: ReverbEnvironment,
    private val owner: NativeIncidentsScreenOwner,
    private val parentScope: CoroutineScope,
    lifecycleOwner: LifecycleOwner,
    dispatcher: OnBackPressedDispatcher,
    private val inputRoot: NativeMainScreenView,
    private val windowText: OnboardingPointerGeometry,
    private val sourceNode: NativeMainAccessibility?,
    private val overlayVisibilityChanged: (Boolean) -> Unit,
    private val scrollEvents: ReverbAudioChoices,
    position: NativeListSavedPosition?,
    private val admitChildren: (View) -> Boolean,
) : FrameLayout(context), AutoCloseable {
    /**
     * Built once from the constructor position and passed to every content view that is mounted,
     * so the same frame object outlives any single mount.
     */
    private val savedPosition = NativeRootPointerFrame().apply {
        changes = position?.let { ReverbIncidentListPosition(it.firstVisibleItemIndex, it.firstVisibleItemScrollOffset) }
    }
    /**
     * Once set, close and panelChanged return immediately.
     */
    internal var closed = false
    private var renderLease: AutoCloseable? = null
    internal var backLease: AutoCloseable? = null
    internal var textLease: NativePageTextAccessibilityOwner? = null
    private var headerAccessibilityLease: AutoCloseable? = null
    private var scrollLease: NativeLibraryRecyclerAccessibility? = null
    internal var scrollList: NativeSourceRecyclerView? = null
    private var panelScope: CoroutineScope? = null
    internal var content: ReverbIncidentsContentView? = null
    private var overlay = false
    /**
     * Read at construction and refreshed on each mount, which binds nativeHistory from it.
     */
    internal var state = owner.history.uiState
    /**
     * Replaced on each panelChanged call with the value clamped to 0..1.
     */
    private var progress = owner.openProgress
    /**
     * Cached so a content view created later starts with the current insets.
     */
    private var statusBarInsets: Insets = Insets.NONE
    /**
     * Called when the mounted content's accessibility membership changes and again on unmount.
     */
    var pointerMembershipChanged: (() -> Unit)? = null

    val pointerContent: ReverbIncidentsContentView? get() = content
    val pointerEnvironment: ReverbEnvironment get() = environment

    init {
        clipChildren = false
        clipToPadding = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        // Stays hidden until panelChanged reports an opening.
        visibility = GONE
        // The first lambda reports an active selection and the second consumes back by clearing
        // it; both yield false when no content is mounted.
        backLease = owner.registerBack(
            dispatcher,
            lifecycleOwner,
            { content?.selectionActive == true },
            { content?.consumeSelectionBack() == true },
        )
        try {
            renderLease = owner.connect(this, lifecycleOwner)
        } catch (error: Throwable) {
            // If connect throws, closing releases the back lease already taken; a failure while
            // closing is attached as suppressed so the original error propagates.
            try {
                close()
            } catch (closeError: Throwable) {
                error.addSuppressed(closeError)
            }
            throw error
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Each step runs inside runCatching, so a failing lease does not skip the later steps; the
        // first error is kept and later ones are added to it as suppressed.
        var first = runCatching { renderLease?.close() }.exceptionOrNull()
        renderLease = null
        runCatching { backLease?.close() }.onFailure { error ->
            val current = first
            if (current == null) first = error else current.addSuppressed(error)
        }
        backLease = null
        runCatching { unmount() }.onFailure { error ->
            val current = first
            if (current == null) first = error else current.addSuppressed(error)
        }
        // Hidden even when a cleanup step failed.
        visibility = GONE
        first?.let { throw it }
    }

    fun panelChanged(value: Float, open: Boolean) {
        if (closed) return
        // For example, 1.3 becomes 1 and -0.2 becomes 0.
        progress = value.coerceIn(0f, 1f)
        // Content is mounted or unmounted only on a change of state; repeated calls with the same
        // flag only forward the progress.
        if (open != overlay) {
            overlay = open
            if (open) {
                val sourceAccessibility = sourceNode
                val job = parentScope.coroutineContext[Job]
                // Wrapping the parent's Job makes the panel scope its child: cancelling the parent
                // cancels the panel, but cancelling the panel leaves the parent running.
                val scope = CoroutineScope(parentScope.coroutineContext + Job(job))
                panelScope = scope
                // The parent context must carry a MonotonicFrameClock, otherwise requireNotNull
                // throws.
                val clock = requireNotNull(scope.coroutineContext[MonotonicFrameClock])
                try {
                    val history = owner.history
                    val view = ReverbIncidentsContentView(
                        context,
                        environment.theme,
                        context.incidentTexts(),
                        // Store work runs on the store's mutation scope; a row is an
                        // IncidentPresentation and deleteMany gets a list of them.
                        ReverbIncidentActions(
                            { row -> RecordingIncidentStore.historyMutationScope.launch { toggleIncidentAcknowledgedInBackground(context, (row as IncidentPresentation).incident) }; Unit },
                            { row -> RecordingIncidentStore.historyMutationScope.launch { deleteIncidentInBackground(context, (row as IncidentPresentation).incident) }; Unit },
                            { rows -> RecordingIncidentStore.historyMutationScope.launch { (rows as List<*>).forEach { deleteIncidentInBackground(context, (it as IncidentPresentation).incident) } }; Unit },
                            { row -> copyIncident(context, row as IncidentPresentation) },
                        ),
                        owner::requestBack,
                        clock,
                        scope,
                        { scope.isActive },
                        inputRoot,
                        savedPosition,
                    )
                    content = view
                    val empty = view.empty
                    empty.sourceAccessibilityNode = sourceAccessibility
                    // The loading view receives a lambda that looks up its node through the parent
                    // each time it is called, and receives null when there is no source node.
                    empty.loading.sourceAccessibilityNode =
                        sourceAccessibility?.let { parent -> { parent.node(empty) } }
                    // Applied before addView so the first layout already uses the cached insets.
                    view.setStatusBarInsets(statusBarInsets)
                    addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                    // Labels inside a group layout clip to their own bounds; other views stay unclipped.
                    val clips: NativeTextSemanticsClipPolicy = NativeMainAccessibilityClipPolicy.LabelClip
                    textLease = windowText.bindContent(
                        view,
                        clips,
                        { target -> sourceAccessibility?.node(target) },
                        { !closed && content === view },
                    )
                    headerAccessibilityLease = sourceAccessibility?.let { source ->
                        view.bindHeaderAccessibility(
                            windowText.androidLeaves as PlainTextAccessibilityWindowScope,
                            windowText.geometry(`NativeWindowTextAccessibilityOwner$$ExternalSyntheticLambda2`(view, clips, windowText, 0)),
                            source,
                        )
                    }
                    // Refreshes the text binding first, then rebinds scroll accessibility to the
                    // possibly new list, then notifies the pointer listener.
                    view.accessibilityMembershipChanged = {
                        textLease?.refresh()
                        refreshScrollAccessibility()
                        pointerMembershipChanged?.invoke()
                    }
                    state = history.uiState
                    view.bind(state.nativeHistory)
                } catch (error: Throwable) {
                    // Releases whatever was bound before the failure, so a partial mount leaves no
                    // leases behind.
                    try {
                        unmount()
                    } catch (unmountError: Throwable) {
                        error.addSuppressed(unmountError)
                    }
                    throw error
                }
            } else {
                unmount()
            }
            // Visibility and the callback change only on a transition, matching the mount or
            // unmount above.
            visibility = if (open) VISIBLE else GONE
            overlayVisibilityChanged(open)
        }
        // Runs on every call, even without a state change; it does nothing when no content is
        // mounted.
        content?.setPanelProgress(progress)
    }

    /**
     * Rebinds only when the list instance changes. The fields are cleared before the old lease is
     * closed, so an exception from close leaves no stale lease. During unmount the content is
     * already null, so this only closes the old lease.
     */
    internal fun refreshScrollAccessibility() {
        val list = content?.pointerList
        if (scrollList === list) return
        val lease = scrollLease
        scrollLease = null
        scrollList = null
        lease?.close()
        scrollList = list
        scrollLease = list?.let { NativeLibraryRecyclerAccessibility(it, { target -> checkNotNull(sourceNode).node(target) }, scrollEvents, { _, child, _ -> admitChildren(child) }) }
    }

    fun setWindowInsets(insets: WindowInsetsCompat) {
        // Takes the union of status bar, caption bar and cutout insets, ignoring visibility, so
        // the space stays reserved while bars are hidden; for example, a 24px status bar and a
        // 30px top cutout give a top inset of 30.
        statusBarInsets = insets.getInsetsIgnoringVisibility(
            WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.captionBar() or
                WindowInsetsCompat.Type.displayCutout(),
        )
        content?.setStatusBarInsets(statusBarInsets)
    }

    private fun unmount() {
        // Content and scope are detached first, so callbacks that run during cleanup already see
        // no mounted content.
        val retained = content
        content = null
        val scope = panelScope
        panelScope = null
        var first: Throwable? = null
        fun cleanup(action: () -> Unit) {
            runCatching(action).onFailure { error ->
                val current = first
                if (current == null) first = error else current.addSuppressed(error)
            }
        }
        cleanup { pointerMembershipChanged?.invoke() }
        cleanup(::refreshScrollAccessibility)
        // Replaced with a no-op so releasing the content cannot trigger refreshes against leases
        // that are being closed.
        retained?.accessibilityMembershipChanged = {}
        cleanup { textLease?.close() }
        textLease = null
        cleanup { headerAccessibilityLease?.close() }
        headerAccessibilityLease = null
        cleanup { retained?.release() }
        retained?.let { cleanup { removeView(it) } }
        // The scope is cancelled last, after the view is released and removed, and only if a mount
        // had created it.
        scope?.let { cleanup { it.cancel() } }
        first?.let { throw it }
    }
}

/** Copies an incident's shown lines to the clipboard as plain text. */
private fun copyIncident(context: Context, row: IncidentPresentation) {
    val text = listOfNotNull(row.date, row.stopSummary, row.cause, row.runtime, row.age, row.description)
        .filter { it.isNotEmpty() }.joinToString("\n")
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText(row.stopSummary, text))
}
