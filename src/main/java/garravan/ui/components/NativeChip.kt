/*
 * Implements a choice chip on top of CheckBox that paints its own selection surface, bottom
 * indicator and centered icons instead of the stock box. Palette and style values flow through
 * paintPalette into color state lists handed to a StateColorSurface, whose callback pushes
 * animated text, icon tint and indicator colors back into the view. A relay with nesting counters
 * keeps programmatic bindChecked calls silent and reports only the outermost user click to
 * onCheckedChange. Measurement computes icon bounds, a vertical visual inset and a horizontal
 * content-surface inset that the background and drawing read later. When a shared selection
 * foreground is set, onDraw routes the content through it in track or pill ink.
 */
package garravan.ui.components

import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.XmlResourceParser
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.text.Spanned
import android.text.style.CharacterStyle
import android.text.style.LeadingMarginSpan
import android.text.style.LineBackgroundSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.annotation.ColorInt
import androidx.core.graphics.withTranslation

import app.garravan.reverb.R

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import garravan.ui.controls.ControlPalette
import garravan.ui.controls.ControlStyle
import garravan.ui.controls.StateColorSurface
import garravan.ui.controls.selectionForeground
import androidx.core.graphics.ColorUtils.calculateLuminance as srgbLuminance
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.unit.Density
import garravan.ui.unit.sp

/**
 * A CheckBox-based choice chip that paints its own selection surface, indicator and icons, and
 * keeps user changes apart from programmatic bindings.
 */
class NativeChip(
    context: Context,
    internal var currentPalette: ControlPalette,
    val choiceStyle: NativeChoiceStyle,
    parser: XmlResourceParser,
) : CheckBox(context, parser), NativeInputGate, AutoCloseable {
    /**
     * When set, toggle never unchecks a checked chip, and accessibility advertises and handles
     * ACTION_SELECT as a one-way selection.
     */
    internal var exclusive = false
    /**
     * Decides whether checked state is kept, whether selection is painted and which accessibility
     * class is reported; a Button chip is forced unchecked once ready and never paints selection.
     */
    internal var role: ChoiceRole = choiceRole(NativeChoiceSemantics.CHECKBOX)
    /**
     * Rebuilt by every paintPalette call so the foreground state lists come from the current
     * palette.
     */
    private var palettePaint = ControlStyle(context, currentPalette)
    /**
     * Lets refreshConfiguration skip all work unless changed(context) reports a difference since
     * the last check.
     */
    private val configuration = ComponentMetrics(context)
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starts as the style's indicator color or the palette accent; afterwards it follows the
     * animated indicator ink from the selection surface callback, and onDraw reads it for the bar.
     */
    private var indicatorColor = choiceStyle.indicatorColor ?: currentPalette.accent
    /**
     * Forwards only user-originated changes to onCheckedChange; its binding and interaction
     * counters let the init listener and performClick tell programmatic changes from clicks.
     */
    private val relay: CheckedEvents? = CheckedEvents { checked: Boolean -> onCheckedChange?.invoke(checked) }
    private var typography: ChoiceTypography? = null
    /**
     * Assigned near the end of init; overrides invoked from the superclass constructor read the
     * JVM default false, so setChecked and getBaseline skip work needing fields that are not yet
     * set.
     */
    private val ready: Boolean

    /**
     * Returned by activeIcon as the leading or top icon that applyIcon sizes and installs.
     */
    internal var normalIcon: Drawable? = null
    /**
     * Assigning a different drawable re-runs applyIcon to size and install it; reassigning the
     * same instance does nothing.
     */
    var trailingIcon: Drawable? = null
        set(value) {
            if (field === value) return
            field = value
            applyIcon()
        }
    /**
     * The icon last installed by applyIcon, compared in setChecked so icons are reinstalled only
     * when activeIcon returns a different drawable.
     */
    private var installedChoiceIcon: Drawable? = null
    /**
     * With iconAbove, onMeasure sizes the top icon to the exact available width; a change clears
     * the cached width, reinstalls icons and requests layout so the new width is measured.
     */
    internal var stretchTopIconToWidth = false
        set(value) {
            if (field == value) return
            field = value
            measuredTopIconWidth = null
            applyIcon()
            requestLayout()
        }
    /**
     * Width computed by onMeasure for a stretched top icon; null makes applyIcon fall back to
     * iconSizeDp.
     */
    private var measuredTopIconWidth: Int? = null
    /**
     * Text and icon state lists built by paintPalette; they become the surface's inks and
     * secondary inks.
     */
    private var boundTextColors: ColorStateList? = null
    private var boundIconColors: ColorStateList? = null
    /**
     * When the parent paints the selected fill, the surface's own fill is switched off and the
     * view redrawn so the fill is not drawn twice.
     */
    internal var parentDrawsSelectedFill = false
        set(value) {
            if (field != value) {
                field = value
                selectionAnimation?.let { animation ->
                    animation.paintFill = !value
                    animation.view.invalidate()
                }
            }
        }
    /**
     * Makes the surface callback clear the compound drawable tint instead of applying the animated
     * secondary ink, so icons keep their own colors.
     */
    internal var preserveIconColors = false
    /**
     * First condition checked by hasUniformSelectionContent.
     */
    internal var uniformSelectionEligible = false
    /**
     * Set by close; acceptsNativeInput then returns false, which blocks clicks, long clicks and
     * accessibility clicks.
     */
    private var selectionClosed = false
    /**
     * True while onActivationRequest and its follow-up superclass click run; a nested performClick
     * in that window returns false.
     */
    private var dispatchingControlledClick = false
    /**
     * Read from display metrics on every access, so dp follows density changes without caching.
     */
    private val density get() = resources.displayMetrics.density
    /**
     * Padding plus content height from the last onMeasure, before minimum sizes are applied.
     */
    internal var measuredContentHeight = 0
        private set
    /**
     * Per-side horizontal inset from updateContentSurfaceInset that narrows the selection surface
     * around centered content.
     */
    private var contentSurfaceInsetPx = 0
    /**
     * Per-side vertical inset from onMeasure that shrinks the drawn surface toward
     * visualMinHeightDp inside a taller touch target.
     */
    private var visualInsetPx = 0
    /**
     * Grain layer for the bottom indicator, bound by paintPalette with intensity 0 when the style
     * has no indicator height.
     */
    private var indicatorGrain: ViewGrain? = null
    /**
     * Created by the first paintPalette and updated in place afterwards; close closes and clears
     * it.
     */
    internal var selectionAnimation: StateColorSurface? = null
    /**
     * Shared selection foreground supplied from outside. The first non-null value allocates the
     * content bounds, draw callback and ink holder that onDraw then requires, and every change
     * tells the surface whether the parent owns the foreground, retargeting colors once ready.
     */
    internal var uniformSelectionForeground: NativeSelectionForeground? = null
        set(foreground) {
            if (field === foreground) return
            field = foreground
            if (foreground != null && foregroundContentBounds == null) {
                foregroundContentBounds = RectF()
                drawChoiceContentCallback = { canvas -> drawChoiceContent(canvas) }
                uniformSelectionInk = NativeSelectionInk()
            }
            selectionAnimation?.apply {
                val owns = foreground != null
                if (parentOwnsForeground != owns) {
                    parentOwnsForeground = owns
                    if (ready) {
                        motion.retarget(*colors(view.drawableState))
                        publish()
                    }
                }
            }
            invalidate()
        }
    /**
     * View-local rectangle of the drawn content, refilled by onDraw before drawing through the
     * shared foreground.
     */
    private var foregroundContentBounds: RectF? = null
    /**
     * Created once with the bounds so every foreground draw reuses the same function value.
     */
    private var drawChoiceContentCallback: ((Canvas) -> Unit)? = null
    /**
     * Track and pill inks read by onDraw; allocated together with the content bounds.
     */
    internal var uniformSelectionInk: NativeSelectionInk? = null
        private set
    /**
     * Background built once by paintPalette and reused, so later palette passes keep the same
     * wrapper and inset lambdas.
     */
    private var visualBackground: Drawable? = null

    /**
     * When set, clicks ask this callback instead of toggling; toggle refuses while it is non-null,
     * so an approved click runs the superclass click without changing checked state.
     */
    var onActivationRequest: (() -> Boolean)? = null
    /**
     * Receives only user changes, delivered through the relay from performClick.
     */
    var onCheckedChange: ((Boolean) -> Unit)? = null

    /**
     * Reading returns null, so assigning null returns at once; any other value switches the
     * surface off fill bounds and republishes it if the surface is ready.
     */
    internal var stackedIconSurfacePadding: NativeStackedIconSurfacePadding?
        get() = null
        set(padding) {
            if (stackedIconSurfacePadding == padding) return
            val animation = selectionAnimation
            if (animation != null && animation.useFillBounds) {
                animation.useFillBounds = false
                if (animation.ready) animation.publish()
            }
        }

    /**
     * Checked and not a Button; feeds isSelected, typography, accessibility selection and the
     * bottom indicator.
     */
    private val paintSelected: Boolean
        get() = role != ChoiceRole.Button && isChecked

    /**
     * A base size and padding are applied first and then overridden by the style; ready is set
     * only after padding, typography and text size exist, and paintPalette runs last to build the
     * selection surface and background.
     */
    init {
        // Programmatic bindings are not reported to the external listener.
        super.setOnCheckedChangeListener { button, checked ->
            val relay = relay
            // binding is nonzero only inside bindChecked, so bound changes never reach the
            // external listener; relay is non-null here because init runs after field
            // initializers.
            if (relay != null && relay.binding == 0) {
                relay.listener?.onCheckedChanged(button, checked)
            }
        }
        val style = ControlStyle(context, currentPalette)
        setTextSize(14f)
        includeFontPadding = false
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setAllCaps(false)
        minimumWidth = style.dp(48)
        minimumHeight = style.dp(48)
        minWidth = style.dp(48)
        minHeight = style.dp(48)
        setPaddingRelative(style.dp(12), style.dp(8), style.dp(12), style.dp(8))
        stateListAnimator = null
        elevation = 0f
        // Text size is set in sp and then again in pixels through Density; the pixel call below is
        // the one that stays in effect.
        setTextSize(choiceStyle.textSizeSp)
        includeFontPadding = false
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            Density(context).run { choiceStyle.textSizeSp.sp.toPx() },
        )
        // Typography exists only when the style defines a normal or selected text style, and it is
        // applied for the current selection at once.
        if (choiceStyle.textStyle != null || choiceStyle.selectedTextStyle != null) {
            typography = ChoiceTypography(this, choiceStyle).also { it.apply(paintSelected) }
        }
        // Removes the CheckBox box and its tint; selection is shown only by the painted surface
        // and indicator.
        setButtonDrawable(null)
        buttonTintList = null
        gravity = Gravity.CENTER
        // Minimums are 48dp wide and the larger of 48dp and minHeightDp tall; minHeightDp 40 at
        // density 2 gives max(48, 40) = 48, so 96px.
        minimumWidth = dp(48f)
        minimumHeight = dp(max(48f, choiceStyle.minHeightDp))
        minWidth = minimumWidth
        minHeight = minimumHeight
        // Start and end padding fall back to horizontalPaddingDp when the style leaves them null.
        setPaddingRelative(
            dp(choiceStyle.startPaddingDp ?: choiceStyle.horizontalPaddingDp),
            dp(choiceStyle.verticalPaddingDp),
            dp(choiceStyle.endPaddingDp ?: choiceStyle.horizontalPaddingDp),
            dp(choiceStyle.verticalPaddingDp),
        )
        compoundDrawablePadding = dp(choiceStyle.iconGapDp)
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps system force-dark from recoloring the palette colors this view paints itself.
            isForceDarkAllowed = false
        }
        ready = true
        // Mirrors paintSelected into state_selected, which the fill, stroke, ink and ripple lists
        // key on.
        isSelected = paintSelected
        paintPalette()
    }

    /**
     * Reports whether text carries any character style, leading margin or line background span;
     * nextSpanTransition from -1 returns a position no greater than the length only when such a
     * span exists. Spans like these disable the content-surface inset and uniform selection
     * content. The Int.MAX_VALUE check keeps length + 1 from overflowing.
     */
    private fun hasSelectionPaintSpans(text: CharSequence?): Boolean {
        val spanned = text as? Spanned ?: return false
        val length = spanned.length
        if (length == Int.MAX_VALUE) return true
        val next = length + 1
        return spanned.nextSpanTransition(-1, next, CharacterStyle::class.java) <= length ||
            spanned.nextSpanTransition(-1, next, LeadingMarginSpan::class.java) <= length ||
            spanned.nextSpanTransition(-1, next, LineBackgroundSpan::class.java) <= length
    }

    /**
     * False once close has run.
     */
    override val acceptsNativeInput: Boolean
        get() = !selectionClosed

    /**
     * Rounds to the nearest pixel, e.g. 12dp at density 2.75 is 33px.
     */
    fun dp(value: Float): Int = (value * density).roundToInt()

    /**
     * Applies externally owned enabled and checked state without notifying listeners: the binding
     * counter stays raised across both assignments and is lowered in finally even when a setter
     * throws. Metrics refresh first so a configuration change is applied before the new state
     * paints.
     */
    fun bindChecked(selected: Boolean, enabled: Boolean) {
        refreshConfiguration()
        val relay = checkNotNull(relay)
        relay.binding++
        try {
            isEnabled = enabled
            isChecked = selected
        } finally {
            relay.binding--
        }
    }

    /**
     * Detaches every callback and disables the chip; setOnCheckedChangeListener(null) clears only
     * the relay's external listener. The surface is closed and dropped, so a later paintPalette
     * would build a new one.
     */
    override fun close() {
        selectionClosed = true
        isEnabled = false
        onActivationRequest = null
        onCheckedChange = null
        setOnCheckedChangeListener(null)
        setOnKeyListener(null)
        cancelPendingInputEvents()
        selectionAnimation?.close()
        selectionAnimation = null
    }

    /**
     * With no activation callback, a click toggles and, when it is the outermost click outside a
     * binding and checked state flipped, reports the new state through the relay. With a callback,
     * the callback decides and the superclass click runs without toggling. Disabled or closed
     * chips and nested controlled clicks return false.
     */
    override fun performClick(): Boolean {
        if (isEnabled && acceptsNativeInput(this)) {
            val request = onActivationRequest
            if (request == null) {
                // relay is null only while the superclass constructor runs; the click then goes
                // straight to the superclass.
                val relay = relay ?: return super.performClick()
                val wasChecked = isChecked
                // Only the outermost click reports a user change.
                val outermost = relay.interaction++ == 0
                val performed = try {
                    super.performClick()
                } finally {
                    relay.interaction--
                }
                // Comparing with the state before the click means an exclusive chip that refused
                // to uncheck reports nothing.
                if (outermost && relay.binding == 0 && wasChecked != isChecked) {
                    relay.userChanged(isChecked)
                }
                return performed
            }
            if (!dispatchingControlledClick) {
                dispatchingControlledClick = true
                try {
                    // Returns the callback's answer whether or not the click ran.
                    return request().also { allowed -> if (allowed) super.performClick() }
                } finally {
                    dispatchingControlledClick = false
                }
            }
        }
        return false
    }

    /**
     * Refuses for Button role, for controlled chips, while a controlled click is dispatching, and
     * for an exclusive chip already checked, so tapping the chosen chip of an exclusive group
     * never clears it.
     */
    override fun toggle() {
        if (role != ChoiceRole.Button && onActivationRequest == null && !dispatchingControlledClick &&
            (!exclusive || !isChecked)
        ) {
            super.toggle()
        }
    }

    /**
     * Stores external listeners on the relay so the listener installed in init stays attached and
     * filters bound changes; before relay exists, during superclass construction, calls go to the
     * superclass.
     */
    override fun setOnCheckedChangeListener(listener: CompoundButton.OnCheckedChangeListener?) {
        val relay = relay
        if (relay == null) {
            super.setOnCheckedChangeListener(listener)
            return
        }
        relay.listener = listener
    }

    /**
     * Rebuilds every palette-derived color and pushes it into the selection surface: text and icon
     * lists from roles, fill and stroke lists keyed by enabled, focused and selected states, and a
     * ripple whose selected color is checked for contrast. The surface is created on the first
     * call and updated in place later, and the background wrapper is built only once.
     */
    fun paintPalette() {
        palettePaint = ControlStyle(context, currentPalette)
        // Grain is bound only when the indicator has height; otherwise intensity 0 is passed.
        indicatorGrain = Matrix.bindGrainLayer(
            this,
            indicatorGrain,
            if (choiceStyle.indicatorHeightDp > 0f)
                currentPalette.surfacePreset?.foregroundGrain ?: 0f
            else 0f,
        )
        val content = currentPalette.content
        // Null roles fall back to content for normal colors and defaultSelectedInk for selected
        // colors.
        val normalText = paintPaletteRoleColor(choiceStyle.normalTextRole, content)
        val selectedText = paintPaletteRoleColor(
            choiceStyle.selectedTextRole,
            defaultSelectedInk(),
        )
        boundTextColors = paintPaletteColors(
            normalText,
            selectedText,
        )
        boundIconColors = paintPaletteColors(
            paintPaletteRoleColor(choiceStyle.normalIconRole, content),
            paintPaletteRoleColor(choiceStyle.selectedIconRole, defaultSelectedInk()),
        )
        backgroundTintList = null
        // Transparent when the style has no selected fill, which also makes every selected fill
        // row transparent.
        val selectedFill =
            if (choiceStyle.selectedFill) currentPalette.selection else Color.TRANSPARENT
        val selectedStroke =
            if (choiceStyle.selectedOutlineRole == NativeChoiceOutlineRole.ACCENT) {
                currentPalette.accent
            } else currentPalette.outline
        val defaultSelectedOutline = choiceStyle.selectedOutlined ?: choiceStyle.outlined
        val defaultUnselectedOutline = choiceStyle.unselectedOutlined ?: choiceStyle.outlined
        // Rows match top to bottom and the first match wins, so disabled rows precede focused rows
        // and the empty row is the default; the fills and strokes arrays must follow this order.
        val states = arrayOf(
            intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_selected),
            intArrayOf(-android.R.attr.state_enabled),
            intArrayOf(android.R.attr.state_focused, android.R.attr.state_selected),
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_selected),
            intArrayOf(),
        )
        // Only selected rows get the selected fill; unselected and unselected disabled rows stay
        // transparent.
        val fills = ColorStateList(
            states,
            intArrayOf(
                if (choiceStyle.selectedFill) selectedFill else Color.TRANSPARENT,
                Color.TRANSPARENT,
                selectedFill,
                Color.TRANSPARENT,
                selectedFill,
                Color.TRANSPARENT,
            ),
        )
        // Focused rows use the accent regardless of outline flags; otherwise outlines follow the
        // selected or unselected flag, falling back to outlined.
        val strokes = ColorStateList(
            states,
            intArrayOf(
                if (defaultSelectedOutline) currentPalette.outline else Color.TRANSPARENT,
                if (defaultUnselectedOutline) currentPalette.outline else Color.TRANSPARENT,
                currentPalette.accent,
                currentPalette.accent,
                if (defaultSelectedOutline) selectedStroke else Color.TRANSPARENT,
                if (defaultUnselectedOutline) currentPalette.outline else Color.TRANSPARENT,
            ),
        )
        val surface = currentPalette.surface
        val selectedInk = defaultSelectedInk()
        // Top byte of the fill, 0..255, used as the blend weight.
        val fillAlpha = selectedFill ushr 24
        // Composites the selected fill over the surface per channel into an opaque color; a red
        // channel of 0xFF at alpha 0x80 over 0x00 gives (255*128)/255 = 128.
        val compositedFill = compositeChannel(selectedFill, fillAlpha, surface, 16) or
            0xFF000000.toInt() or
            compositeChannel(selectedFill, fillAlpha, surface, 8) or
            compositeChannel(selectedFill, fillAlpha, surface, 0)
        val fillLuminance = srgbLuminance(compositedFill)
        val inkLuminance = srgbLuminance(selectedInk)
        var accessibleRipple = currentPalette.accent
        // If the accent ripple at any alpha up to 0x28 over the fill leaves the selected ink
        // below 4.5:1, the ripple falls back to black or white.
        for (rippleStep in 1 until 41) {
            val rippleLuminance = srgbLuminance(
                compositeChannel(currentPalette.accent, rippleStep, compositedFill, 16) or
                    0xFF000000.toInt() or
                    compositeChannel(currentPalette.accent, rippleStep, compositedFill, 8) or
                    compositeChannel(currentPalette.accent, rippleStep, compositedFill, 0),
            )
            val ratio = (max(rippleLuminance, inkLuminance) + 0.05) /
                (min(rippleLuminance, inkLuminance) + 0.05)
            if (ratio < 4.5) {
                accessibleRipple = if (fillLuminance < inkLuminance) Color.BLACK else Color.WHITE
                break
            }
        }
        // Alpha 0x28 in the top byte, the largest alpha the contrast loop tried.
        val rippleAlpha = (0x28 shl 24)
        // Selected chips ripple in the contrast-checked color and others in the accent, both at
        // alpha 0x28 with the RGB of the base color.
        val ripples = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(
                (accessibleRipple and 0x00FFFFFF) or rippleAlpha,
                (currentPalette.accent and 0x00FFFFFF) or rippleAlpha,
            ),
        )
        val texts = checkNotNull(boundTextColors)
        val secondaryInks = checkNotNull(boundIconColors)
        val accentInks = ColorStateList.valueOf(choiceStyle.indicatorColor ?: currentPalette.accent)
        // Built only on the first pass; the trailing lambda receives animated ink, secondary and
        // indicator colors and applies them to the text, the icon tint unless preserveIconColors
        // is set, and indicatorColor.
        val animation = selectionAnimation ?: StateColorSurface(
            this,
            fills,
            strokes,
            texts,
            ripples,
            choiceStyle.radiusDp * density,
            density,
            secondaryInks,
            accentInks,
            currentPalette.surface,
            choiceStyle.animateSelection,
        ) { ink, secondary, indicator ->
            setTextColor(ink); compoundDrawableTintList = if (!preserveIconColors)
                ColorStateList.valueOf(secondary) else null; indicatorColor = indicator
        }.also { selectionAnimation = it }
        val motion = animation.motion
        val ready = animation.ready
        val view = animation.view
        val drawerBackground = animation.background
        // Same ownership sync as the uniformSelectionForeground setter, so a palette pass after a
        // foreground change keeps both in step.
        val ownsForeground = uniformSelectionForeground != null
        if (animation.parentOwnsForeground != ownsForeground) {
            animation.parentOwnsForeground = ownsForeground
            if (ready) {
                motion.retarget(*animation.colors(view.drawableState))
                animation.publish()
            }
        }
        // Grain is re-bound only when its intensity changes, and republished only once the surface
        // is ready.
        val grainIntensity = currentPalette.surfacePreset?.foregroundGrain ?: 0f
        if (animation.grainIntensity != grainIntensity) {
            animation.grainIntensity = grainIntensity
            animation.grain = Matrix.bindGrainLayer(view, animation.grain, grainIntensity)
            if (ready) animation.publish()
        }
        val radius = choiceStyle.radiusDp * density
        val strokeWidth = density
        val underlay = currentPalette.surface
        // A NaN or negative radiusDp fails here with IllegalArgumentException before any surface
        // field is touched.
        require(radius.isFinite() && radius >= 0f && strokeWidth.isFinite() && strokeWidth >= 0f)
        animation.fills = fills
        animation.strokes = strokes
        animation.inks = texts
        animation.ripples = ripples
        animation.secondaryInks = secondaryInks
        animation.accentInks = accentInks
        animation.underlayColor = underlay
        // A new radius also updates the corner radius of the mask layer, when it is a
        // GradientDrawable, and invalidates the outline.
        if (animation.radius != radius) {
            animation.radius = radius
            (drawerBackground.findDrawableByLayerId(android.R.id.mask) as? GradientDrawable)
                ?.cornerRadius = radius
            view.invalidateOutline()
        }
        animation.strokeWidth = strokeWidth
        // Retargets to the colors for the current drawable state so the new palette takes effect
        // without a state change.
        motion.retarget(*animation.colors(view.drawableState))
        animation.paintFill = !parentDrawsSelectedFill
        view.invalidate()
        var visual: Drawable? = visualBackground
        // contentSurfacePaddingDp wraps the surface with both the horizontal and vertical insets,
        // visualMinHeightDp with only the vertical one; otherwise the surface is the background as
        // is.
        if (visual == null) {
            // Inset the selection surface when the style asks for a content surface or a
            // smaller visual height than the touch target.
            visual = if (choiceStyle.contentSurfacePaddingDp != null) {
                ChoiceVisualBackground(
                    drawerBackground,
                    { selectedFillHorizontalInset },
                    { visualInsetPx },
                )
            } else if (choiceStyle.visualMinHeightDp != null) {
                ChoiceVisualBackground(drawerBackground, null, { visualInsetPx })
            } else drawerBackground
            visualBackground = visual
        }
        // Skips reassigning an identical background, which would otherwise reset it on every
        // palette pass.
        if (background !== visual) background = visual
    }

    /**
     * Recomputes the content-surface inset for the final width once layout is known.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateContentSurfaceInset(width)
    }

    /**
     * Text changes alter line metrics, so a view carrying component line-height state relayouts.
     */
    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (getTag(R.id.native_component_line_height_state) is ComponentLineHeightState) requestLayout()
    }

    override fun onScrollChanged(
        horizontal: Int,
        vertical: Int,
        oldHorizontal: Int,
        oldVertical: Int,
    ) {
        super.onScrollChanged(horizontal, vertical, oldHorizontal, oldVertical)
    }

    // Icon-only chips have no text baseline.
    override fun getBaseline() = if (ready && iconOnlyDrawable() != null) -1 else super.getBaseline()

    /**
     * Tabs and buttons are announced as not checkable, and selection reports paintSelected.
     * Enabled exclusive chips that are unchecked, or controlled by a callback, advertise
     * ACTION_SELECT. Inside NativeSegmentedChoice, placement holds six ints per child and entries
     * 4 and 5 give the row and column index; child 2 reads placement[16] and placement[17] and
     * needs a size of at least 18.
     */
    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = accessibilityClassName
        if (role == ChoiceRole.Tab || role == ChoiceRole.Button) {
            info.isCheckable = false
            info.isChecked = false
        }
        info.isSelected = paintSelected
        if (role == ChoiceRole.Button) {
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT)
            info.removeAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLEAR_SELECTION)
        }
        if (exclusive && isEnabled && (!isChecked || onActivationRequest != null)) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SELECT)
        }
        val parent = parent as? NativeSegmentedChoice ?: return
        val index = parent.indexOfChild(this)
        if (index >= 0 && parent.placement.size >= (index + 1) * 6) {
            val base = index * 6
            info.setCollectionItemInfo(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(
                    parent.placement[base + 4],
                    1,
                    parent.placement[base + 5],
                    1,
                    false,
                    isSelected,
                ),
            )
        }
    }

    /**
     * Accessibility clicks obey the input gate and go through performClick when a callback
     * controls the chip. Button role rejects select and clear. For exclusive chips, select clicks
     * only when unchecked and returns whether the chip ends up checked, while controlled chips
     * return the callback's answer.
     */
    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            if (!isEnabled || !acceptsNativeInput(this)) return false
            if (onActivationRequest != null) return performClick()
        }
        if (role == ChoiceRole.Button &&
            (action == AccessibilityNodeInfo.ACTION_SELECT ||
                action == AccessibilityNodeInfo.ACTION_CLEAR_SELECTION)
        ) return false
        if (action == AccessibilityNodeInfo.ACTION_SELECT && exclusive) {
            if (!isEnabled || !acceptsNativeInput(this)) return false
            if (onActivationRequest != null) return performClick()
            if (!isChecked) performClick()
            return isChecked
        }
        return super.performAccessibilityAction(action, arguments)
    }

    /**
     * Maps each role to a platform widget class name, which decides how accessibility services
     * announce the chip.
     */
    override fun getAccessibilityClassName(): CharSequence = when (role) {
        ChoiceRole.CheckBox -> "android.widget.CheckBox"
        ChoiceRole.Radio -> "android.widget.RadioButton"
        ChoiceRole.Tab -> "android.app.ActionBar\$Tab"
        ChoiceRole.Button -> "android.widget.Button"
    }

    /**
     * Rejects long presses while the chip is disabled or its input gate refuses input.
     */
    override fun performLongClick(): Boolean {
        // Same gate as performClick: disabled or closed chips return false.
        if (!isEnabled || !acceptsNativeInput(this)) return false
        return super.performLongClick()
    }

    // Escape is left to the host unless this view handles text input.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.hasNoModifiers() && !isTextSelectable &&
            keyListener == null && movementMethod == null && !onCheckIsTextEditor()
        ) return false
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Refreshes metrics for the new configuration before relayout so measurement uses the new
     * density and padding.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        refreshConfiguration()
        requestLayout()
    }

    /**
     * Vertical inset exposed for code outside this view that draws the selected fill.
     */
    internal val selectedFillInset get() = visualInsetPx

    /**
     * Zero while a shared foreground exists, since the content is then drawn through that
     * foreground.
     */
    internal val selectedFillHorizontalInset
        get() = if (uniformSelectionForeground == null) contentSurfaceInsetPx else 0

    /**
     * Recomputes the horizontal inset that narrows the selection surface to a centered single
     * line of text above an icon.
     */
    fun updateContentSurfaceInset(targetWidth: Int) {
        // Only styles with contentSurfacePaddingDp use this; for others the inset is left
        // untouched.
        val surfacePadding = choiceStyle.contentSurfacePaddingDp ?: return
        var nextInset = 0
        // The inset applies only to an icon-above chip with no trailing icon, centered symmetric
        // padding and a single unellipsized centered line without spans or transformation; any
        // other case resets it to 0.
        if (choiceStyle.iconAbove && trailingIcon == null) {
            val text = text
            if (!text.isNullOrEmpty() && transformationMethod == null &&
                !hasSelectionPaintSpans(text) && paddingLeft == paddingRight &&
                (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
            ) {
                val layout = layout
                if (layout != null && layout.alignment == Layout.Alignment.ALIGN_CENTER &&
                    layout.lineCount == 1 &&
                    layout.getEllipsisCount(0) == 0 &&
                    !hasSelectionPaintSpans(layout.text)
                ) {
                    val lineWidth = layout.getLineWidth(0)
                    if (lineWidth.isFinite()) {
                        // With line width 60.4px, icon 48px, padding 8dp at density 2 and width
                        // 200: content max(61, 48) = 61, surface ceil(max(96, 32 + 61)) = 96,
                        // inset (200 - 96)/2 = 52.
                        val contentWidth =
                            max(ceil(lineWidth).toInt(), activeIcon()?.bounds?.width() ?: 0)
                        val surfaceWidth =
                            ceil(max(dp(48f).toFloat(), surfacePadding * 2f * density + contentWidth))
                        nextInset = max(0, ((targetWidth.toFloat() - surfaceWidth) / 2f).toInt())
                    }
                }
            }
        }
        // Outline and redraw happen only when the inset actually changes.
        if (contentSurfaceInsetPx != nextInset) {
            contentSurfaceInsetPx = nextInset
            invalidateOutline()
            invalidate()
        }
    }

    /**
     * Metrics and typography are refreshed before measuring because both change text size and
     * padding. A stretched top icon takes the exact width minus padding and trailing icon: exact
     * 200px with 24px padding per side and no trailing icon gives 152px. Other width modes use
     * iconSizeDp.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        refreshConfiguration()
        typography?.apply(paintSelected)
        refreshComponentLineHeight(this)
        if (stretchTopIconToWidth && choiceStyle.iconAbove) {
            val trailingWidth =
                trailingIcon?.run { dp(choiceStyle.trailingIconSizeDp) + compoundDrawablePadding }
                    ?: 0
            val iconWidth = if (View.MeasureSpec.getMode(widthMeasureSpec) == View.MeasureSpec.EXACTLY) {
                (View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight -
                    trailingWidth).coerceAtLeast(0)
            } else dp(choiceStyle.iconSizeDp)
            if (measuredTopIconWidth != iconWidth) {
                measuredTopIconWidth = iconWidth
                applyIcon()
            }
        }
        // Icon-only chips skip text measurement: width sums the icon, gap and distinct trailing
        // icon, height takes the taller of them, and both resolve against the minimum sizes.
        val iconOnly = iconOnlyDrawable()
        val requiredHeight: Int
        if (iconOnly != null) {
            val trailingIcon = trailingIcon?.takeIf { it !== iconOnly }
            val requiredWidth = paddingLeft + paddingRight + iconOnly.bounds.width() +
                (trailingIcon?.run { compoundDrawablePadding + bounds.width() } ?: 0)
            requiredHeight = paddingTop + paddingBottom + maxOf(
                iconOnly.bounds.height(),
                trailingIcon?.bounds?.height() ?: 0,
            )
            setMeasuredDimension(
                View.resolveSizeAndState(maxOf(suggestedMinimumWidth, requiredWidth), widthMeasureSpec, 0),
                View.resolveSizeAndState(maxOf(suggestedMinimumHeight, requiredHeight), heightMeasureSpec, 0),
            )
        } else {
            // Otherwise the superclass measures, and the content height is recomputed as icon +
            // gap + text when the icon sits above, else the taller of the two.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val iconHeight = activeIcon()?.bounds?.height() ?: 0
            val textHeight = layout?.height ?: 0
            val topIconHeight = if (choiceStyle.iconAbove && iconHeight > 0) {
                iconHeight + compoundDrawablePadding + textHeight
            } else maxOf(iconHeight, textHeight)
            requiredHeight = paddingTop + paddingBottom +
                maxOf(topIconHeight, trailingIcon?.bounds?.height() ?: 0)
        }
        val visualHeight = choiceStyle.visualMinHeightDp
        measuredContentHeight = requiredHeight
        // Half the gap between the measured height and the visual height, raised to the content
        // height if taller; measured 96, visualMinHeightDp 32 at density 2 (64px) and content 50
        // give (96 - 64)/2 = 16.
        val nextVisualInset = visualHeight?.let {
            ((measuredHeight - maxOf(dp(it), requiredHeight)) / 2).coerceAtLeast(0)
        } ?: 0
        if (visualInsetPx != nextVisualInset) {
            visualInsetPx = nextVisualInset
            invalidate()
        }
        // Measured width is used because layout has not run yet.
        updateContentSurfaceInset(measuredWidth)
    }

    override fun onDraw(canvas: Canvas) {
        // With a shared selection foreground, the content is drawn through it in track or pill
        // ink, split where the pill only partly covers the content.
        val foreground = uniformSelectionForeground
        if (foreground == null) {
            drawChoiceContent(canvas)
        } else {
            val layout = layout
            val textWidth = layout?.let { layout ->
                (0 until layout.lineCount).maxOfOrNull(layout::getLineWidth) ?: 0f
            } ?: 0f
            val icon = activeIcon()
            val trailingIcon = trailingIcon
            val iconWidth = icon?.bounds?.width() ?: 0
            val trailingWidth = trailingIcon?.takeIf { it !== icon }?.bounds?.width() ?: 0
            val gap = text?.takeIf { it.isNotEmpty() }?.let { compoundDrawablePadding } ?: 0
            val stackedIcon = choiceStyle.iconAbove && iconWidth > 0
            val contentWidth = (if (stackedIcon) max(textWidth, iconWidth.toFloat()) else
                textWidth + iconWidth + (if (iconWidth > 0) gap else 0)) + trailingWidth +
                (if (trailingWidth > 0) gap else 0)
            val contentHeight = maxOf(
                if (stackedIcon) {
                    (layout?.height ?: 0) + (icon?.bounds?.height() ?: 0) + gap
                } else maxOf(layout?.height ?: 0, icon?.bounds?.height() ?: 0),
                trailingIcon?.bounds?.height() ?: 0,
            )
            // Content is centered within the padded box, giving view-local bounds.
            val contentLeft =
                paddingLeft + (width - paddingLeft - paddingRight - contentWidth) / 2f
            val contentTop =
                paddingTop + (height - paddingTop - paddingBottom - contentHeight) / 2f
            checkNotNull(foregroundContentBounds).set(
                contentLeft,
                contentTop,
                contentLeft + contentWidth,
                contentTop + contentHeight,
            )
            val contentBounds = checkNotNull(foregroundContentBounds)
            val drawContent = checkNotNull(drawChoiceContentCallback)
            val ink = checkNotNull(uniformSelectionInk)
            val trackInk = ink.trackInk
            val pillInk = ink.pillInk
            // Offsetting by the view's left and top converts the bounds into the parent's
            // coordinates for comparison with the foreground.
            val inkLeft = contentBounds.left + left
            val inkTop = contentBounds.top + top
            val inkRight = contentBounds.right + left
            val inkBottom = contentBounds.bottom + top
            if (foreground.visible) {
                val bounds = foreground.bounds
                // No overlap with the foreground means the content is drawn entirely in track ink.
                if (!(inkRight <= bounds.left) &&
                    !(inkLeft >= bounds.right) &&
                    !(inkBottom <= bounds.top) &&
                    !(inkTop >= bounds.bottom)
                ) {
                    // Equal inks need a single pass; all four corners inside the foreground use
                    // pill ink alone; partial coverage draws twice, clipped to outside and inside
                    // the foreground.
                    if (trackInk == pillInk) {
                        NativeSelectionForeground.drawInk(canvas, this, trackInk, drawContent)
                    } else if (foreground.contains(inkLeft, inkTop) &&
                        foreground.contains(inkRight, inkTop) &&
                        foreground.contains(inkLeft, inkBottom) &&
                        foreground.contains(inkRight, inkBottom)
                    ) {
                        NativeSelectionForeground.drawInk(canvas, this, pillInk, drawContent)
                    } else {
                        foreground.drawClipped(canvas, this, trackInk, false, drawContent)
                        foreground.drawClipped(canvas, this, pillInk, true, drawContent)
                    }
                } else {
                    NativeSelectionForeground.drawInk(canvas, this, trackInk, drawContent)
                }
            } else {
                NativeSelectionForeground.drawInk(canvas, this, trackInk, drawContent)
            }
        }
        // The indicator is drawn only when selected, with nonzero height, and wider than both
        // insets; its width is capped by indicatorWidthDp and centered, and disabled chips halve
        // the alpha, e.g. 255 becomes 127.
        if (paintSelected && choiceStyle.indicatorHeightDp != 0f &&
            width > choiceStyle.indicatorInsetDp * density * 2f
        ) {
            val inset = choiceStyle.indicatorInsetDp * density
            val indicatorWidth = minOf(
                width - inset * 2f,
                choiceStyle.indicatorWidthDp?.times(density) ?: (width - inset * 2f),
            )
            val indicatorLeft = (width - indicatorWidth) / 2f
            val colorAlpha = Color.alpha(indicatorColor)
            val alpha = if (isEnabled) colorAlpha else colorAlpha / 2
            indicatorPaint.color = indicatorColor
            indicatorPaint.alpha = alpha
            // Clamped to 0 when the indicator is taller than the view.
            val indicatorTop = (height - choiceStyle.indicatorHeightDp * density).coerceAtLeast(0f)
            val indicatorBottom = height.toFloat()
            canvas.drawRect(
                indicatorLeft,
                indicatorTop,
                indicatorLeft + indicatorWidth,
                indicatorBottom,
                indicatorPaint,
            )
            indicatorGrain?.draw(
                canvas,
                indicatorLeft,
                indicatorTop,
                indicatorLeft + indicatorWidth,
                indicatorBottom,
                alpha = indicatorPaint.alpha,
            )
        }
    }

    /**
     * Uniform content needs eligibility, either no transformation or an existing layout, and no
     * paint spans in the text or in the laid-out text.
     */
    internal fun hasUniformSelectionContent(): Boolean {
        val layout = layout
        return uniformSelectionEligible &&
            (transformationMethod == null || layout != null) &&
            !hasSelectionPaintSpans(text) &&
            !hasSelectionPaintSpans(layout?.text)
    }

    /**
     * The only source of the leading or top icon for measurement, layout and drawing.
     */
    fun activeIcon(): Drawable? = normalIcon

    // A chip without text whose icons are drawn centered by this view.
    fun iconOnlyDrawable(): Drawable? {
        // && binds tighter than ||, so this returns null whenever there is text, and also when the
        // icon is not above and there is no trailing icon.
        if (!text.isNullOrEmpty() || !choiceStyle.iconAbove && trailingIcon == null) return null
        return activeIcon() ?: trailingIcon
    }

    /**
     * Sizes both icons, installs the main icon in the top or start slot according to iconAbove and
     * the trailing icon at the end, and reassigns the tint list so newly installed drawables get
     * it.
     */
    fun applyIcon() {
        val normalIcon = activeIcon()
        installedChoiceIcon = normalIcon
        val topIconWidth = measuredTopIconWidth
        // The stretched width is used only once onMeasure has computed it.
        val iconWidth = if (stretchTopIconToWidth && choiceStyle.iconAbove && topIconWidth != null) {
            topIconWidth
        } else dp(choiceStyle.iconSizeDp)
        normalIcon?.setBounds(0, 0, iconWidth, dp(choiceStyle.iconSizeDp))
        trailingIcon?.setBounds(
            0,
            0,
            dp(choiceStyle.trailingIconSizeDp),
            dp(choiceStyle.trailingIconSizeDp),
        )
        if (choiceStyle.iconAbove) {
            setCompoundDrawablesRelative(null, normalIcon, trailingIcon, null)
        } else {
            setCompoundDrawablesRelative(normalIcon, null, trailingIcon, null)
        }
        compoundDrawableTintList?.let { compoundDrawableTintList = it }
    }

    override fun setChecked(checked: Boolean) {
        // Before ready, values from the superclass constructor pass through unchanged; afterwards
        // a Button chip is always stored unchecked.
        super.setChecked(if (ready && role == ChoiceRole.Button) false else checked)
        if (ready) {
            // Selection paint, typography and icons follow the new checked state only after init
            // finished.
            isSelected = paintSelected
            typography?.apply(paintSelected)
            if (activeIcon() !== installedChoiceIcon) applyIcon()
        }
    }

    /**
     * Builds the foreground state list; when the style retains content colors while disabled,
     * the disabled states keep the enabled colors.
     */
    private fun paintPaletteColors(
        enabled: Int,
        selected: Int,
    ): ColorStateList =
        palettePaint.foregroundStates(enabled, selected).let { palette ->
            if (!choiceStyle.retainContentColorsWhenDisabled) return@let palette
            // Disabled color taken from the base list, used whenever a value below is null.
            val disabled = palette.getColorForState(
                intArrayOf(-android.R.attr.state_enabled),
                palette.defaultColor,
            )
            // This code runs only when content colors are retained, so both values are the enabled
            // colors and the disabled rows repeat them.
            val enabledValue = enabled.takeIf { choiceStyle.retainContentColorsWhenDisabled }
                ?: disabled
            val selectedValue = selected.takeIf { choiceStyle.retainContentColorsWhenDisabled }
                ?: disabled
            // Row order matters: disabled selected, disabled, selected, then default.
            ColorStateList(
                arrayOf(
                    intArrayOf(-android.R.attr.state_enabled, android.R.attr.state_selected),
                    intArrayOf(-android.R.attr.state_enabled),
                    intArrayOf(android.R.attr.state_selected),
                    intArrayOf(),
                ),
                intArrayOf(
                    selectedValue,
                    enabledValue,
                    selected,
                    enabled,
                ),
            )
        }

    @ColorInt
    fun defaultSelectedInk(): Int = if (choiceStyle.selectedFill) selectionForeground(
        currentPalette.selection,
        currentPalette.surface,
        currentPalette.onAccent,
        currentPalette.content,
    ) else currentPalette.accent

    @ColorInt
    private fun paintPaletteRoleColor(role: NativeTextRole?, @ColorInt authoredFallback: Int): Int =
        when (role) {
            NativeTextRole.CONTENT -> currentPalette.content
            NativeTextRole.MUTED -> currentPalette.muted
            NativeTextRole.ACCENT -> currentPalette.accent
            NativeTextRole.ON_ACCENT -> currentPalette.onAccent
            null -> authoredFallback
        }

    /**
     * Runs on measure, binding and configuration changes but does nothing unless the configuration
     * changed; it then reapplies dp sizes, padding and icon gap, clears the stretched icon width,
     * reinstalls icons, reapplies text size or typography and repaints the palette.
     */
    fun refreshConfiguration() {
        if (!configuration.changed(context)) return
        setMinimumWidth(dp(48f))
        val minHeightDp = choiceStyle.minHeightDp
        val verticalPadding = choiceStyle.verticalPaddingDp
        val horizontalPadding = choiceStyle.horizontalPaddingDp
        setMinimumHeight(dp(max(48f, minHeightDp)))
        minWidth = minimumWidth
        minHeight = minimumHeight
        setPaddingRelative(
            dp(choiceStyle.startPaddingDp ?: horizontalPadding),
            dp(verticalPadding),
            dp(choiceStyle.endPaddingDp ?: horizontalPadding),
            dp(verticalPadding),
        )
        compoundDrawablePadding = dp(choiceStyle.iconGapDp)
        measuredTopIconWidth = null
        applyIcon()
        val typography = typography
        if (typography == null) {
            setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                Density(context).run { choiceStyle.textSizeSp.sp.toPx() },
            )
        } else {
            typography.apply(paintSelected)
        }
        paintPalette()
    }

    override fun setGravity(gravity: Int) {
        super.setGravity(gravity)
    }

    /**
     * Icon-only chips draw their icons centered here and skip text drawing, with RTL swapping
     * their order. Otherwise compound icon bounds are shifted so side icons sit next to centered
     * text, and the superclass draws.
     */
    fun drawChoiceContent(canvas: Canvas) {
        iconOnlyDrawable()?.let { icon ->
            val trailingIcon = trailingIcon?.takeIf { it !== icon }
            val gap = trailingIcon?.let { compoundDrawablePadding } ?: 0
            val contentWidth =
                icon.bounds.width() + gap + (trailingIcon?.bounds?.width() ?: 0)
            // Width 200, padding 24 per side, icon 48, gap 8 and trailing 24 give content 80 and
            // left 24 + (152 - 80)/2 = 60; LTR draws the icon at 60 and trailing at 116, RTL draws
            // trailing at 60 and the icon at 92.
            val left = paddingLeft + (
                width - paddingLeft - paddingRight - contentWidth
                ) / 2f
            drawCenteredIcon(
                canvas,
                icon,
                if (layoutDirection == View.LAYOUT_DIRECTION_RTL && trailingIcon != null) {
                    left + (trailingIcon.bounds.width() + gap).toFloat()
                } else left,
            )
            trailingIcon?.let {
                drawCenteredIcon(
                    canvas,
                    it,
                    if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                        left
                    } else left + (icon.bounds.width() + gap).toFloat(),
                )
            }
            return
        }
        val straddle = choiceStyle
        val iconAbove = straddle.iconAbove
        val trailingIconSize = straddle.trailingIconSizeDp
        val selectedIcon = straddle.iconSizeDp
        val icon = if (iconAbove) null else activeIcon()
        val trailingIcon = trailingIcon
        // With no side icon, and with iconAbove the main icon never counts here, the superclass
        // draws as usual.
        if (icon == null && trailingIcon == null) {
            super.onDraw(canvas)
            return
        }
        // Centered text keeps side icons next to the text instead of at the padding edges.
        val centered =
            textAlignment == View.TEXT_ALIGNMENT_CENTER ||
                (textAlignment == View.TEXT_ALIGNMENT_GRAVITY ||
                    textAlignment == View.TEXT_ALIGNMENT_INHERIT) &&
                (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL
        // Without centered text, bounds are reset to the origin so icons sit at the padding edges.
        if (!centered) {
            icon?.setBounds(0, 0, dp(selectedIcon), dp(selectedIcon))
            trailingIcon?.setBounds(0, 0, dp(trailingIconSize), dp(trailingIconSize))
            return super.onDraw(canvas)
        }
        val layout = layout ?: return super.onDraw(canvas)
        val textWidth =
            (0 until layout.lineCount).maxOfOrNull(layout::getLineWidth) ?: 0f
        val signalLeadingWidth = if (iconAbove) activeIcon()?.bounds?.width() ?: 0 else 0
        val maxLineWidth = max(textWidth, signalLeadingWidth.toFloat())
        val iconWidth = icon?.let { dp(selectedIcon) } ?: 0
        val trailingWidth = trailingIcon?.let { dp(trailingIconSize) } ?: 0
        val text = text
        val gap = if (text.isNullOrEmpty()) 0 else compoundDrawablePadding
        // Half the free width after padding, icons, gaps and the widest line: width 300, padding
        // 16 per side, two 24px icons, text 100 and gap 8 give (300 - 32 - 48 - 100 - 16)/2 = 52.
        val startWithinContent =
            ((width - paddingLeft - paddingRight - iconWidth - trailingWidth -
                maxLineWidth - (if (icon != null) gap else 0) -
                (if (trailingIcon != null) gap else 0)
                ) / 2f).roundToInt().coerceAtLeast(0)
        // RTL flips the sign because the start icon then sits on the right and must move left
        // toward the text.
        val signedStart =
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                -startWithinContent
            } else {
                startWithinContent
            }
        icon?.setBounds(signedStart, 0, signedStart + iconWidth, dp(selectedIcon))
        // The trailing icon shifts by the opposite amount, so both icons move inward by the same
        // distance.
        trailingIcon?.setBounds(
            -signedStart,
            0,
            -signedStart + trailingWidth,
            dp(trailingIconSize),
        )
        return super.onDraw(canvas)
    }

    fun drawCenteredIcon(canvas: Canvas, icon: Drawable, left: Float) {
        // Vertically centered within the padded height.
        val top = paddingTop +
            (
                height - paddingTop - paddingBottom -
                    icon.bounds.height()
                ) / 2f
        // Subtracting the bounds origin makes the bounds' top-left corner land exactly at left and
        // top.
        canvas.withTranslation(left - icon.bounds.left, top - icon.bounds.top) {
            icon.draw(this)
        }
    }
}

// Blends one 8-bit channel of [color] over [base] with [alpha] and keeps it at [shift].
private fun compositeChannel(color: Int, alpha: Int, base: Int, shift: Int): Int {
    val top = (color shr shift) and 0xFF
    val bottom = (base shr shift) and 0xFF
    // Integer division truncates: 200 at alpha 100 over 50 is (20000 + 7750)/255 = 108.
    return ((top * alpha + bottom * (255 - alpha)) / 255) shl shift
}
