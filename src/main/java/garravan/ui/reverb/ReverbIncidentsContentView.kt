/*
 * Shows the incident history as a page: a header toolbar on top, and below it either a
 * RecyclerView of incident cards or an empty-state view. bind() is the entry point for new
 * history; it reconciles the multi-select state with the new rows, swaps between list and empty
 * content, and restores the remembered scroll position through savedPosition. Selection lives in
 * `selecting` and `selection`; updateSelection pushes both to the adapter and then rebuilds the
 * header. While the page is visible, a one-second tick refreshes cards with ongoing durations.
 * Custom measure and layout stack the header above the body, and the body is narrowed by the left
 * and right insets.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Rect
import android.os.Build
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import garravan.ui.common.SlotHolder4
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.NativeMainAccessibility
import app.garravan.reverb.DispatchReference
import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.recordingIncidentReferenceMatches
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.graphics.Matrix
import garravan.ui.components.NativeToolbarActionTone
import garravan.ui.input.phase.NativeRootPointerFrame
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

class ReverbIncidentsContentView(
    context: Context,
    theme: ReverbTheme,
    internal val texts: ReverbIncidentTexts,
    internal val actions: ReverbIncidentActions,
    private val onBack: ()->Unit,
    animationClock: MonotonicFrameClock,
    animationScope: CoroutineScope,
    openLink: (String)->Unit,
    files: NativeMainScreenView,
    private val savedPosition: NativeRootPointerFrame
): ViewGroup(context){
    internal var appearance = incidentAppearance(theme)
    /**
     * The scroll-indicator underlay callback only invalidates this view, so the backdrop is
     * redrawn on the next frame.
     */
    internal val backdrop = appearance.backdrops.attachPage(this, appearance.card.palette, ::bindScrollIndicatorUnderlay)
    internal var theme = theme
    internal var history = ReverbIncidentHistory()
    internal var selecting = false
    /**
     * Keyed by row key, and insertion-ordered, so deleteSelected hands rows to actions.deleteMany in
     * the order they were selected.
     */
    internal val selection = linkedMapOf<String, IncidentPresentation>()

    private val header = IncidentsHeader(
        context = context,
        theme = theme,
        texts = texts,
        files = files,
        back = ::back,
        selectAll = ::selectAllOrEnter,
        deleteSelected = ::deleteSelected,
        clearAll = ::requestClear
    )
    // The last argument is the spinner's animator duration scale.
    internal val empty = IncidentsEmptyContent(context, appearance, texts, animationClock, animationScope) {
        Matrix.readCachedAnimatorDurationScale(context)
    }
    internal val menus = ReverbIncidentMenuHost(theme, animationClock, animationScope, texts.copy, texts.delete)
    internal val adapter = IncidentsAdapter(
        context = context,
        appearance = appearance.card,
        texts = texts,
        menus = menus,
        actions = actions,
        // Cards toggle selection themselves (ReverbIncidentCardView.performPrimaryAction).
        authority = IncidentMenuAuthority(this),
        inputRoot = files,
        selectError = DispatchReference(this, 22)
    )
    var accessibilityMembershipChanged: ()->Unit = {}
    internal var clearSheet: ReverbIncidentClearSheet? = null
    private var panelProgress = 1f
    private var safeInsets = Insets.NONE
    /**
     * Posted by updatePolicyDuration, which reschedules it; it is removed on detach and whenever
     * the view becomes invisible.
     */
    private val policyDurationTick = Runnable {
        updatePolicyDuration()
    }
    private val manager = object: LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            // Pre-layout passes for predictive animations are skipped, so restoring and recording
            // the position only use the final item count.
            if(!state.isPreLayout){
                val list: NativeSourceRecyclerView = list
                var adapterContentChangeApplied = false
                val positionCount = state.itemCount
                // A pending indicator placement is consumed once; if it reports an applied content
                // change, the remembered position is not restored in this pass.
                if(list.layoutManager === this){
                    list.coordinatedIndicatorLayout = this
                    val placement = list.pendingIndicatorPlacement
                    if(placement != null){
                        list.pendingIndicatorPlacement = null
                        adapterContentChangeApplied = placement.apply(this, positionCount)
                    }
                }
                if(!adapterContentChangeApplied){
                    val savedPosition = this@ReverbIncidentsContentView.savedPosition
                    // A remembered index past the end is clamped to the last item at offset 0; for
                    // example, index 7 with 5 items becomes (4, 0).
                    val requested = if(savedPosition.primaryMouseButtonPressed && positionCount > 0){
                        val remembered = savedPosition.changes as ReverbIncidentListPosition?
                        if(remembered == null){
                            null
                        }else if(remembered.firstVisibleItemIndex >= positionCount){
                            ReverbIncidentListPosition(positionCount - 1, 0)
                        }else{
                            remembered
                        }
                    }else{
                        null
                    }
                    if(requested != null){
                        // The stored offset is how far the first item sits above the top padding,
                        // and scrollToPositionWithOffset takes a distance from the top, hence the
                        // negation: stored 30 becomes -30.
                        scrollToPositionWithOffset(
                            requested.firstVisibleItemIndex,
                            -requested.firstVisibleItemScrollOffset
                        )
                    }
                }
            }
            super.onLayoutChildren(recycler, state)
        }

        // After each real layout with items, the current position replaces any pending request, so
        // a remembered position is applied at most once and later layouts keep the user's scroll.
        override fun onLayoutCompleted(state: RecyclerView.State) {
            super.onLayoutCompleted(state)
            if(!state.isPreLayout && state.itemCount > 0){
                val listPosition = currentListPosition()
                if(listPosition != null) {
                    val savedPosition = this@ReverbIncidentsContentView.savedPosition
                    if(savedPosition.primaryMouseButtonPressed) {
                        savedPosition.changes = null
                        savedPosition.dispatchState = listPosition
                    }
                }
            }
        }
    }
    internal val list: NativeSourceRecyclerView = NativeSourceRecyclerView(context).also { view ->
        view.layoutManager = manager
        view.adapter = adapter
        view.itemAnimator = ReverbIncidentItemAnimator(animationClock, animationScope) {
            Matrix.readCachedAnimatorDurationScale(context)
        }
        // Cards can draw into the padding area as they scroll past it, rather than being cut at
        // the padded edge.
        view.clipToPadding = false
        // Platform scrollbars are off because bindScrollIndicator supplies the indicator.
        view.isVerticalScrollBarEnabled = false
        view.isHorizontalScrollBarEnabled = false
        view.bindScrollIndicator(
            theme.appearance.scrollIndicator,
            theme.palette.onSurfaceVariant
        )
        view.addOnChildAttachStateChangeListener(ListAttachListener(this))
        view.addItemDecoration(object: RecyclerView.ItemDecoration(){
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ){
                // The position is NO_POSITION (-1) for a view being removed; getOrNull then yields
                // null, so no gap is added.
                val position = parent.getChildAdapterPosition(view)
                outRect.set(
                    0,
                    0,
                    0,
                    if(adapter.items.getOrNull(position)?.gapAfter == true) dp(2f) else 0
                )
            }
        })
    }

    /**
     * Only flips the flag; callers must follow with updateSelection or bindHeader for the adapter
     * and header to reflect it.
     */
    private fun setSelecting(value: Boolean){
        if(selecting == value) return
        selecting = value
    }

    init {
        // On API 29 and later, the system is kept from auto-darkening this page, so the theme
        // palette is drawn as given.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        // The container itself is not announced; the header buttons bind their accessibility
        // through bindHeaderAccessibility.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        addView(header)
        addView(list)
        addView(empty)
        updateListPadding()
        // Starts from an empty history, so a freshly built page shows the empty content until real
        // history arrives.
        bind(ReverbIncidentHistory())
    }

    fun bind(history: ReverbIncidentHistory){
        val rows = history.rows
        this.history = history
        // Each previously selected row is matched first by the same key, if that row still
        // references the same incident, and otherwise by the single row anywhere that matches the
        // reference. A row with no match, or with more than one match (singleOrNull yields null),
        // is dropped from the selection.
        if(history.canMutate && selecting){
            val previous = selection.toMap()
            selection.clear()
            val byKey = rows.associateBy(IncidentPresentation::key)
            for((key, value) in previous){
                val candidate = byKey[key]?.takeIf { it.incident.recordingIncidentReferenceMatches(value.incident) }
                    ?: byKey.values.singleOrNull { row ->
                        row.incident.recordingIncidentReferenceMatches(value.incident)
                    }
                if(candidate != null) selection[candidate.key] = candidate
            }
            // Selection mode ends once the history has no rows.
            if(rows.isEmpty()) setSelecting(false)
        }
        // An open clear sheet's confirm button is rebound, so its enabled state follows canMutate.
        clearSheet?.let {
            it.confirm.bind(it.title, history.canMutate, it.onConfirm)
        }
        bindHeader()
        val hasRows = rows.isNotEmpty()
        list.visibility = if(hasRows) VISIBLE else GONE
        empty.visibility = if(hasRows) GONE else VISIBLE
        if(hasRows) {
            // Reattached because the empty branch detaches the adapter.
            if(list.adapter == null) list.adapter = adapter
            adapter.submit(history, if(selecting) selection.keys else null)
            // The remembered position is restored only when the list scope is entered.
            var requestedPosition: ReverbIncidentListPosition? = null
            // The flag is false only when the list has just become non-empty. It is then set, the
            // remembered position or the top is queued, and dispatchState is cleared until
            // onLayoutCompleted records a fresh one.
            if(!savedPosition.primaryMouseButtonPressed){
                savedPosition.primaryMouseButtonPressed = true
                requestedPosition = savedPosition.changes as ReverbIncidentListPosition? ?: ReverbIncidentListPosition(0, 0)
                savedPosition.changes = requestedPosition
                savedPosition.dispatchState = null
            }
            requestedPosition?.also {
                manager.scrollToPositionWithOffset(
                    it.firstVisibleItemIndex,
                    -it.firstVisibleItemScrollOffset
                )
            }
        }else{
            // The flag is reset, so the next non-empty bind restores the position again.
            if(savedPosition.primaryMouseButtonPressed){
                savedPosition.primaryMouseButtonPressed = false
                savedPosition.changes = null
                savedPosition.dispatchState = null
            }
            // Running animations are ended and visible cards are disposed before the adapter is
            // detached; the adapter is still given the new history.
            list.itemAnimator?.endAnimations()
            IncidentsAdapter.disposeVisible(list)
            list.adapter = null
            adapter.submit(history, if(selecting) selection.keys else null)
            list.scrollToPosition(0)
            empty.bind(history)
        }
        // Swapping visibility between list and empty content changes what onMeasure measures.
        requestLayout()
        accessibilityMembershipChanged()
        updatePolicyDuration()
    }

    override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
        super.onSizeChanged(width, height, oldWidth, oldHeight)
        // The panel translation is a fraction of the width, so it must be recomputed when the
        // width changes.
        applyPanelMotion()
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if(isVisible) updatePolicyDuration() else removeCallbacks(policyDurationTick)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(policyDurationTick)
        super.onDetachedFromWindow()
    }

    /** Unmount: stops the tick and closes the clear sheet and the card menus. */
    fun release(){
        removeCallbacks(policyDurationTick)
        clearSheet?.close()
        clearSheet = null
        menus.close()
    }

    fun updatePolicyDuration(){
        removeCallbacks(policyDurationTick)
        // The previous tick is always removed first, so at most one is pending. No new tick is
        // scheduled unless the view is attached, shown, in a visible window, and at least one row
        // has an ongoing duration.
        if(!isAttachedToWindow || !isShown || windowVisibility != VISIBLE) return
        val rows = history.rows
        if(rows.isEmpty()) return
        if(rows.none { row -> row.liveEnd?.duration?.isOngoing == true }) return
        val now = SystemClock.elapsedRealtime()
        // Only cards currently attached to the list are refreshed, and they all share one `now`,
        // so their values stay consistent within a tick.
        for(index in 0 until list.childCount) {
            (list.getChildAt(index) as? ReverbIncidentCardView)?.run {
                (binding?.key as? IncidentPresentation)?.takeIf {
                    it.liveEnd?.duration?.isOngoing == true
                }?.let { body.setObservationEnd(it, now) }
            }
        }
        postDelayed(policyDurationTick, 1000L)
    }

    fun bindHeader(){
        val theme = theme
        val selecting = selecting
        val selectedCount = selection.size
        val rowCount = history.rows.size
        val canMutate = history.canMutate
        val header = header
        val actionGroup = header.actions
        val title = header.title
        val selectionAction = header.selection
        val destructive = header.destructive
        val navigation = header.navigation
        val headerTexts = header.texts
        val style = header.style
        val palette = theme.palette
        val density = theme.density.density
        val modeChanged = header.selectionMode != selecting
        // When the mode flips, pending animations on the three buttons are cancelled before their
        // content changes.
        if(modeChanged){
            header.selectionMode = selecting
            navigation.leaf.controller.cancel()
            destructive.leaf.controller.cancel()
            selectionAction.leaf.controller.cancel()
        }
        // Glyph drawables are rebuilt only when density or mode changes; otherwise the existing
        // drawables are kept.
        if(density != header.glyphDensity || modeChanged){
            val onSurface = palette.onSurface
            val icon = if(selecting) ReverbIcon.Close else ReverbIcon.Back
            navigation.setGlyph(ReverbIconDrawable(icon, density, onSurface), onSurface)
            // The delete and multi-select icons do not depend on the mode. glyphDensity is updated
            // last, so the check above still compared against the old density.
            if(density != header.glyphDensity){
                destructive.setGlyph(ReverbIconDrawable(ReverbIcon.Delete, density, onSurface), onSurface)
                selectionAction.setGlyph(ReverbIconDrawable(ReverbIcon.MultiSelect, density, onSurface), onSurface)
                header.glyphDensity = density
            }
        }
        header.bar.bindStyle(density, 0, style)
        header.chrome.bind(style.grainSeed, palette.background, palette.backgroundGrain)
        title.setText(if(selecting) headerTexts.selectionCount(selectedCount) else headerTexts.title)
        theme.bindParagraph(title, if(selecting) style.selectionTitleRole else style.leadingTitleRole)
        title.animateTextColor(palette.onSurface)
        navigation.setDescription(if(selecting) headerTexts.clearSelection else headerTexts.back)
        navigation.bindToolbarAction(density, palette, true, NativeToolbarActionTone.MUTED, header.back)
        // The action group is hidden entirely when there are no rows.
        actionGroup.visibility = if(rowCount > 0) VISIBLE else GONE
        actionGroup.setSurfacePreset(palette.surfacePreset)
        val tone = NativeToolbarActionTone.NEUTRAL
        actionGroup.setPalette(palette.surfaceContainerHigh, style.actionOutline(palette, tone))
        destructive.setDescription(if(selecting) headerTexts.deleteSelected else headerTexts.clearAll)
        // Both states require canMutate. In selection mode at least one row must be selected;
        // otherwise at least one row must exist. For example, selecting with 0 selected leaves
        // delete disabled.
        val destructiveEnabled = canMutate && (if(selecting) selectedCount > 0 else rowCount > 0)
        destructive.bindToolbarAction(
            density,
            palette,
            destructiveEnabled,
            NativeToolbarActionTone.DESTRUCTIVE,
            if(selecting) header.deleteSelected else header.clearAll
        )
        // In selection mode the label offers deselect only when every row is selected, matching
        // selectAllOrEnter's toggle.
        selectionAction.setDescription(
            if(!selecting) headerTexts.multiSelect
            else if(selectedCount == rowCount) headerTexts.deselectAll
            else headerTexts.selectAll
        )
        selectionAction.bindToolbarAction(density, palette, canMutate && rowCount > 0, tone, header.select)
    }

    fun bindHeaderAccessibility(
        window: PlainTextAccessibilityWindowScope,
        rail: SlotHolder4,
        snapshot: NativeMainAccessibility
    ): AutoCloseable {
        // Returns one lease that closes each button's returned binding in turn.
        val bindings = listOf(header.navigation, header.destructive, header.selection).map {
            it.bindAccessibility(window, rail, snapshot)
        }
        return AutoCloseable { for(binding in bindings) binding?.close() }
    }

    fun setPanelProgress(progress: Float){
        // Progress is clamped to 0..1, so callers may pass overshooting animation values.
        panelProgress = progress.coerceIn(0f, 1f)
        applyPanelMotion()
    }

    /**
     * Progress 0 places the page one full width to the right at alpha 0.82; progress 1 places it
     * in position at alpha 1. For example, width 1080 at progress 0.5 gives translationX 540 and
     * alpha 0.91.
     */
    fun applyPanelMotion(){
        val distance = width.toFloat().coerceAtLeast(0f)
        translationX = distance * (1f - panelProgress.coerceIn(0f, 1f))
        alpha = 0.82f + panelProgress * 0.18f
    }

    fun updateSelection(){
        val updatedSelection: Set<String>? = selection.keys.takeIf { selecting }
        val adapter = adapter
        val wasSelecting = adapter.selecting
        val previousKeys = adapter.selectedKeys
        adapter.selecting = updatedSelection != null
        // selection.keys is a live view, so the keys are copied into a new set; the next call can
        // then compare the old and new selections.
        val selectedKeys = updatedSelection.orEmpty().toHashSet()
        adapter.selectedKeys = selectedKeys
        if(wasSelecting != adapter.selecting || previousKeys != selectedKeys){
            // Notify each contiguous run of rows whose selection state changed.
            val size = adapter.items.size
            var rangeStart = -1
            // The loop runs to size inclusive; index == size has no item, so any trailing run is
            // flushed. For example, changes at rows 2 and 3 of 5 give one notify(2, 2). Items
            // without a row key also end a run.
            for(index in 0..size){
                val key = adapter.items.getOrNull(index)?.row?.key
                val changed = key != null && (wasSelecting != adapter.selecting ||
                    previousKeys.contains(key) != adapter.selectedKeys.contains(key))
                if(changed && rangeStart < 0) rangeStart = index
                if(!changed && rangeStart >= 0){
                    adapter.notifyItemRangeChanged(rangeStart, index - rangeStart, ViewportToken.INSTANCE)
                    rangeStart = -1
                }
            }
        }
        bindHeader()
    }

    /**
     * Selects every occurrence in the given day and group that the adapter still shows for the
     * same incident. Returns false, leaving the mode unchanged, when input is blocked, the history
     * is read-only, or nothing matched.
     */
    fun selectErrorOccurrences(
        epochDay: Long,
        group: String
    ): Boolean{
        if(!nativeSurfaceInputAllowed() || !history.canMutate) return false
        val heading = history.days.firstOrNull {
            it.epochDay == epochDay
        } ?: return false
        var selected = false
        for(providerGroup in heading.groups) {
            if(providerGroup.key != group) continue
            for(occurrence in providerGroup.occurrences) {
                val current = currentOccurrence(occurrence) ?: continue
                selection[current.key] = current
                selected = true
            }
        }
        if(!selected) return false
        setSelecting(true)
        updateSelection()
        return true
    }

    /**
     * Looks up the adapter position by key and returns the current row only if it still references
     * the same incident; otherwise it returns null.
     */
    fun currentOccurrence(row: IncidentPresentation): IncidentPresentation?{
        val position = adapter.occurrencePositions[row.key] ?: return null
        return adapter.items[position].row?.takeIf {
            it.incident.recordingIncidentReferenceMatches(row.incident)
        }
    }

    /**
     * The offset is paddingTop minus the first view's decorated top, clamped to at least 0. For
     * example, paddingTop 36 and decoratedTop -14 give 50.
     */
    fun currentListPosition(): ReverbIncidentListPosition?{
        if(list.visibility != VISIBLE || list.adapter == null) return null
        val first = manager.findFirstVisibleItemPosition()
        if(first == RecyclerView.NO_POSITION) return null
        val view = manager.findViewByPosition(first) ?: return null
        return ReverbIncidentListPosition(
            first,
            (list.paddingTop - manager.getDecoratedTop(view)).coerceAtLeast(0)
        )
    }

    /**
     * Null while the empty content is shown, or while the adapter is detached.
     */
    val pointerList: NativeSourceRecyclerView?
        get() = list.takeIf { it.visibility == VISIBLE && it.adapter != null }

    val selectionActive get() = selecting

    /**
     * Returns true when back was consumed by leaving selection mode and clearing every selected
     * row.
     */
    fun consumeSelectionBack(): Boolean{
        if(!selecting) return false
        setSelecting(false)
        selection.clear()
        updateSelection()
        return true
    }

    /**
     * The insets pad the header directly; the body is narrowed by the left and right insets in
     * onMeasure and onLayout. Equal insets return early to avoid a relayout.
     */
    fun setStatusBarInsets(value: Insets){
        if(safeInsets == value) return
        safeInsets = value
        header.setPadding(
            value.left,
            value.top,
            value.right,
            value.bottom
        )
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        // The header is measured at full width, with at most the page height; the body gets
        // exactly the remaining height, never negative. For example, width 1080 with 40px left and
        // right insets gives a body 1000 wide.
        val headerSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        header.measure(widthSpec, headerSpec)
        val bodyHeight = max(0, height - header.measuredHeight)
        val safeWidth = max(0, width - safeInsets.left - safeInsets.right)
        val bodyWidth = MeasureSpec.makeMeasureSpec(safeWidth, MeasureSpec.EXACTLY)
        val bodyHeightSpec = MeasureSpec.makeMeasureSpec(bodyHeight, MeasureSpec.EXACTLY)
        listOf(list, empty).forEach { body ->
            if(body.visibility != GONE) body.measure(bodyWidth, bodyHeightSpec)
        }
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val pageWidth = width
        header.layout(
            0,
            0,
            pageWidth,
            header.measuredHeight
        )
        listOf(list, empty).forEach { body ->
            if(body.visibility != GONE) {
                // The body is shifted right by the left inset, never past the page width.
                val offset = safeInsets.left.coerceAtMost(width)
                body.layout(
                    offset,
                    header.measuredHeight,
                    offset + body.measuredWidth,
                    height
                )
            }
        }
    }

    /**
     * The right padding is at least the scroll indicator's gutter, so the indicator does not
     * overlap cards.
     */
    fun updateListPadding() {
        val pageGutter = dp(18f)
        val indicator = theme.appearance.scrollIndicator
        val indicatorGutter = indicator.contentGutterPx(list.resources.displayMetrics.density)
        list.setPadding(
            pageGutter,
            dp(12f),
            max(pageGutter, indicatorGutter),
            dp(28f)
        )
    }

    /**
     * Rounds to the nearest pixel using the card density; for example, 18f at density 2.75 is
     * 49.5, which becomes 50.
     */
    fun dp(value: Float): Int = (value * appearance.card.density.density).roundToInt()

    private fun bindScrollIndicatorUnderlay(){
        invalidate()
    }

    private fun back(){
        // Like the other header callbacks, this is ignored while nativeSurfaceInputAllowed() is
        // false.
        if(nativeSurfaceInputAllowed()) onBack()
    }

    fun selectAllOrEnter(){
        // The first press only enters selection mode. Later presses clear the selection when every
        // row is selected, and otherwise select all rows.
        if(!nativeSurfaceInputAllowed() || !history.canMutate || history.rows.isEmpty()) return
        if(!selecting) setSelecting(true)
        else if(selection.size == history.rows.size) selection.clear()
        else for(row in history.rows) selection[row.key] = row
        updateSelection()
    }

    private fun deleteSelected(){
        if(!nativeSurfaceInputAllowed() || !history.canMutate || selection.isEmpty()) return
        // The rows are copied before clear(), because selection.values is a live view that would
        // otherwise be empty.
        val rows = selection.values.toList()
        setSelecting(false)
        selection.clear()
        actions.deleteMany(rows)
    }

    private fun requestClear(){
        // Opens the clear-all confirmation sheet (ReverbTextSheetCloseCallback kind 3).
        if(!nativeSurfaceInputAllowed() || !history.canMutate) return
        ReverbTextSheetCloseCallback(0, this, ReverbIncidentsContentView::class.java, "requestClear", "requestClear()V", 0, 3.toByte()).invoke()
    }

}
