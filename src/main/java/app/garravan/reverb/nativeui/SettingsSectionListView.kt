/*
 * Shows the Settings sections as rows of a vertical RecyclerView, restores a saved scroll position
 * and closes the section objects when it is closed. The layout manager applies the pending
 * position before each real layout pass and keeps it until a row has actually been placed. The
 * Rows adapter uses each section key's ordinal as both its stable id and its view type, creates
 * every section through the factory, binds a section when it is attached and reports each attach
 * or detach through onStructureChanged. Calling close a second time does nothing.
 */
package app.garravan.reverb.nativeui

import garravan.ui.reverb.settings.ReverbSettingsSectionKey

import android.content.Context
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.garravan.reverb.NativeSettingsSections
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.roundToInt

/**
 * Hosts the Settings sections in a RecyclerView. Section views are created by
 * [NativeSettingsSections] and exposed through [Holder].
 */
class SettingsSectionListView(
    context: Context,
    private val factory: NativeSettingsSections,
    var environment: ReverbViewEnvironment,
    restricted: Boolean,
    initialPosition: NativeListSavedPosition,
    private val onStructureChanged: () -> Unit,
) : FrameLayout(context), AutoCloseable {
    private val pendingPosition = NativePendingListPosition(initialPosition)

    /** Applies the pending saved position before each real layout pass and drops it once a row is placed. */
    private val manager = object : LinearLayoutManager(context) {
        override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
            if (!state.isPreLayout) {
                val itemCount = state.itemCount
                // The pending position is used if its index is in range; if it lies past the end,
                // it is clamped to the last row with offset 0. For example, pending index 9 with 5
                // items becomes row 4, offset 0. With no items nothing is applied.
                val target = if (itemCount <= 0) {
                    null
                } else {
                    pendingPosition.pending?.takeIf { it.firstVisibleItemIndex < itemCount }
                        ?: pendingPosition.pending?.let {
                            NativeListSavedPosition(
                                itemCount - 1,
                                0,
                            )
                        }
                }
                if (target != null) {
                    // The saved offset counts how far the row has scrolled above the top padding,
                    // so it is negated here.
                    scrollToPositionWithOffset(
                        target.firstVisibleItemIndex,
                        -target.firstVisibleItemScrollOffset,
                    )
                }
            }
            super.onLayoutChildren(recycler, state)
        }

        override fun onLayoutCompleted(state: RecyclerView.State) {
            super.onLayoutCompleted(state)
            // The pending position is cleared only after a row is visible, so a layout pass with
            // no children tries again on the next pass.
            if (!state.isPreLayout && placedPosition() != null) {
                pendingPosition.pending = null
            }
        }
    }
    private val rows = Rows(restricted)
    private val list = ReverbLibraryRecyclerView(context).apply {
        layoutManager = manager
        adapter = rows
        itemAnimator = null
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        clipToPadding = false
        setHasFixedSize(false)
    }
    private var closed = false

    /** The RecyclerView that scrolls the sections. */
    fun getViewport(): ReverbLibraryRecyclerView = list

    /** Returns the first visible row and how far it is scrolled past the top padding. */
    fun placedPosition(): NativeListSavedPosition? {
        val first = manager.findFirstVisibleItemPosition()
        if (first == RecyclerView.NO_POSITION) return null
        // The offset is paddingTop minus the decorated top. With padding 0 and a top of -30 it is
        // 30; a row sitting below the padding would give a negative value, which is clamped to 0.
        val offset = manager.findViewByPosition(first)
            ?.let { list.paddingTop - manager.getDecoratedTop(it) }
            ?.coerceAtLeast(0)
            ?: 0
        return NativeListSavedPosition(first, offset)
    }

    override fun close() {
        if (closed) return
        closed = true
        list.stopScroll()
        // The adapter is detached before the sections are closed.
        list.adapter = null
        rows.close()
    }

    /** Holds one Settings section together with its view. */
    class Holder(val section: NativeSettingsSection) : RecyclerView.ViewHolder(section.view)

    /** Adapter over the section keys; closes every section it created. */
    inner class Rows(initialRestriction: Boolean) : RecyclerView.Adapter<Holder>(), AutoCloseable {
        private var restricted = initialRestriction

        // Without the restriction the first section is left out.
        private var keys = if (restricted) ReverbSettingsSectionKey.entries else ReverbSettingsSectionKey.entries.drop(1)
        /**
         * Membership is by reference, so each created holder is tracked once whatever its equals
         * does.
         */
        private val holders = Collections.newSetFromMap(IdentityHashMap<Holder, Boolean>())

        init {
            // Every key has its own ordinal, so the ids stay unique and stable.
            setHasStableIds(true)
        }

        override fun getItemCount(): Int = keys.size

        override fun getItemId(position: Int): Long = keys[position].ordinal.toLong()

        /**
         * One view type per key lets onCreateViewHolder recover the key from entries[viewType], so
         * a recycled holder is only reused for the same section.
         */
        override fun getItemViewType(position: Int): Int = keys[position].ordinal

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val section = factory.section(parent, ReverbSettingsSectionKey.entries[viewType])
            check(section.view.parent == null) { "A Settings section factory must return an unparented owned View" }
            // -1 is MATCH_PARENT for the width and -2 is WRAP_CONTENT for the height.
            section.view.layoutParams = RecyclerView.LayoutParams(-1, -2)
            return Holder(section).also { holders.add(it) }
        }

        override fun onViewAttachedToWindow(holder: Holder) {
            holder.section.bind()
            onStructureChanged()
        }

        override fun onViewDetachedFromWindow(holder: Holder) {
            onStructureChanged()
        }

        /**
         * Rebinds the currently attached sections; a null key rebinds all of them, otherwise only
         * the matching one.
         */
        fun bindAttached(key: ReverbSettingsSectionKey?) {
            for (index in 0 until list.childCount) {
                val held = list.getChildViewHolder(list.getChildAt(index)) as? Holder ?: continue
                if (key == null || held.itemViewType == key.ordinal) held.section.bind()
            }
        }

        override fun close() {
            var failure: Throwable? = null
            holders.forEach { holder ->
                try {
                    holder.section.close()
                } catch (thrown: Throwable) {
                    // The first failure is kept, and each later, distinct failure is added to it
                    // as suppressed.
                    failure = failure?.apply { if (this !== thrown) addSuppressed(thrown) } ?: thrown
                }
            }
            holders.clear()
            failure?.let { throw it }
        }
    }

    init {
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO)
        addView(list, LayoutParams(-1, -1))
        // Adds bottom padding of 24 scaled by the text density, e.g. 48 px at density 2; because
        // clipToPadding is false, rows still draw inside it.
        list.setPadding(0, 0, 0, (environment.textDensity.density * 24f).roundToInt())
    }
}
