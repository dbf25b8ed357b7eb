/*
 * A circular back button: it shows a centered 24dp icon, clips itself to a fully rounded shape,
 * and sends touch, key, focus and hover input to a ReverbClickController whose bound click calls
 * performClick, which runs the onBack listener. Accessibility is merged into one button node over
 * the icon, and that node's click also calls onBack. The controller is bound in
 * onAttachedToWindow. The clip path and outline are rebuilt on every size change.
 */
package app.garravan.reverb.nativeui

import garravan.ui.interaction.view.NativeClickEnvironment

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.R
import app.garravan.reverb.ReverbClickPhaseEndpoint

import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

internal class ReverbIncidentBackView(
    context: Context,
    palette: NativeColorScheme,
    internal var onBack: () -> Unit,
) : ViewGroup(context),
    NativeClickPhaseHost,
    NativePointerLayerShape,
    NativeMergedRowAccessibilityHost {
    /**
     * Identity token passed in every binding from this view, so it stays the same across detach
     * and reattach.
     */
    private val ownerKey = Any()
    /**
     * Handed to the controller as nativeInputRoot; it stays null unless a caller sets it.
     */
    var pointerInputRoot: View? = null
    override val nativeClickEndpoint: ReverbClickPhaseEndpoint
    private val clip = Path()
    private val rect = RectF()
    private val icon = OnboardingIconView(context, ReverbIcon.Back, palette.onSurfaceVariant).apply {
        contentDescription = context.getString(R.string.back)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }
    /**
     * The state lambda reports the icon as the only leaf on every call, and a merged-node click
     * runs onBack and reports it as handled.
     */
    override val mergedRowAccessibility = ReverbMergedRowAccessibility(
        host = this,
        role = NativeMergedRowRole.BUTTON,
        sourceState = listOf(icon).let { leaves -> { NativeMergedRowAccessibilityState(true, null, null, leaves) } },
        invokeSourceClick = { onBack(); true },
        invokeSourceLongClick = null,
    )
    /**
     * Reads the system animator duration scale on every call of the lambda, falling back to 1 when
     * the setting is absent.
     */
    private val indication: ReverbRowIndication = ReverbRowIndication.install(this, palette.onSurface) {
        Settings.Global.getFloat(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f)
    }
    private val controller = ReverbClickController(
        host = this,
        environment = object : NativeClickEnvironment {
            // 48dp in pixels, for example 144px at density 3; the height minimum uses the same
            // value.
            override val minimumTouchWidthPx: Float get() = 48f * resources.displayMetrics.density
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
            override val nativeInputRoot: View? get() = pointerInputRoot
            // The radius in dp is half the shorter side, for example 120px at density 3 gives
            // 20dp, which is 60px, so the accepted shape matches the outline; finger taps get the
            // minimum touch width passed as extra reach.
            override fun admitDown(event: MotionEvent): Boolean = reverbGroupGeometry(
                width = width,
                height = height,
                density = resources.displayMetrics.density,
                cornerRadiusDp = min(width, height) / (resources.displayMetrics.density * 2f),
            ).acceptsPointer(
                event.x,
                event.y,
                event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER,
                minimumTouchWidthPx,
            )
            // No parent ever claims the gesture, and changes in long-press ownership are ignored.
            override fun interestedParent(event: MotionEvent): Boolean = false
            override fun longPressOwnershipChanged(owned: Boolean) {}
        },
        indication = ReverbRowIndicationSink(indication) { x: Float, y: Float, point: PointF -> point.set(x, y) },
    )

    init {
        // The endpoint is assigned here, after the controller exists, because it is declared
        // without an initializer.
        nativeClickEndpoint = ReverbClickPhaseEndpoint(controller)
        isClickable = true
        isFocusable = true
        contentDescription = null
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        accessibilityDelegate = mergedRowAccessibility
        addView(icon)
        addView(mergedRowAccessibility.roleView)
        // Runs when the controller's binding calls performClick, and also for any other
        // performClick.
        setOnClickListener { onBack() }
        clipToOutline = true
        outlineProvider = object : android.view.ViewOutlineProvider() {
            override fun getOutline(
                view: View,
                outline: android.graphics.Outline,
            ) {
                // With a radius of half the shorter side, a square becomes a circle and a wider
                // view becomes a pill.
                outline.setRoundRect(0, 0, width, height, min(width, height) / 2f)
            }
        }
        // From API 29 on, clears any explicit pivot, so the pivot returns to the view's center.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) resetPivot()
    }

    /**
     * Uses the same geometry as admitDown but without touch-size slop.
     */
    override fun containsPointerLayer(x: Float, y: Float): Boolean = reverbGroupGeometry(
        width = width,
        height = height,
        density = resources.displayMetrics.density,
        cornerRadiusDp = min(width, height) / (resources.displayMetrics.density * 2f),
    ).contains(x, y)
    /**
     * attached is set before bind; the binding is always enabled.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); controller.attached = true; controller.bind(
        NativeClickBinding(
            ownerKey = ownerKey,
            enabled = true,
            onClick = { performClick() },
        ),
    ) }
    /**
     * The controller is told before super, while the view is still attached.
     */
    override fun onDetachedFromWindow() { controller.detached(); super.onDetachedFromWindow() }
    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) { super.onFocusChanged(gainFocus, direction, previouslyFocusedRect); controller.focusChanged(gainFocus) }
    /**
     * Only activation keys reach the controller, and its result decides whether the event is
     * consumed.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean = when (event.keyCode) {
        KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> controller.key(event)
        else -> super.dispatchKeyEvent(event)
    }
    override fun addChildrenForAccessibility(list: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(list)
    }
    /**
     * Returns no node while the merged row reports the node as absent.
     */
    override fun createAccessibilityNodeInfo(): android.view.accessibility.AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null
    override val accessibilityBoundsInView: garravan.ui.geometry.Rect? get() = null
    override fun getAccessibilityClassName(): CharSequence = "android.view.View"
    override val hasAccessibilitySemanticNode: Boolean get() = true
    override val mergesAccessibilityDescendants: Boolean get() = true
    /**
     * Non-short-circuit or, so the controller sees every hover event even when super handles it.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean = super.onHoverEvent(event) or controller.hover(event)
    override fun draw(canvas: Canvas) {
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
        } else {
            // The outline clip only applies to hardware rendering, so clip by hand here.
            val count = canvas.save()
            canvas.clipPath(clip)
            super.draw(canvas)
            canvas.restoreToCount(count)
        }
    }
    /**
     * Rewinding before adding keeps the clip a single rounded rect that always matches the
     * outline.
     */
    override fun onSizeChanged(w:Int,h:Int,oldw:Int,oldh:Int){super.onSizeChanged(w,h,oldw,oldh);val density=resources.displayMetrics.density;indication.onMeasured(density,w,h);rect.set(0f,0f,w.toFloat(),h.toFloat());clip.rewind();clip.addRoundRect(rect,min(w,h)/2f,min(w,h)/2f,Path.Direction.CW);invalidateOutline()}
    override fun onMeasure(wSpec:Int,hSpec:Int){
        // The view takes the spec sizes as they are in every mode; the role view fills them
        // exactly.
        val w=MeasureSpec.getSize(wSpec);val h=MeasureSpec.getSize(hSpec);val size=(24f*resources.displayMetrics.density).roundToInt();icon.measure(MeasureSpec.makeMeasureSpec(size,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(size,MeasureSpec.EXACTLY));mergedRowAccessibility.roleView.measure(MeasureSpec.makeMeasureSpec(w,MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(h,MeasureSpec.EXACTLY));setMeasuredDimension(w,h)
    }
    /**
     * Centers the icon, for example (144 − 72) / 2 = 36; the role view covers the whole view.
     */
    override fun onLayout(changed:Boolean,l:Int,t:Int,r:Int,b:Int){val x=((width-icon.measuredWidth)/2f).roundToInt();val y=((height-icon.measuredHeight)/2f).roundToInt();icon.layout(x,y,x+icon.measuredWidth,y+icon.measuredHeight);mergedRowAccessibility.roleView.layout(0,0,width,height)}
    /**
     * Every touch goes to the controller, whose return value decides whether the event is
     * consumed.
     */
    override fun onTouchEvent(event:MotionEvent)=controller.touch(event)
}
