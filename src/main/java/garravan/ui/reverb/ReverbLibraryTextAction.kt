/*
 * Wraps a text button so it sits centred inside a box no smaller than its minimum touch target,
 * and sends every touch on that box to the button. Callbacks reach the button through bind, and
 * bind also copies the click callback onto the owning view as long-click and clickable state. Density is kept in a field because bind can change it and onMeasure needs it for the
 * touch-target size.
 */
package garravan.ui.reverb

import android.content.Context
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Pools
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.text.view.ParagraphView
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Text-style button visual centred inside a view that is at least as large as the visual's
 * minimum touch target. Touches are forwarded to the visual in its own coordinates.
 */
@Suppress("UNCHECKED_CAST")
internal class ReverbLibraryTextAction(
    context: Context,
    environment: ReverbEnvironment,
    actionOwner: View,
    quiet: Boolean
) : ViewGroup(context) {
    /**
     * Updated by bind before requestLayout, so the next onMeasure converts the touch target with
     * the current density.
     */
    private var density = environment.theme.density.density
    private val visual = NativeMaterialButtonView(
        context,
        if (quiet) {
            ReverbDesign.appearance.buttons.neutralText
        } else {
            ReverbDesign.appearance.buttons.text
        },
        environment.theme.density,
        environment.theme.fontResolver as Pools.SimplePool<Typeface>,
        NativeButtonInputPolicy { actionOwner },
        {},
    )
    private val ownerInput: ((() -> Unit)?) -> Unit = { callback ->
        val owner = actionOwner
        // A null callback clears the long-click listener and makes the owner non-clickable,
        // non-focusable and silent. A non-null one makes a long-press run it and consume the
        // event.
        owner.setOnLongClickListener(
            callback?.let {
                View.OnLongClickListener {
                    callback.invoke()
                    true
                }
            }
        )
        owner.isClickable = callback != null
        owner.isLongClickable = callback != null
        owner.isFocusable = callback != null
        owner.isSoundEffectsEnabled = callback != null
        owner.setTouchDelegate(null)
    }
    val textView: ParagraphView
        get() = visual.label

    init {
        // Only the visual is reported to accessibility, and child clipping is off so the visual
        // can draw beyond this view's bounds.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(visual)
    }

    // Removes the visual again unless it exposes a merged row accessibility node.
    override fun addChildrenForAccessibility(children: ArrayList<View>) {
        val previousSize = children.size
        super.addChildrenForAccessibility(children)
        // Only entries added by this call are scanned, from the end, and the loop stops at the old
        // size, so children collected earlier for other views are never removed.
        if (previousSize != children.size && !visual.mergedRowAccessibility.isNodePresent()) {
            for (index in children.indices.reversed()) {
                if (index < previousSize) break
                if (children[index] === visual) {
                    children.removeAt(index)
                }
            }
        }
    }

    fun bind(
        environment: ReverbEnvironment,
        label: String,
        action: (() -> Unit)?
    ) {
        density = environment.theme.density.density
        visual.bindTypography(environment.theme.density, environment.theme.fontResolver)
        visual.bind(label, true, environment.theme.palette.buttonPalette, action = action ?: {})
        ownerInput(action)
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        visual.measure(widthMeasureSpec, heightMeasureSpec)
        // With a 48 dp target at density 2, this gives 96 px, so an 80×40 px visual asks for 96×96
        // before resolveSize applies the parent's limits.
        val minimumDimension = (visual.getMinimumTouchTargetDp() * density).roundToInt()
        setMeasuredDimension(
            resolveSize(
                max(minimumDimension, visual.measuredWidth),
                widthMeasureSpec
            ),
            resolveSize(
                max(minimumDimension, visual.measuredHeight),
                heightMeasureSpec
            )
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int
    ) {
        // Odd leftover space rounds half up: a width of 97 with an 80 px visual gives 8.5, so the
        // visual starts at 9.
        val visualLeft =
            ((width - visual.measuredWidth) / 2f).roundToInt()
        val visualTop =
            ((height - visual.measuredHeight) / 2f).roundToInt()
        visual.layout(
            visualLeft,
            visualTop,
            visualLeft + visual.measuredWidth,
            visualTop + visual.measuredHeight
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // A copy is shifted instead of the incoming event, so the caller's event keeps its
        // coordinates. A touch at x 10 with the visual at left 8 reaches it at x 2, even outside
        // the visual's bounds.
        val shifted = MotionEvent.obtain(event)
        shifted.offsetLocation(-visual.left.toFloat(), -visual.top.toFloat())
        return try {
            visual.dispatchTouchEvent(shifted)
        } finally {
            shifted.recycle()
        }
    }
}
