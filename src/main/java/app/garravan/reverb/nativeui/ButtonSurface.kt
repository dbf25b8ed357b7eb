/*
 * A pill-shaped Android button that fills a rounded rectangle, or leaves it transparent, and
 * centres an optional leading icon and a label in an inner content group. Construction wires up
 * merged-row accessibility, geometry leases and a text clip from the host, then calls bind, which
 * applies the text, colours and enabled state and can be called again to rebind. Touch, key,
 * hover, focus and attach events go to an OnboardingNativeInteractions instance, which also sets
 * elevation. close runs only once: it cancels interactions, releases the clip and leases, and
 * replaces the action with a no-op.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.reverb.ReverbIconDrawable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Rect
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import app.garravan.reverb.NativeClickPhaseHost
import kotlin.math.roundToInt
import garravan.ui.input.phase.NativePointerLayerShape

class ButtonSurface(
    context: Context,
    private val host: NativeMaterialButtonHost,
    private val filled: Boolean,
    labelText: String,
    private var action: () -> Unit,
    private val leadingIcon: ReverbIcon? = null,
    private val errorColors: Boolean = false
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape,
    NativeMergedRowAccessibilityHost, AutoCloseable {
    private var environment: ReverbViewEnvironment = host.environment
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val label = ParagraphView(
        context,
        reverbButtonTextStyle(),
        environment.textDensity,
        environment.sharedFontResolver,
        environment.palette.primary
    )

    /**
     * Returned by the state provider in init as the children of the merged accessibility row.
     */
    val accessibilityChildren = listOf(label)
    override val mergedRowAccessibility: ReverbMergedRowAccessibility
    internal var labelText = labelText

    /**
     * Starts with onPrimary; bind then retints it with the chosen state colour.
     */
    private var icon = leadingIcon?.let {
        ReverbIconDrawable(it, environment.textDensity.density, environment.palette.onPrimary)
    }

    // Centres the optional leading icon and the label inside the pill.
    private val content = object : ViewGroup(context) {
        init {
            setWillNotDraw(false)
            // Kept out of accessibility because the outer surface and its role view stand for the
            // whole button.
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            addView(label)
        }

        // The label is measured unconstrained. Width is 24dp of padding on each side plus the icon
        // and an 8dp gap plus the label. At density 2, with a 48px icon and a 100px label, that is
        // 96 + 64 + 100 = 260px. Height is at least 48dp.
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            label.measure(unspecified, unspecified)
            val iconWidth = icon?.let { it.intrinsicWidth + dp(8f) } ?: 0
            setMeasuredDimension(
                resolveSize(dp(24f) * 2 + iconWidth + label.measuredWidth, widthMeasureSpec),
                resolveSize(maxOf(dp(48f), label.measuredHeight), heightMeasureSpec)
            )
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val icon = icon
            val iconWidth = if (icon != null) icon.intrinsicWidth + dp(8f) else 0
            // Centres the icon and label as one group. With width 300, an icon slot of 64 and a
            // label of 100, start is 68 and the label begins at 132.
            val start = (width - iconWidth - label.measuredWidth) / 2
            if (icon != null) {
                val iconTop = (height - icon.intrinsicHeight) / 2
                icon.setBounds(start, iconTop, start + icon.intrinsicWidth, iconTop + icon.intrinsicHeight)
            }
            val labelTop = (height - label.measuredHeight) / 2
            label.layout(
                start + iconWidth,
                labelTop,
                start + iconWidth + label.measuredWidth,
                labelTop + label.measuredHeight
            )
        }

        override fun onDraw(canvas: Canvas) {
            icon?.draw(canvas)
        }
    }

    /**
     * Receives this surface and the content group, a setter that writes elevation, and a lambda so
     * host.inputRoot is read lazily.
     */
    private val interactions = OnboardingNativeInteractions(
        this,
        content,
        true,
        filled,
        { elevation = it },
        { host.inputRoot }
    )

    /**
     * Closed in reverse order of acquisition by close.
     */
    private val leases = ArrayList<AutoCloseable>()
    private var restoreClip: (() -> Unit)? = null
    private var closed = false
    override val nativeClickEndpoint get() = interactions.pointerEndpoint

    init {
        val geometry = host.textGeometry
        mergedRowAccessibility = ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            {
                NativeMergedRowAccessibilityState(isEnabled, null, null, accessibilityChildren)
            },
            {
                // The accessibility click succeeds only while enabled and attached, and reports
                // false otherwise.
                if (isEnabled && isAttachedToWindow) {
                    this.action()
                    true
                } else {
                    false
                }
            },
            null
        )
        val outline = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                val width = view.width
                val height = view.height
                // A radius of half the shorter side gives a full pill; 200x48 yields radius 24.
                outline.setRoundRect(0, 0, width, height, minOf(width, height) * 0.5f)
            }
        }
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        // Keeps focus on the surface itself rather than on the label.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        outlineProvider = outline
        // The content group shares the provider so its outline matches the pill.
        content.outlineProvider = outline
        label.isScreenReaderFocusable = false
        addView(content)
        addView(mergedRowAccessibility.roleView)
        accessibilityDelegate = mergedRowAccessibility
        setOnClickListener {
            if (isEnabled && isAttachedToWindow) this.action()
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) isForceDarkAllowed = false
        // With a source provider, geometry is bound with exposure taken from the host's source
        // node for this view at 48dp. Without one, the view is always exposed. Either lease is
        // recorded for close.
        leases += host.sourceProvider?.let { sourceProvider ->
            mergedRowAccessibility.bindSourceGeometry(
                geometry = geometry,
                source = sourceProvider,
                sourceExposure = { host.sourceNode(this, 48f * environment.textDensity.density).present }
            )
        } ?: mergedRowAccessibility.bindGeometry(
            geometry = geometry,
            sourceExposure = { true }
        )
        leases += label.bindPlainTextAccessibility(
            host.textWindow,
            geometry,
            { host.sourceNode(label, 0f) },
            { host.sourceNode(label, 0f).present }
        )
        // Only the close reference is kept, so close can release the clip exactly once.
        restoreClip = host.registerTextClip(content)::close
        // The initial bind always enables the button.
        bind(labelText, true, action)
    }

    override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(outChildren)
    }

    fun bind(labelText: String, enabled: Boolean, action: () -> Unit) {
        this.action = action
        this.labelText = labelText
        val palette = environment.palette
        // Disabled content uses onSurface at 38% alpha. When enabled, error colours win over the
        // filled or outlined choice.
        val colour = if (enabled) {
            if (errorColors) palette.onErrorContainer
            else if (filled) palette.onPrimary
            else palette.primary
        } else {
            reverbColorWithAlpha(0.38f, palette.onSurface)
        }
        interactions.bind(colour, enabled)
        isEnabled = enabled
        // Disabled buttons also drop out of focus traversal.
        isFocusable = enabled
        label.setText(labelText)
        label.setTextColor(colour)
        icon?.setTint(colour)
        content.invalidate()
        // Outlined buttons draw no fill. Disabled filled buttons use onSurface at 12% alpha.
        fill.setColor(
            if (!filled) Color.TRANSPARENT
            else if (enabled) {
                if (errorColors) palette.errorContainer else palette.primary
            }
            else reverbColorWithAlpha(0.12f, palette.onSurface)
        )
        invalidate()
    }

    // Runs every cleanup step; the first failure is rethrown with later ones suppressed.
    override fun close() {
        // Repeated calls return at once, so no step runs twice.
        if (closed) return
        closed = true
        var failure: Throwable? = null
        try {
            interactions.cancel()
        } catch (t: Throwable) {
            failure = t
        }
        val release = restoreClip
        // Cleared before the call, so even a throwing release is never retried.
        restoreClip = null
        if (release != null) {
            try {
                release()
            } catch (t: Throwable) {
                // The identity check skips self-suppression, which addSuppressed rejects.
                if (failure == null) failure = t
                else if (failure !== t) failure.addSuppressed(t)
            }
        }
        // The list is snapshotted and cleared first, so it ends empty even when a lease throws.
        val acquired = leases.toList()
        leases.clear()
        for (lease in acquired.asReversed()) {
            try {
                lease.close()
            } catch (t: Throwable) {
                if (failure == null) failure = t
                else if (failure !== t) failure.addSuppressed(t)
            }
        }
        // Any later click or accessibility action becomes a no-op.
        action = {}
        if (failure != null) throw failure
    }

    override fun containsPointerLayer(x: Float, y: Float): Boolean {
        // The corner radius is converted to dp as half the shorter side, so the hit shape is the
        // same pill that is drawn. At 200x48px and density 2 that is 12dp, or 24px.
        val shape = reverbGroupGeometry(
            width = width,
            height = height,
            density = environment.textDensity.density,
            cornerRadiusDp = minOf(width, height) / (2f * environment.textDensity.density)
        )
        return shape.contains(x, y)
    }

    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

    private fun dp(value: Float) = (value * environment.textDensity.density).roundToInt()

    /**
     * Reports a plain View class, while the BUTTON role is passed to the merged-row helper
     * instead.
     */
    override fun getAccessibilityClassName(): CharSequence = "android.view.View"

    override fun onFocusChanged(
        gainFocus: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        interactions.focusChanged(gainFocus)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        interactions.attached()
        // Pushes the current focus state so interactions matches the view after attaching.
        interactions.focusChanged(isFocused)
    }

    override fun onDetachedFromWindow() {
        // interactions is told before the base detach runs.
        interactions.detached()
        super.onDetachedFromWindow()
    }

    override fun onHoverEvent(event: MotionEvent): Boolean {
        // The base hover handling always runs; the event counts as handled if either side handled
        // it.
        val handled = super.onHoverEvent(event)
        return interactions.input.hover(event) || handled
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) * 0.5f
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, fill)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The activation keys go to interactions; every other key gets default handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE
        ) return interactions.input.key(event)
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER ||
            keyCode == KeyEvent.KEYCODE_SPACE
        ) return interactions.input.key(event)
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Touch is handled by interactions alone, and super.onTouchEvent is never called.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean =
        interactions.input.touch(event)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        content.measure(widthMeasureSpec, heightMeasureSpec)
        // The surface takes the content's size, and the role view is measured exactly to that size
        // so it covers the surface.
        setMeasuredDimension(content.measuredWidth, content.measuredHeight)
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(maxOf(0, measuredWidth), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(maxOf(0, measuredHeight), MeasureSpec.EXACTLY)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        content.layout(0, 0, width, height)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        // Both outlines depend on size, so they are refreshed after each layout, and interactions
        // is then told the view is measured.
        invalidateOutline()
        content.invalidateOutline()
        interactions.measured()
    }
}
