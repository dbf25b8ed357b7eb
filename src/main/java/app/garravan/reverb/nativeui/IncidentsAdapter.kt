/*
 * Feeds a RecyclerView with incident cards, plus a status row at the top when history rows exist
 * but loading reports UNAVAILABLE. submit builds the new item list and reuses each key's earlier
 * id so stable ids persist. It then diffs against the old list, swaps in items and canMutate, and
 * dispatches the updates. Binding fills a ReverbIncidentCardView from its row and keeps the card's
 * menu identity while the same key stays bound. Recycling and disposeVisible both detach inputs,
 * release the menu and clear the card, leaving it invisible until it is bound again.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.IncidentHistoryLoadStatus
import app.garravan.reverb.IncidentHistoryUiState
import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.R

class IncidentsAdapter(
    private val context: Context,
    var appearance: IncidentCardAppearance,
    private val menus: NativeIncidentMenuHost,
    var actions: IncidentCardActions,
    private val inputRoot: View
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * True only after a submission whose status was READY; it decides whether cards expose check
     * descriptions or an open-options click label instead.
     */
    var canMutate = false
    var items: List<Item> = emptyList()
    /**
     * Source of fresh ids, only ever incremented, so a key that leaves the list and later returns
     * gets a new id.
     */
    private var nextId = 1L

    init {
        setHasStableIds(true)
    }

    /**
     * row is null only for the status item; id stays fixed for a key while that key remains in
     * consecutive submissions.
     */
    data class Item(val key: String, val row: IncidentPresentation?, val id: Long)

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long = items[position].id

    /**
     * Type 0 is the status row and type 1 a card; onCreateViewHolder and onBindViewHolder both
     * rely on this split to cast the view.
     */
    override fun getItemViewType(position: Int): Int = if (items[position].row == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == 0) {
            IncidentStaleView(context, appearance)
        } else {
            ReverbIncidentCardView(context, appearance, menus).apply {
                setParentInterestedInDown { true }
                setPointerInputRoot(inputRoot)
            }
        }
        // Full width, with the height following the content.
        view.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position].row
        val view = holder.itemView
        if (row == null) {
            (view as IncidentStaleView).apply {
                // The adapter's appearance is a var and may have changed since the view was
                // created, so the status row restyles on every bind.
                this.appearance = this@IncidentsAdapter.appearance
                text.setTypography(
                    this@IncidentsAdapter.appearance.bodyMedium,
                    this@IncidentsAdapter.appearance.density,
                    this@IncidentsAdapter.appearance.fontResolver
                )
                text.setTextColor(this@IncidentsAdapter.appearance.palette.onSurfaceVariant)
                requestLayout()
            }
            return
        }
        (view as ReverbIncidentCardView).apply {
            setAppearance(this@IncidentsAdapter.appearance)
            val previous = binding
            // Rebinding the same key keeps the existing menu identity so a created menu can be
            // updated in place; a first bind or a different key starts a new identity, and a
            // different key also cancels pending input and unbinds both inputs first.
            val menuIdentity = if (previous == null || previous.row?.key != row.key) {
                if (previous != null) {
                    cancelPendingInputEvents()
                    bodyInput.bind(null)
                    checkInput.bind(null)
                }
                releaseMenu()
                IncidentCardMenuIdentity()
            } else {
                previous.menuIdentity
            }
            binding = ReverbIncidentCardView.Binding(
                row = row,
                canMutate = canMutate,
                actions = actions,
                menuIdentity = menuIdentity
            )
            // Runs after the new binding is stored, so inputs attach to the current row, flag and
            // actions.
            bindInputs()
            body.apply {
                date.setText(row.date)
                summary.setText(row.stopSummary)
                cause.setText(row.cause)
                runtime.setText(row.runtime)
                age.setText(row.age)
                description.setText(row.description.orEmpty())
                // The divider shows when any detail below the summary is present; a description
                // counts whenever it is non-null, even if empty.
                divider.visibility = if (
                    row.cause.isNotEmpty() || row.runtime.isNotEmpty() || row.age.isNotEmpty() || row.description != null
                ) View.VISIBLE else View.GONE
                cause.visibility = if (row.cause.isNotEmpty()) View.VISIBLE else View.GONE
                runtime.visibility = if (row.runtime.isNotEmpty()) View.VISIBLE else View.GONE
                age.visibility = if (row.age.isNotEmpty()) View.VISIBLE else View.GONE
                description.visibility = if (row.description != null) View.VISIBLE else View.GONE
                clickLabel = if (canMutate) null else context.getString(R.string.open_options)
                checkTarget.apply {
                    // Any positive acknowledgement timestamp counts as checked; zero means
                    // unchecked.
                    checked = row.incident.acknowledgedAtMillis > 0L
                    // The description names the action a tap would take, so a checked glyph reads
                    // as mark unchecked.
                    glyph.contentDescription = if (canMutate) {
                        context.getString(if (checked) R.string.incident_mark_unchecked else R.string.incident_mark_checked)
                    } else {
                        null
                    }
                    glyph.bind(if (checked) ReverbIcon.Checked else ReverbIcon.Unchecked, tint)
                    glyph.importantForAccessibility = if (!canMutate) {
                        View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    } else {
                        View.IMPORTANT_FOR_ACCESSIBILITY_YES
                    }
                    ViewCompat.setScreenReaderFocusable(glyph, false)
                    clickLabel = if (canMutate) null else context.getString(R.string.open_options)
                    invalidate()
                }
                requestLayout()
            }
            applyAppearance()
            visibility = View.VISIBLE
            // Only a menu that already exists is refreshed, using the identity chosen above.
            if (menuCreated) menuHost.update(menuRequest(menuIdentity))
        }
    }

    /**
     * Same teardown as the key-change path in bind, plus clearing the binding and body and hiding
     * the card; status rows are left as they are.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder.itemView as? ReverbIncidentCardView)?.apply {
            cancelPendingInputEvents()
            bodyInput.bind(null)
            checkInput.bind(null)
            releaseMenu()
            binding = null
            body.clear()
            visibility = View.INVISIBLE
        }
    }

    fun submit(state: IncidentHistoryUiState) {
        val status = state.status
        val history = state.history
        val oldItems = items
        val oldCanMutate = canMutate
        // Keys keep their ids across submissions so stable ids survive updates.
        val previousIds = oldItems.associate { it.key to it.id }
        val newItems = buildList {
            // The status row is added only when there are rows to flag, and it always sits first.
            if (history.rows.isNotEmpty() && status == IncidentHistoryLoadStatus.UNAVAILABLE) {
                // Its fixed key lets it keep the same id across submissions.
                add(Item("incident-history-status", null, previousIds["incident-history-status"] ?: nextId++))
            }
            history.rows.forEach { row ->
                add(Item(row.key, row, previousIds[row.key] ?: nextId++))
            }
        }
        val result = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize(): Int = oldItems.size

            override fun getNewListSize(): Int = newItems.size

            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldItems[oldItemPosition].key == newItems[newItemPosition].key

            // The mutability term is the same for every item, so if canMutate flips (for example
            // from false to true when status becomes READY), every matched row is reported changed
            // and rebound.
            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
                oldItems[oldItemPosition].row == newItems[newItemPosition].row &&
                    (status == IncidentHistoryLoadStatus.READY) == oldCanMutate
        })
        // Both are assigned before dispatch so the binds that the dispatch triggers read the new
        // list and flag.
        items = newItems
        canMutate = status == IncidentHistoryLoadStatus.READY
        result.dispatchUpdatesTo(this)
    }

    companion object {
        @JvmStatic
        fun disposeVisible(view: RecyclerView) {
            repeat(view.childCount) { index ->
                (view.getChildAt(index) as? ReverbIncidentCardView)?.apply {
                    cancelPendingInputEvents()
                    bodyInput.bind(null)
                    checkInput.bind(null)
                    releaseMenu()
                    binding = null
                    body.clear()
                    visibility = View.INVISIBLE
                }
            }
        }
    }
}
