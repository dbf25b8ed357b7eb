/*
 * An action menu shown in its own sub-panel window next to an anchor. The window root is a phased
 * pointer root over the menu content, whose panel scales and fades in from the origin point given
 * by setOrigin (in the anchor's coordinates) and is kept inside the visible frame. show adds the
 * window and expands the panel; expanded(false) collapses it, and once the panel has fully
 * collapsed onTerminal tells the owner to close the menu. Each frame runs through MergedLambda0
 * id 15, which advances the motion and repositions the window. The owner stores a render closure
 * that rebinds the rows from the palette, so a theme change only needs a new palette and render().
 */
package garravan.ui.components

import android.graphics.PixelFormat
import android.graphics.Rect
import android.text.StaticLayout
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.core.util.Pools
import app.garravan.reverb.R
import garravan.ui.common.MergedLambda0
import garravan.ui.input.phase.PhasePointerRoot
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.text.NativeTypography
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.DensityWithConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Suppress("UNCHECKED_CAST")
class NativePopupMenu private constructor(
    val anchor: FrameLayout,
    private val density: DensityWithConverter,
    var palette: NativeColorScheme,
    private val frameClock: MonotonicFrameClock,
    private val scope: CoroutineScope,
    val recipe: NativeAnchoredMenuRecipe,
    private val onDismissRequest: () -> Unit,
    val onTerminal: () -> Unit,
    val menu: NativeMenuContent,
    val input: NativeMenuPointerBinding,
) : PhasePointerRoot(
    anchor.context,
    // Plain lambdas, not references: a reference's class would be NativePopupMenu$1, the name of
    // the merged function reference this package already has.
    { position -> input.geometry.rootToScreen(position) },
    { view -> input.geometry.coordinates(view as View) },
    input.surfaceLayout,
    { event -> input.geometry.begin(event) },
    false,
), AutoCloseable {
    constructor(
        anchor: FrameLayout,
        density: DensityWithConverter,
        typography: NativeTypography,
        fontResolver: Pools.SimplePool<*>,
        colors: NativeColorScheme,
        scroll: NativeVerticalScrollState,
        frameClock: MonotonicFrameClock,
        scope: CoroutineScope,
        recipe: NativeAnchoredMenuRecipe,
        onDismissRequest: () -> Unit,
        onTerminal: () -> Unit,
    ) : this(
        anchor, density, colors, frameClock, scope, recipe, onDismissRequest, onTerminal,
        NativeMenuContent(
            anchor.context, density, typography[NativeTypographyRole.LABEL_LARGE],
            fontResolver as Pools.SimplePool<StaticLayout.Builder>, recipe.colors(colors), recipe,
            scroll, frameClock, scope, { false },
        ),
    )

    private constructor(
        anchor: FrameLayout, density: DensityWithConverter, palette: NativeColorScheme,
        frameClock: MonotonicFrameClock, scope: CoroutineScope, recipe: NativeAnchoredMenuRecipe,
        onDismissRequest: () -> Unit, onTerminal: () -> Unit, menu: NativeMenuContent,
    ) : this(
        anchor, density, palette, frameClock, scope, recipe, onDismissRequest, onTerminal, menu,
        NativeMenuPointerBinding(menu, density),
    )

    /** Rebinds the rows from the current palette; set by the owner before the first show. */
    var render: () -> Unit = {}
    val animationLayer = NativeAnchoredMenuPanel(menu, density, recipe)
    var closed = false
        private set
    var positioned = false
        private set
    private var added = false
    private var origin = NativeMenuOrigin(0f, 0f)
    private var frames: Job? = null
    private val manager = checkNotNull(anchor.context.getSystemService(WindowManager::class.java))
    private val params = WindowManager.LayoutParams().apply {
        gravity = Gravity.TOP or Gravity.START
        flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        format = PixelFormat.TRANSLUCENT
        title = anchor.context.getString(R.string.default_popup_window_title)
    }
    private val location = IntArray(2)
    private val visibleFrame = Rect()

    init {
        input.root = this
        clipChildren = false
        clipToPadding = false
        val inset = (recipe.windowShadowInsetDp * density.density).roundToInt()
        setPadding(inset, inset, inset, inset)
        addView(animationLayer)
        layoutDirection = anchor.layoutDirection
        elevation = recipe.shadowDp * density.density
        outlineProvider = NativeWindowShadowOutline
    }

    /** Actions run only while the menu is open and not closed. */
    fun acceptAction(): Boolean = !closed && animationLayer.motion.targetExpanded

    fun setOrigin(origin: NativeMenuOrigin) {
        this.origin = origin
        updatePosition(false)
    }

    fun show() {
        if (closed || added) return
        params.token = anchor.applicationWindowToken
        manager.addView(this, params)
        added = true
        expanded(true)
    }

    fun expanded(expanded: Boolean) {
        if (closed) return
        animationLayer.`retargetMotion$native_ui`(expanded)
        startFrames()
    }

    /**
     * Places the window so the panel's top-start corner sits at the origin, moved back inside the
     * anchor window's visible frame; force writes the layout even when nothing moved.
     */
    fun updatePosition(force: Boolean) {
        if (!added || closed) return
        if (!anchor.isAttachedToWindow) {
            positioned = false
            return
        }
        anchor.getLocationOnScreen(location)
        anchor.getWindowVisibleDisplayFrame(visibleFrame)
        val width = measuredWidth.takeIf { it > 0 } ?: return
        val height = measuredHeight
        val x = (location[0] + origin.x - paddingLeft).roundToInt()
            .coerceIn(visibleFrame.left - paddingLeft, maxOf(visibleFrame.left - paddingLeft, visibleFrame.right - width + paddingRight))
        val y = (location[1] + origin.y - paddingTop).roundToInt()
            .coerceIn(visibleFrame.top - paddingTop, maxOf(visibleFrame.top - paddingTop, visibleFrame.bottom - height + paddingBottom))
        positioned = true
        if (force || params.x != x || params.y != y) {
            params.x = x
            params.y = y
            manager.updateViewLayout(this, params)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        animationLayer.pivotX = 0f
        animationLayer.pivotY = 0f
        if (changed) updatePosition(true)
    }

    override fun dispatchTouchEvent(event: android.view.MotionEvent): Boolean {
        // A touch outside the window asks the owner to dismiss the menu.
        if (event.actionMasked == android.view.MotionEvent.ACTION_OUTSIDE) {
            onDismissRequest()
            return true
        }
        return super.dispatchTouchEvent(event)
    }

    private fun startFrames() {
        if (frames?.isActive == true || closed) return
        val step = MergedLambda0(this, 15.toByte())
        frames = scope.launch {
            while (!closed && (animationLayer.`motionShouldExist$native_ui` || !positioned)) {
                frameClock.withFrameNanos { time -> step(time) }
            }
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        frames?.cancel()
        frames = null
        var failure: Throwable? = null
        for (step in listOf({ input.close() }, { menu.close() }, { if (added) manager.removeViewImmediate(this) })) {
            try {
                step()
            } catch (thrown: Throwable) {
                if (failure == null) failure = thrown else if (failure !== thrown) failure.addSuppressed(thrown)
            }
        }
        added = false
        failure?.let { throw it }
    }

    companion object {
        /** A row's click: the row's action runs its own checks, then the menu is dismissed. */
        @JvmStatic
        fun `bindActions$lambda$0$0`(menu: NativePopupMenu, action: NativeMenuAction) {
            if (!menu.acceptAction()) return
            action.onClick()
            menu.onDismissRequest()
        }
    }
}
