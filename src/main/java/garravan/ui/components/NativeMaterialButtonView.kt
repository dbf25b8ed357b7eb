/*
 * Draws a Material-style button as a custom ViewGroup. The outer view paints the rounded container
 * and its grain. An inner content group lays out, clips and draws the leading icon or view and the
 * label. Colours pass from bind() into a ViewColorTransition whose updates call publishColors,
 * which pushes the container colour to the paint and the ink to the label, icon and listener.
 * Touch, hover, key and focus events go to the input helper. Accessibility goes through a
 * merged-row delegate whose role view covers the whole button. close() disables everything, and
 * most mutators return early afterwards.
 */
package garravan.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView

import androidx.core.graphics.ColorUtils
import androidx.core.util.Pools

import kotlin.math.abs
import kotlin.math.roundToInt

import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.input.phase.NativeClickPhaseEndpoint
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.interaction.view.FilledButtonElevation
import garravan.ui.text.TextStyle
import garravan.ui.text.view.MergedRowAccessibility
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeMergedRowAccessibilityState
import garravan.ui.text.view.NativeMergedRowRole
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter
import garravan.ui.components.NativeButtonRecipesKt.joinedActionSurface

/**
 * Material button drawn as a native View: a rounded container, an optional
 * leading icon or view and a label, exposed to accessibility as one merged
 * button node.
 */
internal open class NativeMaterialButtonView(
    context: Context,
    private val filled: Boolean,
    labelStyle: TextStyle,
    private var density: DensityWithConverter,
    fontFamilyResolver: Pools.SimplePool<android.graphics.Typeface>,
    internal val style: NativeMaterialButtonStyle,
    inputPolicy: NativeButtonInputPolicy,
    internal var action: () -> Unit,
    private val recipe: NativeButtonRecipe?,
) : ViewGroup(context), NativeClickPhaseHost, NativePointerLayerShape,
    NativeMergedRowAccessibilityHost, NativeMergedActionChild, AutoCloseable {
    /**
     * Set once by close(). After that, bind, typography, leading and icon setters do nothing,
     * canActivate is false and setEnabled always passes false to the framework.
     */
    private var closed = false
    // Created on the first colour bind.
    private var colorMotion: ViewColorTransition? = null
    /**
     * Last ink published by publishColors; a newly set icon is tinted with it so it matches the
     * label before the next publish.
     */
    private var displayedInk = 0
    /**
     * Bound by setSurfacePreset; publishColors calls checkNotNull on it whenever grainIntensity is
     * positive.
     */
    private var grain: ViewGrain? = null
    /**
     * Zero means no grain; any other value makes publishColors route the ink through the grain
     * foreground adjustment.
     */
    private var grainIntensity = 0f
    /**
     * Indication colour handed to input.bind whenever the enabled state is rebound.
     */
    private var indicationInk = 0
    internal var icon: Drawable? = null
    /** True once this button is joined into a shared action surface. */
    internal var joinedSurface = false
    internal var leading: View? = null
    private var leadingExposed = false
    /**
     * Importance the leading view had before it was adopted; releaseLeadingView puts it back.
     */
    private var leadingOriginalImportance = View.IMPORTANT_FOR_ACCESSIBILITY_AUTO
    /**
     * Receives the container colour on every publishColors, and the current paint colour when the
     * grain preset changes before any colour bind.
     */
    internal var onContainerColorChanged: ((Int) -> Unit)? = null

    /**
     * Only the content group is relaid out, because padding(compactPadding) is read from its
     * onMeasure and onLayout.
     */
    var compactPadding = false
        set(value) {
            if (field == value) return
            field = value
            content.requestLayout()
        }

    /**
     * Its colour is the container colour drawn in onDraw and read back by sampledContainerColor.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)

    /**
     * displayedInk is still 0 here; the real text colour arrives with the first publishColors.
     */
    val label = ParagraphView(context, labelStyle, density, fontFamilyResolver, displayedInk)

    // ── Merged button semantics ───────────────────────────────────────
    // The leading view is only listed as a child while it is exposed.
    private val labelChildren: List<View> = if (style.showLabel) listOf(label) else emptyList()
    /**
     * Read lazily by the accessibility state lambda, so setLeadingView and releaseLeadingView only
     * need to swap this list.
     */
    private var accessibilityChildren: List<View> = labelChildren
    /**
     * Rounded rect used by the content group for software clipping. It is rebuilt on content size
     * changes and when joining a surface.
     */
    internal val clipPath = Path()
    /**
     * Created before input, which takes it as a constructor argument.
     */
    internal val content = NativeMaterialButtonContent(this, context)
    /**
     * The trailing lambda receives the shadow elevation in pixels and applies it to this button.
     */
    private val input = NativeMaterialButtonInput(
        this,
        content,
        style.radiusDp,
        getMinimumTouchTargetDp(),
        filled,
        inputPolicy,
    ) { px -> elevation = px }

    /**
     * The role view added in init covers the whole button. This delegate supplies the merged node
     * state and the accessibility click.
     */
    override val mergedRowAccessibility = MergedRowAccessibility(
        this,
        NativeMergedRowRole.BUTTON,
        {
            // Built on each query, so enabled state, children and description are always current.
            NativeMergedRowAccessibilityState(
                isEnabled,
                null,
                null,
                accessibilityChildren,
                contentDescription = mergedActionDescription(),
            )
        },
        {
            // Accessibility clicks pass the same canActivate gate as performClick and report
            // whether the action ran.
            val handled = canActivate()
            if (handled) action()
            handled
        },
        null,
    )

    // Rounded outline shared by the button and its content.
    private val shape = object : ViewOutlineProvider() {
        // radius() caps the corner at half the shorter side. For example, 100×40 px with radiusDp
        // 8 at density 2 gives min(20, 16) = 16.
        override fun getOutline(view: View, outline: Outline) {
            outline.setRoundRect(0, 0, view.width, view.height, radius(view.width, view.height))
        }
    }
    /**
     * Caches of the last outline geometry, so onLayout invalidates outlines only when size,
     * density or radius changed.
     */
    private val buttonOutlineGeometry = OutlineGeometry()
    private val contentOutlineGeometry = OutlineGeometry()
    // Guards setEnabled() against calls made before construction has finished.
    private val inputReady: Boolean

    /**
     * Either a drawable icon or a leading view counts; it sizes the icon slot and enables the gap.
     */
    private val hasLeading get() = icon != null || leading != null
    /**
     * A labelled button inside a joined surface takes its padding and minimum width from
     * joinedActionSurface.
     */
    private val joinedLabelGeometry get() = joinedSurface && style.showLabel
    /**
     * When true, the content group takes the measure spec sizes as they are and contentWidth skips
     * the minimum width.
     */
    internal val assignedGeometry get() = style.assignedSize && !joinedLabelGeometry
    /**
     * Every dp conversion and the corner radius use this density. Assigned-size buttons follow the
     * display metrics; all others follow the supplied density.
     */
    private val layoutDensity
        get() = if (assignedGeometry) resources.displayMetrics.density else density.density

    override val hasAccessibilitySemanticNode: Boolean get() = true
    override val nativeClickEndpoint: NativeClickPhaseEndpoint get() = input.pointerEndpoint
    override val mergesAccessibilityDescendants: Boolean get() = true

    init {
        // Needed because the container is painted in onDraw.
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        isClickable = true
        isFocusable = true
        if (style.assignedSize) {
            // Assigned-size buttons turn off the framework's default focus highlight.
            defaultFocusHighlightEnabled = false
        }
        // Focus stays on the button itself; the label and leading view never take it.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        outlineProvider = shape
        // Both views share one outline provider, so the content's outline clip matches the button
        // outline.
        content.outlineProvider = shape
        label.setScreenReaderFocusable(false)
        // Content is added first and the role view second, so the role view sits last in child
        // order.
        addView(content)
        addView(mergedRowAccessibility.roleView)
        accessibilityDelegate = mergedRowAccessibility
        // With no input root, the button exposes its own node until closed. Its description is
        // contentDescription, else the label text when shown, else the leading view's description
        // only while exposed.
        if (inputPolicy.inputRoot == null) {
            mergedRowAccessibility.standaloneExposure = { !closed }
            mergedRowAccessibility.standaloneDescription = {
                contentDescription ?: if (style.showLabel) label.text
                else leading?.contentDescription?.takeIf { leadingExposed }
            }
            mergedRowAccessibility.standaloneRolePresent = null
        }
        // performClick checks canActivate before super runs this listener.
        setOnClickListener { action() }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Force-dark is disabled so colours are drawn exactly as bound.
            isForceDarkAllowed = false
        }
        // Assigned last, after input exists; until then it reads false.
        inputReady = true
    }

    /**
     * The recipe's elevated flag becomes filled and its surface becomes the style. Keeping the
     * recipe lets bind(palette) and the short bindTypography work, since both require it.
     */
    constructor(
        context: Context,
        r: NativeButtonRecipe,
        density: DensityWithConverter,
        fontFamilyResolver: Pools.SimplePool<android.graphics.Typeface>,
        policy: NativeButtonInputPolicy,
        action: () -> Unit,
    ) : this(context, r.elevated, r.labelStyle, density,
        fontFamilyResolver, r.surface, policy, action, r)

    /**
     * Sums both paddings, icon, gap and label. For example, 24·2 + 18 + 8 + 60 = 134 px; with a
     * 64dp minimum at density 2 (128 px) the result stays 134. Joined labelled buttons use the
     * larger of the joined minimum and the touch target.
     */
    fun contentWidth(
        horizontalPadding: Int,
        leadingWidth: Int,
        leadingGap: Int,
        labelWidth: Int,
    ): Int =
        (horizontalPadding * 2 + leadingWidth + leadingGap + labelWidth).let { content ->
            if (assignedGeometry) content
            else maxOf(
                dpToPixels(if (joinedLabelGeometry) joinedActionSurface.minimumWidthDp.coerceAtLeast(getMinimumTouchTargetDp()) else style.minimumWidthDp),
                content,
            )
        }

    /**
     * A plain View class name is reported; the button role comes through mergedRowAccessibility.
     */
    override fun getAccessibilityClassName(): CharSequence = View::class.java.name

    /**
     * All children reported to accessibility come from the merged delegate.
     */
    final override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
        mergedRowAccessibility.addChildrenForAccessibility(outChildren)
    }

    /**
     * No node is created while the merged delegate reports none, which hides the button from
     * accessibility.
     */
    override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
        if (mergedRowAccessibility.isNodePresent()) super.createAccessibilityNodeInfo() else null

    override val accessibilityBoundsInView: Rect? get() = null

    /**
     * For example, a 48dp touch target at density 3 gives 144 px.
     */
    override fun getActionMinimumWidthPx(): Int =
        if (joinedLabelGeometry) {
            dpToPixels(joinedActionSurface.minimumWidthDp.coerceAtLeast(getMinimumTouchTargetDp()))
        } else {
            dpToPixels(getMinimumTouchTargetDp())
        }

    // Square minimum touch target; defaults to 48dp without a recipe.
    fun getMinimumTouchTargetDp(): Int = recipe?.minimumTouchTargetDp?.toInt() ?: 48

    /**
     * Requires a recipe. The surface preset is applied first, so grain intensity is set before
     * colours publish. Container and content are resolved from the recipe paint for this state,
     * and the indication falls back to the content colour.
     */
    fun bind(
        label: String,
        enabled: Boolean,
        palette: NativeButtonPalette,
        animate: Boolean = true,
        loading: Boolean = false,
        action: () -> Unit = this.action,
    ) {
        setSurfacePreset(palette.surfacePreset)
        requireNotNull(recipe).paint(enabled, animate, loading).let { paint ->
            val container = paint.container.resolve(palette, paint.containerOpacity)
            val content = paint.content.resolve(palette, paint.contentOpacity)
            val indicationPaint = paint.indication
            bind(
                label,
                enabled,
                container,
                content,
                action,
                indicationPaint?.resolve(palette, null) ?: content,
            )
        }
    }

    /**
     * Binds resolved colours. The first call creates the colour transition and publishes at once;
     * later calls only retarget it.
     */
    fun bind(
        label: String,
        enabled: Boolean,
        container: Int,
        content: Int,
        action: () -> Unit,
        indicationInk: Int,
    ) {
        // Closed buttons ignore binds; otherwise the replaced action would come back.
        if (closed) return
        this.action = action
        this.indicationInk = indicationInk
        // When enabled is unchanged, input is rebound directly with the new ink. Otherwise
        // setEnabled does the rebind, and also refreshes the leading tint.
        if (isEnabled == enabled) input.bind(this.indicationInk, enabled) else isEnabled = enabled
        // Disabled buttons leave focus traversal.
        isFocusable = enabled
        this.label.text = label
        var motion = colorMotion
        if (motion == null) {
            motion = ViewColorTransition(this, intArrayOf(container, content), ::publishColors, null)
            colorMotion = motion
            publishColors()
        }
        motion.retarget(container, content)
    }

    /**
     * Uses the recipe's label style; throws if the button was built without a recipe.
     */
    fun bindTypography(density: DensityWithConverter, fontFamilyResolver: Pools.SimplePool<*>?) {
        bindTypography(requireNotNull(recipe).labelStyle, density, fontFamilyResolver)
    }

    fun bindTypography(
        labelStyle: TextStyle,
        density: DensityWithConverter,
        fontFamilyResolver: Pools.SimplePool<*>?,
    ) {
        if (closed) return
        // A new density changes every dp conversion, so layout is requested.
        if (this.density != density) requestLayout()
        this.density = density
        label.setTypography(labelStyle, density, fontFamilyResolver)
    }

    /**
     * Reads slot 0 (container) and slot 1 (content) from the transition and does nothing before
     * the first bind.
     */
    fun publishColors() {
        val motion = colorMotion ?: return
        val container = motion.color(0)
        val componentSurface = motion.color(1)
        // While blending between opaque colours the ink may lose contrast
        // mid-transition; fall back to black or white, whichever reads better.
        var content =
            if (motion.isInterpolating() && Color.alpha(container) == 255 &&
                Color.alpha(componentSurface) == 255 &&
                ColorUtils.calculateContrast(componentSurface, container) < 4.5
            ) {
                // Example: if the mid-blend ink has 3:1 contrast against an opaque container,
                // black is used when it contrasts at least as well as white, otherwise white.
                val dark = Color.BLACK
                if (ColorUtils.calculateContrast(dark, container) >=
                    ColorUtils.calculateContrast(Color.WHITE, container)
                ) {
                    dark
                } else {
                    Color.WHITE
                }
            } else {
                componentSurface
            }
        if (grainIntensity > 0f) {
            // Grain must be bound before colours publish with a positive intensity, or this
            // throws.
            val grain = checkNotNull(grain)
            content = Matrix.textSurfaceForeground(content, grain.grain.surfaceRange(container, 255))
        }
        // The paint is updated before the listener runs, so sampledContainerColor already matches
        // the colour it receives.
        paint.color = container
        onContainerColorChanged?.invoke(container)
        displayedInk = content
        label.setTextColor(content)
        icon?.setTint(content)
        // The icon is drawn by the content group, so it needs its own invalidate.
        if (icon != null) this.content.invalidate()
        invalidate()
    }

    /**
     * Runs once. A remaining corner radius on input means pending input is cancelled, the shadow
     * closed, elevation tokens cleared and the radius zeroed; elevation is then dropped.
     */
    final override fun joinActionSurface() {
        if (joinedSurface) return
        joinedSurface = true
        val input = input
        if (input.radiusDp != 0f) {
            input.input.cancel()
            input.shadow?.close()
            input.elevationTokens?.clear()
            input.radiusDp = 0f
        }
        elevation = 0f
        val width = content.width
        val height = content.height
        clipPath.rewind()
        // Zero here because joinedSurface is already set, so the clip path becomes a plain
        // rectangle.
        val radius = radius(width, height)
        clipPath.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(),
            radius, radius, Path.Direction.CW)
        invalidateOutline()
        content.invalidateOutline()
        content.invalidate()
        invalidate()
        // Joined geometry changes padding and minimum sizes, hence the relayout.
        requestLayout()
    }

    /**
     * Zero when joined. With no radiusDp the cap is Float.MAX_VALUE, so 100×40 px gives a pill
     * radius of 20.
     */
    fun radius(width: Int, height: Int): Float =
        if (joinedSurface) 0f
        else minOf(minOf(width, height) / 2f, style.radiusDp?.times(layoutDensity) ?: Float.MAX_VALUE)

    fun setLeadingView(view: View?, exposed: Boolean) {
        if (closed) return
        val current = leading
        // Returns early for the same view with the same exposure, or null over null. Null over a
        // view counts as replacing, which releases it.
        if (current === view && (view == null || leadingExposed == exposed)) return
        // A different view replaces the current one: the old view is released and restored first,
        // and the new view's own importance is recorded.
        val replacing = current !== view
        if (replacing) releaseLeadingView()
        if (view != null) {
            if (replacing) {
                leading = view
                leadingOriginalImportance = view.importantForAccessibility
            }
            leadingExposed = exposed
            // An exposed leading view is listed before the label.
            accessibilityChildren = if (exposed) listOf(view) + labelChildren else labelChildren
            // A hidden leading view is removed from the accessibility tree
            // together with its descendants.
            view.importantForAccessibility =
                if (exposed) leadingOriginalImportance
                else IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            // Index 0 keeps the leading view ahead of the label in child order.
            if (replacing) content.addView(view, 0)
        }
    }

    /**
     * Acts only when the grain intensity changes. With colours already bound it republishes so the
     * ink gets the grain treatment; before that, the listener receives the current paint colour.
     */
    internal fun setSurfacePreset(preset: NativeSurfacePreset?) {
        val intensity = preset?.foregroundGrain ?: 0f
        if (grainIntensity != intensity) {
            grainIntensity = intensity
            grain = Matrix.bindGrainLayer(this, grain, intensity)
            if (colorMotion != null) {
                publishColors()
            } else {
                onContainerColorChanged?.invoke(paint.color)
            }
        }
    }

    internal val sampledContainerColor: Int get() = paint.color
    internal val sampledContainerGrainIntensity: Float get() = grainIntensity

    // ── Leading image tint ─────────────────────────────────────────────
    // The tint is recorded and reapplied with the recipe's content opacity
    // whenever the enabled state changes.
    private var leadingImageTint = 0
    /**
     * Set by setLeadingImageTint and cleared on release; setEnabled republishes only while it is
     * set.
     */
    private var hasLeadingImageTint = false

    /**
     * Requires an ImageView leading view and a recipe, otherwise check throws. Repeating the same
     * colour is skipped.
     */
    fun setLeadingImageTint(color: Int) {
        if (closed) return
        check(leading is ImageView && recipe != null)
        if (hasLeadingImageTint && leadingImageTint == color) return
        hasLeadingImageTint = true
        leadingImageTint = color
        publishLeadingImageTint()
    }

    /**
     * Applies the recipe's content opacity for the current enabled state, not pressed, to the
     * recorded tint. The tint is written only when it differs from the current default colour.
     */
    fun publishLeadingImageTint() {
        val view = leading as ImageView
        val contentOpacity = checkNotNull(recipe)
            .paint(isEnabled, true, false)
            .contentOpacity
        var applied = leadingImageTint
        if (contentOpacity != null) {
            applied = srgbColorWithAlpha(contentOpacity, applied)
        }
        val currentTint = view.imageTintList
        if (currentTint != null && currentTint.defaultColor == applied) return
        view.imageTintList = ColorStateList.valueOf(applied)
    }

    /**
     * Layout is needed because leadingSize and leadingGap depend on whether an icon is present.
     */
    fun setLeadingIcon(drawable: Drawable?) {
        if (closed) return
        if (icon === drawable) return
        icon = drawable
        drawable?.setTint(displayedInk)
        content.requestLayout()
        content.invalidate()
    }

    /** Removes the leading view and restores its original accessibility importance. */
    fun releaseLeadingView() {
        // State is cleared before removal. The finally block restores importance even if
        // removeView throws.
        val previous = leading ?: return
        val importance = leadingOriginalImportance
        leading = null
        hasLeadingImageTint = false
        leadingExposed = false
        accessibilityChildren = labelChildren
        try {
            content.removeView(previous)
        } finally {
            previous.importantForAccessibility = importance
        }
    }

    /**
     * Idempotent. The no-op action means any later input or accessibility callback does nothing.
     */
    override fun close() {
        if (!closed) {
            closed = true
            action = {}
            isEnabled = false
            isFocusable = false
            // Every release step runs; the first failure is rethrown with the
            // later ones suppressed.
            var failure: Throwable? = null
            // Each release step is tried on its own, so a failure in one never skips the others.
            try {
                input.input.cancel()
            } catch (throwable: Throwable) {
                failure = throwable
            }
            try {
                colorMotion?.close()
                colorMotion = null
            } catch (throwable: Throwable) {
                val original = failure
                failure = if (original == null) throwable else {
                    // Java forbids a throwable suppressing itself, hence the identity check.
                    if (throwable !== original) original.addSuppressed(throwable)
                    original
                }
            }
            try {
                releaseLeadingView()
            } catch (throwable: Throwable) {
                val original = failure
                failure = if (original == null) throwable else {
                    if (throwable !== original) original.addSuppressed(throwable)
                    original
                }
            }
            if (failure != null) throw failure
        }
    }

    /**
     * The radius is divided back into dp for the hit test, so taps in the clipped corners miss.
     */
    final override fun containsPointerLayer(x: Float, y: Float): Boolean =
        Matrix.roundedGroupContains(width, height, layoutDensity, radius(width, height) / layoutDensity, x, y)

    /**
     * Subclasses supply the merged node description; the default supplies none.
     */
    open fun mergedActionDescription(): CharSequence? = null
    private val labelWidth get() = if (style.showLabel) label.maxIntrinsicTextWidth() else 0
    /**
     * Rounds to the nearest pixel; for example, 12dp at density 2.625 gives 31.5, rounded to 32.
     */
    fun dpToPixels(dp: Int): Int = (dp * layoutDensity).roundToInt()
    /**
     * Precedence: joined labelled geometry, then a fixed 12dp for compact filled buttons, then the
     * style padding. dp values are truncated to Int before scaling.
     */
    fun padding(compact: Boolean): Int = dpToPixels(
        if (joinedLabelGeometry) {
            joinedActionSurface.horizontalPaddingDp.toInt()
        } else if (compact && filled) 12 else style.horizontalPaddingDp.toInt(),
    )
    /**
     * The gap exists only when a leading element and a shown label are both present.
     */
    fun leadingGap(): Int = if (hasLeading && style.showLabel) dpToPixels(style.iconGapDp) else 0
    fun leadingSize(): Int = if (hasLeading) dpToPixels(style.iconSizeDp) else 0

    fun preferredWidth(compact: Boolean): Int {
        return contentWidth(padding(compact), leadingSize(), leadingGap(), labelWidth)
    }

    /**
     * Repeats the content group's height rules for a given width and measures the label as a side
     * effect. For example, width 200 with 24 px padding leaves 152; an 18 px icon and 8 px gap
     * leave the label at most 126.
     */
    fun intrinsicHeight(availableWidth: Int): Int {
        val inner = (availableWidth - padding(compactPadding) * 2).coerceAtLeast(0)
        val iconWidth = minOf(leadingSize(), inner)
        val gap = minOf(leadingGap(), inner - iconWidth)
        val labelHeight = if (style.showLabel) {
            label.measure(
                MeasureSpec.makeMeasureSpec(inner - iconWidth - gap, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
            )
            label.measuredHeight
        } else 0
        val verticalPadding = dpToPixels(style.verticalPaddingDp)
        val naturalHeight = maxOf(leadingSize(), labelHeight) + verticalPadding * 2
        return maxOf(
            dpToPixels(
                if (joinedSurface) maxOf(style.minimumHeightDp, getMinimumTouchTargetDp()) else style.minimumHeightDp,
            ),
            naturalHeight,
        )
    }

    /**
     * Every touch goes to input and super is skipped, so activation comes only through input's
     * callback.
     */
    final override fun onTouchEvent(event: MotionEvent): Boolean {
        return input.input.touch(event)
    }

    final override fun onHoverEvent(event: MotionEvent): Boolean {
        val handled = super.onHoverEvent(event)
        // Framework hover handling still runs; the event counts as handled if either side handles
        // it.
        return input.input.hover(event) || handled
    }

    final override fun performClick(): Boolean =
        canActivate() && super.performClick()

    /**
     * Requires not closed, enabled, attached and shown, plus the shared surface input check.
     */
    fun canActivate() =
        !closed && isEnabled && isAttachedToWindow && isShown &&
            nativeSurfaceInputAllowed(this)

    /**
     * Closed buttons skip re-arming input.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (closed) return
        input.input.attached = true
        input.bindInput()
        input.shadow?.let { shadow ->
            FilledButtonElevation.checkMainThread()
            // The shadow attaches once: its outline is refreshed and elevation applied unless it
            // closed in between, then a frame is posted if needed.
            if (!shadow.closed && !shadow.attached) {
                shadow.attached = true
                FilledButtonElevation.checkMainThread()
                if (!shadow.closed) {
                    shadow.host.invalidateOutline()
                    shadow.applyElevation()
                }
                shadow.postFrameIfNeeded()
            }
        }
        // Non-assigned buttons sync input with the focus state they already hold when attached.
        if (!style.assignedSize) {
            input.input.focusChanged(isFocused)
        }
    }

    final override fun onCancelPendingInputEvents() {
        super.onCancelPendingInputEvents()
        input.input.cancel()
    }

    /**
     * Input, elevation tokens and shadow are detached before the framework detach.
     */
    override fun onDetachedFromWindow() {
        input.input.detached()
        input.elevationTokens?.clear()
        input.shadow?.detached()
        super.onDetachedFromWindow()
    }

    override fun setEnabled(enabled: Boolean) {
        // Rebinds only on a real change after construction and before close; once closed, super
        // always receives false.
        val stateChanged = isEnabled != enabled && inputReady && !closed
        if (stateChanged)
            input.bind(indicationInk, enabled)
        super.setEnabled(enabled && !closed)
        // The leading tint depends on the enabled-state content opacity, so it is republished.
        if (stateChanged && hasLeadingImageTint) {
            publishLeadingImageTint()
        }
    }

    final override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: android.graphics.Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        input.input.focusChanged(gainFocus)
    }

    /**
     * Assigned-size buttons send every key to input; others send only activation keys and leave
     * the rest to the framework.
     */
    final override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean =
        if (style.assignedSize || Matrix.isNativeClickActivationKey(keyCode)) input.input.key(event)
        else super.onKeyDown(keyCode, event)

    final override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (style.assignedSize || Matrix.isNativeClickActivationKey(keyCode)) input.input.key(event)
        else super.onKeyUp(keyCode, event)

    /**
     * The container is drawn first, then grain at the paint's alpha, then the subclass overlay
     * with the content clip path.
     */
    final override fun onDraw(canvas: Canvas) {
        val path = clipPath
        val radius = radius(width, height)
        val width = width.toFloat()
        val height = height.toFloat()
        val paint = paint
        canvas.drawRoundRect(0f, 0f, width, height, radius, radius, paint)
        grain?.draw(canvas, 0f, 0f, width, height, radius, paint.alpha)
        drawButtonOverlay(canvas, path)
    }

    /** Subclass drawing hook, drawn after the container and its grain. */
    open fun drawButtonOverlay(canvas: Canvas, clip: Path) {}

    /**
     * The button takes the content's size. The role view is measured to exactly that size so the
     * accessibility node covers the whole button.
     */
    final override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        content.measure(widthSpec, heightSpec)
        setMeasuredDimension(content.measuredWidth, content.measuredHeight)
        mergedRowAccessibility.roleView.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY),
        )
    }

    /**
     * The indication is measured with its host's own density and size; the shadow outline and
     * elevation are refreshed after every layout.
     */
    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        content.layout(0, 0, width, height)
        mergedRowAccessibility.roleView.layout(0, 0, width, height)
        invalidateLayoutOutline(buttonOutlineGeometry)
        content.invalidateLayoutOutline(contentOutlineGeometry)
        val indicationHost = input.indicationHost
        input.indication.onMeasured(
            indicationHost.resources.displayMetrics.density,
            indicationHost.width,
            indicationHost.height,
        )
        input.shadow?.let { shadow ->
            FilledButtonElevation.checkMainThread()
            if (!shadow.closed) {
                shadow.host.invalidateOutline()
                shadow.applyElevation()
            }
        }
    }

    /**
     * The last width, height, density and radius an outline was built from; valid marks the values
     * as usable.
     */
    class OutlineGeometry {
        var width = 0
        var height = 0
        var density = 0f
        var radius = 0f
        var valid = false
    }

    // Invalidates the outline only when the geometry it was built from changed.
    fun View.invalidateLayoutOutline(geometry: OutlineGeometry) {
        // Views with a different outline provider are always invalidated and their cache is
        // dropped.
        if (outlineProvider !== shape) {
            geometry.valid = false
            invalidateOutline()
            return
        }
        val measuredWidth = this.width
        val measuredHeight = this.height
        val measuredDensity = layoutDensity
        val measuredRadius = radius(measuredWidth, measuredHeight)
        // Non-finite geometry is never cached as valid.
        val finite = abs(measuredDensity) <= Float.MAX_VALUE &&
            abs(measuredRadius) <= Float.MAX_VALUE
        // Skips the invalidate when finite geometry matches the cached values.
        if (finite && geometry.valid && geometry.width == measuredWidth &&
            geometry.height == measuredHeight &&
            geometry.density == measuredDensity && geometry.radius == measuredRadius
        ) return
        // The cache is marked invalid before invalidating, so a throw leaves no stale valid entry.
        geometry.valid = false
        invalidateOutline()
        geometry.width = measuredWidth
        geometry.height = measuredHeight
        geometry.density = measuredDensity
        geometry.radius = measuredRadius
        // A NaN or infinite density or radius fails the finite test, so the next layout
        // invalidates again.
        geometry.valid = finite
    }

}
