/*
 * Turns an incident history into a flat RecyclerView list and keeps its views in step with it.
 * submit flattens days, groups and occurrences into Items that keep their ids, diffs them against
 * the previous list and dispatches the changes. getItemViewType picks one of four view kinds for
 * each Item. onBindViewHolder pushes the current appearance, mutation flag and selection state
 * into that view. When every payload is ViewportToken.INSTANCE, a card already bound to the same
 * row gets only its selection state updated. onViewRecycled and disposeVisible clear the input
 * ownership, menus and accessibility labels that card and heading views hold. submit replaces
 * items, selecting, selectedKeys and canMutate together, and binding reads them afterwards.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.DispatchReference
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.LegacyProviderGroup
import java.util.IdentityHashMap
import kotlin.math.roundToInt
import garravan.ui.common.DropdownGroup
import garravan.ui.components.NativeGroupEdges
import garravan.ui.text.font.FontWeight
import garravan.ui.text.view.ParagraphView

/**
 * appearance is a var; a new value reaches views only when they are bound again.
 */
class IncidentsAdapter(
    val context: Context,
    var appearance: IncidentCardAppearance,
    val texts: ReverbIncidentTexts,
    val menus: ReverbIncidentMenuHost,
    val actions: ReverbIncidentActions,
    val authority: IncidentMenuAuthority,
    val inputRoot: View,
    val selectError: DispatchReference
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Identifies a day heading by its epoch day, so that day keeps its id across submits.
     */
    data class DayKey(val day: Long)
    /**
     * Identifies a group heading by day and group key, so the same group key on two days gives two
     * distinct items.
     */
    data class HeadingKey(val day: Long, val key: String)
    /**
     * key decides identity for DiffUtil and for id reuse. gapAfter defaults to true when there are
     * no edges, or when edges.last or edges.squareBottom is set. submit forces it to false on the
     * final item.
     */
    data class Item(
        val key: Any,
        val id: Long,
        val row: IncidentPresentation? = null,
        val heading: String? = null,
        val edges: NativeGroupEdges? = null,
        val gapAfter: Boolean = edges == null ||
            edges.last ||
            edges.squareBottom
    )

    /**
     * Current snapshot. submit replaces it whole; it is never changed in place.
     */
    var items: List<Item> = emptyList()
    /**
     * Maps each occurrence row key to its adapter position in items. Headings and the status item
     * are left out. It is rebuilt on every submit.
     */
    var occurrencePositions: Map<String, Int> = emptyMap()
    /**
     * Source of ids for keys not seen in the previous list. It only grows, starting at 1, so an id
     * is never handed out twice.
     */
    var nextId = 1L
    /**
     * True when the last submit received a non-null selection. Cards then get a non-null selected
     * flag.
     */
    var selecting = false
    var selectedKeys = HashSet<String>()
    var canMutate = false

    init {
        // Stable ids work here because submit gives a key the same id for as long as that key
        // stays in the list.
        setHasStableIds(true)
    }

    override fun getItemCount(): Int = items.size
    override fun getItemId(position: Int): Long = items[position].id
    /**
     * HeadingKey is tested first because group headings also carry heading text and would
     * otherwise be taken for day headings. An item with neither row nor heading, such as the
     * status item, becomes staleType.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item.key is HeadingKey -> headingTitleType
            item.heading != null -> headingType
            item.row != null -> rowType
            else -> staleType
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): RecyclerView.ViewHolder {
        val view = when (type) {
            headingType -> ParagraphView(
                context,
                appearance.bodyMedium,
                appearance.density,
                appearance.fontResolver,
                appearance.palette.onSurfaceVariant
            ).apply {
                // Day headings are marked as accessibility headings.
                ViewCompat.setAccessibilityHeading(this, true)
            }
            headingTitleType -> ReverbIncidentGroupHeading(
                context,
                appearance,
                inputRoot,
                { epochDay: Long, group: String -> selectError(epochDay, group) as Boolean }
            )
            staleType -> IncidentStaleView(context, appearance, texts.stale)
            else -> ReverbIncidentCardView(
                context,
                appearance,
                menus,
                texts,
                authority
            ).apply {
                parentInterestedInDown = { true }
                pointerInputRoot = inputRoot
            }
        }
        // Every item spans the list width and sizes its height to its content.
        view.layoutParams = RecyclerView.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // A plain holder is enough, because binding dispatches on the itemView's class.
        return object : RecyclerView.ViewHolder(view) {}
    }

    /**
     * Dispatches on the view's class, so the view built for each type decides which branch runs.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val v = holder.itemView
        if (v is IncidentStaleView) {
            v.appearance = appearance
            v.text.setTypography(
                appearance.bodyMedium,
                appearance.density,
                appearance.fontResolver
            )
            v.text.animateTextColor(appearance.palette.onSurfaceVariant)
            v.requestLayout()
            return
        }
        if (v is ReverbIncidentGroupHeading) {
            // These casts rely on getItemViewType sending only HeadingKey items to this view, and
            // on submit always giving them heading text and edges.
            val key = item.key as HeadingKey
            val heading = checkNotNull(item.heading)
            val edges = checkNotNull(item.edges)
            v.appearance = appearance
            v.ownerKey = ReverbIncidentGroupHeading.Owner(key.day, key.key)
            v.canMutate = canMutate
            v.setLongClickable(canMutate)
            v.setFocusable(canMutate)
            v.bindInput()
            val palette = appearance.palette
            v.indication.updateColor(palette.onSurface)
            val surface = appearance.style.surface
            val borderColor = surface.borderColor(palette)
            v.surface.setJoinedEdges(edges)
            v.surface.setJoinedSeparatorColor(borderColor)
            v.surface.setSurfacePreset(palette.surfacePreset)
            v.surface.setPaletteImmediately(surface.fillColor(palette), borderColor)
            // Title padding in dp becomes pixels. At density 2.0 it is 24px on both sides, 16px on
            // top and 10px at the bottom.
            val density = appearance.density.density
            val horizontal = (12f * density).roundToInt()
            v.title.setPaddingRelative(
                horizontal,
                (8f * density).roundToInt(),
                horizontal,
                (density * 5f).roundToInt()
            )
            v.title.setTypography(
                appearance.bodyMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                appearance.density,
                appearance.fontResolver
            )
            v.title.setTextColor(palette.onSurface)
            v.title.setText(heading)
            return
        }

        if (v is ParagraphView) {
            // Day heading padding is 12, 10, 12 and 4 dp. At density 2.75 that is 33, 28 (27.5
            // rounded), 33 and 11 px.
            v.setPaddingRelative(
                (12f * appearance.density.density).roundToInt(),
                (10f * appearance.density.density).roundToInt(),
                (12f * appearance.density.density).roundToInt(),
                (4f * appearance.density.density).roundToInt()
            )
            v.setTypography(
                appearance.bodyMedium.copy(
                    fontWeight = FontWeight.SemiBold
                ),
                appearance.density,
                appearance.fontResolver
            )
            v.animateTextColor(appearance.palette.onSurfaceVariant)
            v.setText(checkNotNull(item.heading))
            return
        }

        // Any other view type gets no card binding.
        val card = v as? ReverbIncidentCardView ?: return
        card.setAppearance(appearance)
        val row = checkNotNull(item.row)
        val key = row.key
        // Three states: null outside selection mode, otherwise whether this row's key is selected.
        val selected = if (selecting) key in selectedKeys else null
        // canMutate is passed as bindCard's consumed argument.
        bindCard(
            card,
            row,
            key,
            canMutate,
            selected,
            checkNotNull(item.edges),
            actions,
        )
    }

    /**
     * Reuses the card's ViewportToken when it already shows the same row key. Otherwise it drops
     * input ownership and the menu and starts a fresh token. Either way it builds a new
     * LegacyProviderGroup and refreshes the body, selection, appearance and any menu that is open.
     */
    private fun bindCard(
        card: ReverbIncidentCardView,
        row: IncidentPresentation,
        key: String,
        consumed: Boolean,
        values: Boolean?,
        edges: NativeGroupEdges,
        actions: ReverbIncidentActions,
    ) {
        var binding = card.binding
        // The binding's key holds the whole IncidentPresentation, so identity is compared by its
        // key string.
        val sameKey = (binding?.key as IncidentPresentation?)?.key == key

        val token = if (sameKey && binding != null) {
            binding.remaining as ViewportToken
        } else {
            if (binding != null) card.cancelInputOwnership()
            card.releaseMenu()
            ViewportToken()
        }

        // True when entering or leaving selection mode. For example, old values null and new
        // values false gives true.
        val changedSelectionMode = (binding?.values == null) != (values == null)

        if (changedSelectionMode) {
            card.cancelInputOwnership()
            card.releaseMenu()
        }

        binding = LegacyProviderGroup(
            row,
            consumed,
            values,
            actions,
            token
        )
        card.binding = binding

        card.surface.setJoinedEdges(edges)
        card.bindInputs()
        // The observation end is stamped with the elapsed-realtime clock at bind time.
        card.body.setObservationEnd(row, SystemClock.elapsedRealtime())

        card.body.process.setText(row.processLabel)

        card.body.bindSelection(consumed, values, row.incident.acknowledged)

        // Passes true only when the card now shows a different row.
        card.applyAppearance(!sameKey)
        // Recycling hides cards, so binding must show them again.
        card.setVisibility(View.VISIBLE)

        // Menu work happens only once a menu exists. If the row no longer has a menu target, the
        // menu is released.
        if (card.menuCreated) {
            if (card.authority.menuTarget(row, false) != null) {
                val menuHost = card.menuHost
                val request = card.menuRequest(token, null)
                val host = menuHost.host as DropdownGroup
                val identity = request.identity
                val anchor = request.anchor
                val menuActions = menuHost.actions(request)
                val onDismiss = {}
                if (!host.closed) {
                    // An open menu for this card follows the rebound anchor, or closes if the anchor changed.
                    val entry = (host.current as IdentityHashMap<*, *>)[identity] as ReverbActionMenuHost.Entry?
                    val session = entry?.session
                    if (entry != null && session != null) {
                        // Rebinding replaces the dismiss callback with a no-op.
                        session.onDismissRequest = onDismiss
                        if (session.anchor !== anchor) {
                            entry.session = null
                            session.close()
                        } else {
                            host.bind(identity, entry, session, menuActions)
                        }
                    }
                }
            } else {
                card.releaseMenu()
            }
        }
    }

    /**
     * Takes the fast path only when the view is a card for a row and every payload, of which there
     * is at least one, is ViewportToken.INSTANCE. Everything else falls through to a full bind.
     */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        val item = items[position]
        val row = item.row
        val card = holder.itemView as? ReverbIncidentCardView

        if (row != null && card != null && payloads.isNotEmpty() &&
            payloads.fastAll { it === ViewportToken.INSTANCE }) {

            val key = row.key
            val selected = if (selecting) key in selectedKeys else null

            val binding = card.binding
            val sameKey = binding != null &&
                (binding.key as IncidentPresentation).key == key

            if (binding != null && sameKey) {
                // Nothing to do when the selected flag is unchanged, including when both are null.
                if (binding.values == selected) return

                val changedSelectionMode =
                    (binding.values == null) != (selected == null)

                if (changedSelectionMode) {
                    card.cancelInputOwnership()
                    card.releaseMenu()
                }

                // Selection is updated in place on the existing binding, so the token and the row
                // data are kept.
                binding.values = selected

                card.bindInputs()
                card.body.bindSelection(
                    binding.consumed,
                    selected,
                    (binding.key as IncidentPresentation).incident.acknowledged
                )
                card.applyAppearance(false)
                return
            }
        }

        // Covers a different row key, a missing binding, other payloads and non-card views.
        onBindViewHolder(holder, position)
    }

    /**
     * Clears everything a bound card or heading holds, so a reused view carries no old input, menu
     * or accessibility text. Cards stay invisible until bindCard shows them again.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        val view = holder.itemView
        (view as? ReverbIncidentCardView)?.let { card ->
            card.cancelInputOwnership()
            card.releaseMenu()
            card.binding = null
            val body = card.body
            body.clickLabel = null
            ViewCompat.setStateDescription(body, null)
            val checkTarget = body.checkTarget
            checkTarget.glyph.contentDescription = null
            checkTarget.clickLabel = null
            card.setVisibility(View.INVISIBLE)
        }
        (view as? ReverbIncidentGroupHeading)?.let { heading ->
            heading.input.bind(null)
            heading.ownerKey = null
            heading.canMutate = false
            heading.setLongClickable(false)
            heading.setFocusable(false)
        }
    }

    /**
     * Builds the new flat list, diffs it against the old one, then swaps in the new state and
     * dispatches. Ids follow keys. For example, if a DayKey had id 4 before, it keeps 4, while a
     * new row key takes nextId and the counter moves up.
     */
    fun submit(state: ReverbIncidentHistory, selection: Set<String>?) {
        val old = items
        val oldCanMutate = canMutate
        val oldSelecting = selecting
        val oldSelected = this.selectedKeys
        // If the old list had duplicate keys, associate keeps the id of the last one.
        val existing = old.associate { it.key to it.id }
        val list = ArrayList<Item>()
        fun id(key: Any): Long =
            existing[key] ?: nextId++

        if (state.rows.isNotEmpty() &&
            state.status == ReverbIncidentLoadStatus.UNAVAILABLE) {
            val key = "incident-history-status"
            list += Item(
                key = key,
                id = id(key)
            )
        }

        // A day with no group that has occurrences is skipped, with no heading. first and last are
        // the indexes of its first and last non-empty groups.
        state.days.forEach { day ->
            val first = day.groups.indexOfFirst {
                it.occurrences.isNotEmpty()
            }
            val last = day.groups
                .indexOfLast { it.occurrences.isNotEmpty() }
            if (first < 0) return@forEach
            val key = DayKey(day.epochDay)
            list += Item(
                key = key,
                id = id(key),
                heading = day.label
            )
            day.groups.forEachIndexed { groupPosition, group ->
                if (group.occurrences.isEmpty()) return@forEachIndexed
                val mergedKey = HeadingKey(
                    day.epochDay,
                    group.key
                )
                // The second edge flag is set only on the day's first non-empty group. The fourth
                // is set on every later group.
                list += Item(
                    key = mergedKey,
                    id = id(mergedKey),
                    heading = group.message,
                    edges = NativeGroupEdges(
                        8,
                        groupPosition == first,
                        false,
                        groupPosition != first,
                        false
                    )
                )
                group.occurrences.forEachIndexed { rowPosition, row ->
                    val rowKey = row.key
                    // The third edge flag marks the last row of the day's last non-empty group.
                    // The fifth marks the last row of every other group. For groups A (2 rows) and
                    // B (1 row), A's row 1 gets the fifth flag and B's row 0 gets the third.
                    list += Item(
                        key = rowKey,
                        id = id(rowKey),
                        row = row,
                        edges = NativeGroupEdges(
                            4,
                            false,
                            groupPosition == last &&
                                rowPosition ==
                                group.occurrences.lastIndex,
                            false,
                            groupPosition != last &&
                                rowPosition ==
                                group.occurrences.lastIndex
                        )
                    )
                }
            }
        }
        // The list's final item never leaves a gap after it.
        if (list.isNotEmpty()) {
            val last = list.lastIndex
            list[last] = list[last].copy(gapAfter = false)
        }
        val next = list.toList()

        // Diffing runs against local snapshots (old, oldCanMutate, oldSelecting, oldSelected)
        // taken before the fields are replaced.
        val difference = DiffUtil.calculateDiff(
            object : DiffUtil.Callback() {
                override fun getOldListSize(): Int = old.size
                override fun getNewListSize(): Int = next.size
                override fun areItemsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean =
                    old[oldItemPosition].key ==
                        next[newItemPosition].key

                // Items must first be equal as data. A group heading also needs an unchanged
                // canMutate. A row also needs an unchanged canMutate and selected flag. For
                // example, going from not selecting to a selection containing the key compares
                // null with true and reports a change.
                override fun areContentsTheSame(
                    oldItemPosition: Int,
                    newItemPosition: Int
                ): Boolean {
                    val oldItem = old[oldItemPosition]
                    val item =
                        next[newItemPosition]
                    if (oldItem != item) return false
                    val visibleRow = item.row
                    return if (visibleRow == null) {
                        !(item.key is HeadingKey) ||
                            oldCanMutate ==
                            state.canMutate
                    } else {
                        val key = visibleRow.key
                        val wasSelected = if (oldSelecting) {
                            key in oldSelected
                        } else {
                            null
                        }
                        val newSelected = selection?.contains(key)
                        oldCanMutate ==
                            state.canMutate &&
                            wasSelected == newSelected
                    }
                }
            }
        )

        // Fields are replaced before dispatch, so the binds that dispatch triggers read the new
        // list and selection.
        items = next
        occurrencePositions = next.mapIndexedNotNull { index, item ->
            item.row?.let { it.key to index }
        }.toMap()
        this.selecting =
            selection != null
        this.selectedKeys =
            HashSet(selection.orEmpty())
        canMutate =
            state.canMutate

        difference.dispatchUpdatesTo(this)
    }

    companion object {
        /**
         * View type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private const val staleType = 0
        private const val rowType = 1
        private const val headingType = 2
        private const val headingTitleType = 3

        /**
         * Runs the same cleanup as recycling on every attached child. This is for tearing views
         * down without recycling them.
         */
        @JvmStatic
        fun disposeVisible(recycler: RecyclerView) {
            for (index in 0 until recycler.childCount) {
                disposeView(recycler.getChildAt(index))
            }
        }

        private fun disposeView(view: View) {
            (view as? ReverbIncidentCardView)?.let { card ->
                card.cancelInputOwnership()
                card.releaseMenu()
                card.binding = null
                val body = card.body
                body.clickLabel = null
                ViewCompat.setStateDescription(body, null)
                val checkTarget = body.checkTarget
                checkTarget.glyph.contentDescription = null
                checkTarget.clickLabel = null
                card.setVisibility(View.INVISIBLE)
            }
            (view as? ReverbIncidentGroupHeading)?.let { heading ->
                heading.input.bind(null)
                heading.ownerKey = null
                heading.canMutate = false
                heading.setLongClickable(false)
                heading.setFocusable(false)
            }
        }

        /**
         * Loops over the list and stops at the first item that fails. It returns true for an empty
         * list, which is why the caller checks isNotEmpty first.
         */
        private inline fun List<Any>.fastAll(
            predicate: (Any) -> Boolean
        ): Boolean {
            for (item in this) {
                if (!predicate(item)) return false
            }
            return true
        }
    }
}
