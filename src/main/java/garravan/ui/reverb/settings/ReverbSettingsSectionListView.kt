/*
 * Hosts the Settings sections in a RecyclerView. Sections are built by NativeSettingsSections, one
 * per ReverbSettingsSectionKey; without the restriction the first key (the restriction header) is
 * left out. The pending position is applied before each real layout pass and dropped once a row
 * is placed. Closing stops the scroll, detaches the adapter and closes every created section.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.NativeSettingsSections
import garravan.ui.foundation.MutatorMutex
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.scroll.NativeListSavedPosition
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.unit.DensityWithConverter
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.roundToInt

class ReverbSettingsSectionListView internal constructor(
    context: Context,
    private val factory: NativeSettingsSections,
    internal var environment: ReverbEnvironment,
    savedPosition: NativeListSavedPosition?,
    private val onStructureChanged: () -> Unit,
) : FrameLayout(context), AutoCloseable {
    /** currentMutator holds the pending saved position; a non-null mutex holds a pending key. */
    val pendingPosition = MutatorMutex(savedPosition, null, 17.toByte())
    @JvmField var lastFocusedLeaf: View? = null
    @JvmField var cancelledFocusReveal: Any? = null
    var closed = false
        private set

    val manager = object : LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            if (!state.isPreLayout) {
                // The saved offset counts pixels scrolled past the top, so it is negated.
                pendingPosition.pendingForPlacement(state.itemCount, null)?.let { target ->
                    scrollToPositionWithOffset(target.firstVisibleItemIndex, -target.firstVisibleItemScrollOffset)
                }
            }
            super.onLayoutChildren(recycler, state)
        }

        override fun onLayoutCompleted(state: RecyclerView.State) {
            super.onLayoutCompleted(state)
            // Dropped only after a row is actually placed, so an empty layout retries it.
            if (!state.isPreLayout && placedPosition() != null) {
                pendingPosition.currentMutator = null
                pendingPosition.mutex = null
            }
        }
    }
    val rows = Rows()
    @JvmField internal val list = NativeSourceRecyclerView(context).apply {
        layoutManager = manager
        adapter = rows
        itemAnimator = null
        isVerticalScrollBarEnabled = false
        clipToPadding = false
    }

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(list, LayoutParams(-1, -1))
        list.setPadding(0, 0, 0, ((environment.theme.density as DensityWithConverter).density * 24f).roundToInt())
    }

    /** The first visible row and how far it is scrolled past the top padding. */
    fun placedPosition(): NativeListSavedPosition? {
        val first = manager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return null
        val offset = manager.findViewByPosition(first)
            ?.let { list.paddingTop - manager.getDecoratedTop(it) }
            ?.coerceAtLeast(0) ?: 0
        return NativeListSavedPosition(first, offset)
    }

    override fun close() {
        if (closed) return
        closed = true
        list.stopScroll()
        list.adapter = null
        rows.close()
    }

    class Holder(val section: ReverbSettingsSection) : RecyclerView.ViewHolder(section.view)

    /** Adapter over the section keys; ids and view types are the key ordinals. */
    inner class Rows : RecyclerView.Adapter<Holder>(), AutoCloseable {
        var restricted = false
        var keys: List<ReverbSettingsSectionKey> = ReverbSettingsSectionKey.displayOrder.drop(1)
        private val holders = Collections.newSetFromMap(IdentityHashMap<Holder, Boolean>())

        init {
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = keys.size

        override fun getItemId(position: Int): Long = keys[position].ordinal.toLong()

        override fun getItemViewType(position: Int): Int = keys[position].ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val section = factory.section(parent, ReverbSettingsSectionKey.entries[viewType])
            check(section.view.parent == null) { "A Settings section factory must return an unparented owned View" }
            section.view.layoutParams = RecyclerView.LayoutParams(-1, -2)
            return Holder(section).also { holders.add(it) }
        }

        override fun onBindViewHolder(holder: Holder, position: Int) = Unit

        override fun onViewAttachedToWindow(holder: Holder) {
            holder.section.bind()
            onStructureChanged()
        }

        override fun onViewDetachedFromWindow(holder: Holder) {
            onStructureChanged()
        }

        /** Rebinds the attached section of key, or every attached section for null. */
        fun bindAttached(key: ReverbSettingsSectionKey?) {
            for (index in 0 until list.childCount) {
                val held = list.getChildViewHolder(list.getChildAt(index)) as? Holder ?: continue
                if (key == null || held.itemViewType == key.ordinal) held.section.bind()
            }
        }

        override fun close() {
            var failure: Throwable? = null
            for (holder in holders) {
                try {
                    holder.section.close()
                } catch (thrown: Throwable) {
                    failure = failure?.apply { if (this !== thrown) addSuppressed(thrown) } ?: thrown
                }
            }
            holders.clear()
            failure?.let { throw it }
        }
    }
}
