/*
 * An abstract settings screen that puts a top bar across the full width, an optional section list
 * below it and an optional centred progress indicator. Subclasses must assign toolbar before the
 * first measure or applyExposure call. They attach the list through setSettingsList, then set
 * inputsAllowed, hydrationPending and loadingBackAllowed and call applyExposure to update focus,
 * accessibility and dimming. After each layout the view casts itself to
 * NativeSettingsScreenContent and calls structureChanged, so a concrete subclass that does not
 * implement that type fails at layout.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.os.Build
import android.view.ViewGroup
import app.garravan.reverb.nativeui.NativeSettingsScreenContent
import app.garravan.reverb.nativeui.ReverbSettingsTopBarView
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeCircularProgress
import garravan.ui.components.NativeTopBarInsets
import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.unit.DensityWithConverter

abstract class ReverbSettingsScreenLayout(
    context: Context,
    protected var appliedEnvironment: ReverbEnvironment,
    protected val frames: MonotonicFrameClock,
    protected val animationScope: CoroutineScope,
) : ViewGroup(context) {
    /**
     * Only left and right are read here; they inset the list and the area where the progress
     * indicator is centred.
     */
    protected var insets = NativeTopBarInsets(0, 0, 0)
    protected var bottomInset = 0

    protected lateinit var toolbar: ReverbSettingsTopBarView

    private var list: ReverbSettingsSectionListView? = null
    protected var progress: NativeCircularProgress? = null
    protected var inputsAllowed = false
    protected var hydrationPending = false
    protected var loadingBackAllowed = false
    /**
     * Holds the attached list's own focusability so that it can be restored when the list is
     * detached or inputs are allowed again.
     */
    private var listFocusability = FOCUS_BEFORE_DESCENDANTS

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        clipChildren = false
        clipToPadding = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
    }

    /**
     * Passing the list that is already attached does nothing. Passing null detaches the current
     * list and restores its original focusability.
     */
    protected fun setSettingsList(listView: ReverbSettingsSectionListView?) {
        val previous = list
        if (previous === listView) return
        if (previous != null) {
            removeView(previous)
            previous.descendantFocusability = listFocusability
        }
        list = listView
        if (listView != null) {
            // This is captured before applyListExposure may replace it with
            // FOCUS_BLOCK_DESCENDANTS. Index 0 makes the list draw beneath the toolbar and the
            // progress indicator.
            listFocusability = listView.descendantFocusability
            applyListExposure(listView)
            addView(listView, 0)
        }
    }

    protected fun applyExposure() {
        // The root is exposed to accessibility while inputs are allowed or hydration is pending;
        // otherwise its whole subtree is hidden.
        importantForAccessibility = if (inputsAllowed || hydrationPending) {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // The toolbar stays reachable when either loadingBackAllowed or inputsAllowed is set.
        toolbar.importantForAccessibility = if (loadingBackAllowed) {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            if (inputsAllowed) {
                IMPORTANT_FOR_ACCESSIBILITY_NO
            } else {
                IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            }
        }
        list?.let(::applyListExposure)
    }

    private fun applyListExposure(listView: ReverbSettingsSectionListView) {
        listView.descendantFocusability = if (inputsAllowed) {
            listFocusability
        } else {
            FOCUS_BLOCK_DESCENDANTS
        }
        if (!inputsAllowed) {
            // Blocking descendant focus does not move focus that is already inside the list, so
            // that focus is cleared explicitly.
            listView.findFocus()?.clearFocus()
        }
        listView.importantForAccessibility = if (inputsAllowed) {
            IMPORTANT_FOR_ACCESSIBILITY_NO
        } else {
            IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        // A list waiting for hydration is drawn dimmed to 0.38 alpha.
        listView.alpha = if (hydrationPending) 0.38f else 1f
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        toolbar.measure(exact(width), atMost(height))
        // The list takes the width between the side insets and the height between the toolbar and
        // the bottom inset.
        list?.measure(
            exact(width - insets.left - insets.right),
            exact(height - toolbar.measuredHeight - bottomInset),
        )
        // 40dp is truncated, not rounded; at density 2.75 the indicator is 110px.
        val progressSize = ((appliedEnvironment.theme.density as DensityWithConverter).density * 40f).toInt()
        progress?.measure(exact(progressSize), exact(progressSize))
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val toolbarHeight = toolbar.measuredHeight
        toolbar.layout(0, 0, width, toolbarHeight)
        list?.let { listView ->
            val listLeft = insets.left
            listView.layout(
                listLeft,
                toolbarHeight,
                listLeft + listView.measuredWidth,
                toolbarHeight + listView.measuredHeight,
            )
        }
        progress?.let { indicator ->
            val progressLeft = insets.left + (width - insets.left - insets.right - indicator.measuredWidth) / 2
            val progressTop = toolbarHeight + (height - toolbarHeight - bottomInset - indicator.measuredHeight) / 2
            indicator.layout(
                progressLeft,
                progressTop,
                progressLeft + indicator.measuredWidth,
                progressTop + indicator.measuredHeight,
            )
        }
        (this as NativeSettingsScreenContent).structureChanged()
    }
}
