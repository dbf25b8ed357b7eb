/*
 * Gives a NativeSourceRecyclerView an accessibility node that reports a one-column collection with
 * a coarse scroll position and page-sized scroll actions, while the node's content comes from the
 * supplied source node. Construction installs the delegate, the scroll and layout listeners and
 * the source node and children hooks all at once. Whenever the view is attached, the class
 * registers with the window's scroll events, and scroll and layout changes are forwarded to that
 * registration. close undoes all of this once, and puts back the earlier delegate only if this one
 * is still installed.
 */
package app.garravan.reverb.nativeui

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat.AccessibilityActionCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import garravan.ui.reverb.settings.ReverbAudioChoices
import garravan.ui.scroll.NativeAccessibilityScrollRange
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.scroll.NativeWindowScrollAccessibilityEvents
import garravan.ui.text.view.NativeSourceAccessibilityNode

/**
 * Each instance owns its listeners and its window registration until close; after close every
 * action returns false and attaching makes no new registration.
 */
internal class NativeLibraryRecyclerAccessibility(
    internal val view: NativeSourceRecyclerView,
    internal val sourceNode: (NativeSourceRecyclerView) -> NativeSourceAccessibilityNode,
    private val window: ReverbAudioChoices,
    internal val admitChildren: (NativeSourceRecyclerView, View, NativeSourceAccessibilityNode) -> Boolean,
) : View.OnAttachStateChangeListener, AutoCloseable {
    /**
     * Captured before init replaces the delegate, so close can put it back.
     */
    private val originalDelegate: AccessibilityDelegateCompat? =
        ViewCompat.getAccessibilityDelegate(view)
    /**
     * Non-null only while attached and not closed; the scroll and layout listeners do nothing
     * while it is null.
     */
    private var registration: NativeWindowScrollAccessibilityEvents.Registration? = null
    private var closed = false
    private val delegate = object : AccessibilityDelegateCompat() {
        override fun onInitializeAccessibilityNodeInfo(
            host: View,
            info: AccessibilityNodeInfoCompat,
        ) {
            // Most properties are set on the platform node, while actions are added through the
            // compat wrapper.
            val node = info.unwrap()
            super.onInitializeAccessibilityNodeInfo(host, info)

            val sourceView = view
            val range = range()
            val value = range.value

            // Overrides whatever the default initialization set, so the node starts as a plain,
            // non-focusable container and its text and state come only from the source node
            // populated at the end.
            node.className = View::class.java.name
            node.text = null
            node.contentDescription = null
            node.isEnabled = true
            node.isFocusable = false
            node.isFocused = false
            node.isClickable = false
            node.isLongClickable = false
            node.isScreenReaderFocusable = false
            node.isSelected = false
            node.isCheckable = false
            node.isChecked = false
            node.isScrollable = range.maximum > 0f
            // Rows equal the adapter's item count, or 0 with no adapter, in a single
            // non-hierarchical column.
            node.collectionInfo = AccessibilityNodeInfo.CollectionInfo.obtain(
                sourceView.adapter?.itemCount ?: 0,
                1,
                false,
            )

            val actions = node.actionList
            // Walking backwards removes every action already present before the focus and scroll
            // actions are added.
            for (index in actions.indices.reversed()) node.removeAction(actions[index])
            info.addAction(
                if (sourceView.isAccessibilityFocused) {
                    AccessibilityActionCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS
                } else {
                    AccessibilityActionCompat.ACTION_ACCESSIBILITY_FOCUS
                },
            )
            // Forward and down are offered only below the maximum, backward and up only above 0,
            // which matches the boundary checks in performAccessibilityAction.
            if (value < range.maximum) {
                info.addAction(AccessibilityActionCompat.ACTION_SCROLL_FORWARD)
                info.addAction(AccessibilityActionCompat.ACTION_SCROLL_DOWN)
            }
            if (value > 0f) {
                info.addAction(AccessibilityActionCompat.ACTION_SCROLL_BACKWARD)
                info.addAction(AccessibilityActionCompat.ACTION_SCROLL_UP)
            }
            // Runs after the reset and the actions, so whatever the source node writes is kept.
            sourceNode(sourceView).populate(node)
        }

        override fun performAccessibilityAction(
            host: View,
            action: Int,
            args: Bundle?,
        ): Boolean {
            val sourceView = view
            // Refuses every action, focus included, once closed or while the source node is
            // absent.
            if (closed || !sourceNode(sourceView).present) return false
            if (action == AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS ||
                action == AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS
            ) {
                return super.performAccessibilityAction(host, action, args)
            }
            // Forward and down give +1, backward and up give -1; any other action is not handled
            // and returns false.
            val direction =
                when (action) {
                    AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> 1
                    AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD,
                    android.R.id.accessibilityActionScrollUp,
                    -> -1
                    android.R.id.accessibilityActionScrollDown -> 1
                    else -> return false
                }
            val range = range()
            val value = range.value
            // Refuses a scroll that would go past either end of the estimated range, so no
            // callback runs at the boundary.
            if ((direction > 0 && value >= range.maximum) ||
                (direction < 0 && value <= 0f)
            ) {
                return false
            }
            // One page is the height inside the vertical padding; with a height of 1200, 40 top
            // padding and 60 bottom padding, the call scrolls by +1100 or -1100.
            val page = (sourceView.height - sourceView.paddingTop - sourceView.paddingBottom)
                .toFloat()
            // Without a scroll callback the action fails; otherwise the callback's own result is
            // returned.
            val scrollBy = sourceView.sourceSemanticsScrollBy ?: return false
            return scrollBy(direction * page)
        }
    }
    private val scroll = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            // Tells the registration whether any vertical movement happened.
            if (dy != 0) registration?.scrollChanged()
        }
    }
    private val layout = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        registration?.layoutChanged()
    }

    init {
        // The hooks are lambdas, so each request reads the current source node and children.
        view.sourceAccessibilityNode = { sourceNode(view) }
        view.sourceAccessibilityChildren = {
            // The list's own node decides which collected rows it admits.
            val node = sourceNode(view)
            sourceChildren(view, { node }, null).filter { admitChildren(view, it, node) }
        }
        ViewCompat.setAccessibilityDelegate(view, delegate)
        view.sourceAccessibilityEventsBound = true
        view.addOnScrollListener(scroll)
        view.addOnLayoutChangeListener(layout)

        // An already attached view gets no attach callback, so that case is handled right away.
        view.addOnAttachStateChangeListener(this)
        if (view.isAttachedToWindow) {
            onViewAttachedToWindow(view)
        }
    }

    override fun close() {
        if (!closed) {
            closed = true
            // Collects the first failure so that every cleanup step still runs before it is
            // rethrown.
            var failure: Throwable? = null

            // Runs every step even if an earlier one fails; later failures are suppressed into the first.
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

            attempt { view.removeOnAttachStateChangeListener(this) }
            attempt { view.removeOnScrollListener(scroll) }
            attempt { view.removeOnLayoutChangeListener(layout) }
            // Closes and clears the window registration.
            attempt { onViewDetachedFromWindow(view) }
            attempt {
                // Restores the earlier delegate only if this one is still installed, so a delegate
                // set later by other code is left alone.
                if (ViewCompat.getAccessibilityDelegate(view) === delegate) {
                    ViewCompat.setAccessibilityDelegate(view, originalDelegate)
                }
            }
            view.sourceAccessibilityNode = null
            view.sourceAccessibilityChildren = null
            view.sourceAccessibilityEventsBound = false
            failure?.let { throw it }
        }
    }

    override fun onViewAttachedToWindow(view: View) {
        // The guard prevents a second registration on repeated attach and any registration after
        // close.
        if (!closed && registration == null) {
            registration = window.registerScroll(
                view = this.view,
                present = { sourceNode(this.view).present },
                subtreeTarget = { this.view },
                vertical = { range().value.toInt() },
            )
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        // The field is cleared before close, so scroll or layout events arriving meanwhile see
        // null.
        val current = registration
        registration = null
        current?.close()
    }

    // Estimates the scroll position from a fixed per-item height plus the hidden part of the first item.
    internal fun range(): NativeAccessibilityScrollRange {
        val sourceView = view
        val manager = sourceView.layoutManager as? LinearLayoutManager
            ?: return NativeAccessibilityScrollRange(0f, 0f)
        // A result of -1 (no visible item) becomes 0.
        val first = manager.findFirstVisibleItemPosition().coerceAtLeast(0)
        val firstView = manager.findViewByPosition(first)
        // The fractional part is how far the first item's decorated top sits above the top
        // padding; a top at paddingTop - 40 gives 40, and an item below the padding gives 0.
        val fractional = if (firstView == null) {
            0
        } else {
            (sourceView.paddingTop - manager.getDecoratedTop(firstView)).coerceAtLeast(0)
        }
        val canScroll = sourceView.canScrollVertically(1)
        // With first item 3 and fractional 40, value is 1540 and maximum is 1640 if the view can
        // scroll further down, otherwise also 1540.
        val value = (first * 500 + fractional).toFloat()
        return NativeAccessibilityScrollRange(value, value + if (canScroll) 100f else 0f)
    }
}
