/*
 * Renders one incident row as a card: a surface view wraps an IncidentBody, and the body's main
 * area and its check target each get their own ripple indication and ViewClickController. The
 * bound LegacyProviderGroup drives everything. Its key is cast to IncidentPresentation, its values
 * to a nullable Boolean that picks selected, unselected or non-selection colours, and its
 * remaining value to the ViewportToken that identifies the row's menu. Attaching binds click
 * handling through bindInputs, and detaching cancels input and closes any menu this card opened.
 * Taps go to performPrimaryAction, which toggles selection or acknowledgement through the content
 * view, while long presses go to openMenu, which builds its request through menuRequest.
 */
package garravan.ui.reverb

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import garravan.ui.common.SlotHolder4

import app.garravan.reverb.IncidentPresentation
import app.garravan.reverb.LegacyProviderGroup

import java.util.IdentityHashMap

import garravan.ui.common.DropdownGroup
import garravan.ui.common.nativeSurfaceInputAllowed
import garravan.ui.components.NativeDarkSurfacePreset
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeMenuOrigin
import garravan.ui.components.fromDescendant
import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.toArgb
import garravan.ui.input.phase.NativePointerLayerShape
import garravan.ui.input.phase.NativeRootPointerFrame
import garravan.ui.input.phase.ViewClickPhaseEndpoint
import garravan.ui.interaction.view.NativeClickBinding
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.interaction.view.RowIndication
import garravan.ui.interaction.view.ViewClickController

/** Native card view for one Reverb incident row. */
class ReverbIncidentCardView(
    context: Context,
    appearance: IncidentCardAppearance,
    internal val menuHost: ReverbIncidentMenuHost,
    texts: ReverbIncidentTexts,
    internal val authority: IncidentMenuAuthority,
) : FrameLayout(context), NativePointerLayerShape {
    /**
     * Kept mutable so setAppearance can compare a new value against the last applied one and skip
     * identical updates.
     */
    internal var appearance = appearance
        @JvmName("storeAppearance") set
    var pointerInputRoot: View? = null
    /** Replaced on every release so actions of an older menu no longer match. */
    private var menuLifetime = Any()
    /**
     * Current row binding, and every colour pass or action returns early while it is null. Its key
     * holds the IncidentPresentation, values the selection state, remaining the menu token and
     * rejected the ReverbIncidentActions.
     */
    var binding: LegacyProviderGroup? = null
    /**
     * Set by openMenu and cleared by releaseMenu. Only a card with this flag set removes a
     * dropdown entry on detach, and menu actions check it before resolving a target.
     */
    internal var menuCreated = false
    internal val surface =
        appearance.style.surface.create(
            context,
            ReverbTextSurface::invalidate,
        )
    /**
     * The body receives the tap and menu callbacks directly, so its own child views can trigger
     * them.
     */
    internal val body = IncidentBody(context, appearance, texts, ::performPrimaryAction, ::openMenu)
    private val bodyIndication =
        Matrix.install(body, appearance.palette.onSurface) { Matrix.readCachedAnimatorDurationScale(context) }
    private val checkIndication =
        Matrix.install(body.checkTarget, appearance.palette.onSurface) { Matrix.readCachedAnimatorDurationScale(context) }
    var parentInterestedInDown: (MotionEvent) -> Boolean = { false }
    /**
     * Each tappable area gets its own controller, so the body and the check target track presses
     * and focus separately.
     */
    private val bodyInput =
        ViewClickController(body, CardClickEnvironment(), SlotHolder4(bodyIndication) {})
    private val checkInput =
        ViewClickController(body.checkTarget, CardClickEnvironment(), SlotHolder4(checkIndication) {})

    /** Downs go to the card; a parent interested in the down, such as the list, takes it over. */
    private inner class CardClickEnvironment : NativeClickEnvironment {
        override fun admitDown(event: MotionEvent): Boolean = true
        override val nativeInputRoot: View? get() = pointerInputRoot
        override fun interestedParent(parentEvent: MotionEvent): Boolean = parentInterestedInDown(parentEvent)
        override val minimumTouchWidthPx: Float get() = 48f * appearance.density.density
        override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
        override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
    }

    init {
        // The card starts hidden and out of the accessibility tree until its owner changes these
        // properties.
        visibility = View.INVISIBLE
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // This property exists only from API 29, hence the version check.
            defaultFocusHighlightEnabled = false
        }
        // The body sits inside the surface's content area, and the surface fills the card's width
        // while wrapping its height.
        surface.content.addView(
            body,
            NativeGroupLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        addView(
            surface,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
            ),
        )
        // The controllers' onClick calls performClick, which lands in these listeners, so pointer
        // taps and clicks from the view system both reach performPrimaryAction the same way.
        body.setOnClickListener { performPrimaryAction() }
        body.setOnLongClickListener { openMenu(null) }
        body.checkTarget.setOnClickListener { performPrimaryAction() }
        body.checkTarget.setOnLongClickListener { openMenu(null) }
        body.input = bodyInput
        body.endpoint = ViewClickPhaseEndpoint(bodyInput)
        body.checkTarget.input = checkInput
        body.checkTarget.endpoint = ViewClickPhaseEndpoint(checkInput)
        // Re-measures the check ripple whenever the check target's size changes, using the density
        // of the current appearance.
        body.checkTarget.geometryChanged = {
            checkIndication.onMeasured(
                appearance.density.density,
                widthPx = body.checkTarget.width,
                heightPx = body.checkTarget.height,
            )
        }
    }

    /**
     * Colours the surface, texts and check glyph from the palette and the current binding. When
     * direct is true, colours apply at once; otherwise they animate.
     */
    internal fun applyAppearance(direct: Boolean) {
        val holder = binding ?: return
        val palette = appearance.palette
        val surfacePreset = palette.surfacePreset
        val onSurface = palette.onSurface
        val onSurfaceVariant = palette.onSurfaceVariant
        val onPrimaryContainer = palette.onPrimaryContainer
        surface.setSurfacePreset(surfacePreset)
        val acknowledged = (holder.key as IncidentPresentation).incident.acknowledged
        val style = appearance.style.surface
        val selected = (holder.values as Boolean?) == true
        // Examples: values true gives onPrimaryContainer. Values null with an unacknowledged
        // incident gives the error colour. Values null with an acknowledged incident on a dark
        // preset gives white.
        val iconStyle =
            when (holder.values as Boolean?) {
                true -> onPrimaryContainer
                false -> onSurfaceVariant
                null ->
                    if (!acknowledged) {
                        palette.error
                    } else if (palette.surfacePreset is NativeDarkSurfacePreset) {
                        Color.White.toArgb()
                    } else {
                        onSurface
                    }
            }
        // Only a true values entry counts as selected; both false and null use the style's own
        // fill.
        val fillColor = if (selected) palette.primaryContainer else style.fillColor(palette)
        val separatorColor = style.borderColor(palette)
        surface.setJoinedSeparatorColor(separatorColor)
        if (direct) surface.setPaletteImmediately(fillColor, separatorColor) else surface.setPalette(fillColor, separatorColor)
        val titleColor = if (selected) onPrimaryContainer else onSurface
        val supportingColor = if (selected) onPrimaryContainer else onSurfaceVariant
        val process = body.process
        val time = body.time
        if (direct) {
            time.setTextColor(titleColor)
            process.setTextColor(supportingColor)
        } else {
            time.animateTextColor(titleColor)
            process.animateTextColor(supportingColor)
        }
        val checkTarget = body.checkTarget
        val icon = if (checkTarget.checked) ReverbIcon.Checked else ReverbIcon.Unchecked
        val glyph = checkTarget.glyph
        if (direct) {
            // A new drawable is built only when the icon kind changes, and its bounds follow the
            // glyph's current size. The tint is still reapplied on every pass.
            if (glyph.currentIcon != icon) {
                glyph.currentIcon = icon
                val drawable = ReverbIconDrawable(icon, glyph.resources.displayMetrics.density, iconStyle)
                glyph.glyph = drawable
                glyph.publishedTint = iconStyle
                drawable.setBounds(0, 0, glyph.width, glyph.height)
            }
            glyph.glyph.setLayoutDirection(glyph.layoutDirection)
            glyph.setTintImmediately(iconStyle)
        } else {
            // On the animated path, the glyph handles both the icon swap and the tint transition
            // itself.
            glyph.bind(icon, iconStyle)
        }
        checkTarget.invalidate()
    }

    /**
     * Returns without doing anything when the new appearance equals the current one, so repeated
     * identical calls cause no relayout.
     */
    internal fun setAppearance(appearance: IncidentCardAppearance) {
        val palette = appearance.palette
        val density = appearance.density
        val sameStructuralAppearance = this.appearance == appearance
        if (sameStructuralAppearance) return
        this.appearance = appearance
        val checkTarget = body.checkTarget
        body.appearance = appearance
        val fontResolver = appearance.fontResolver
        body.time.setTypography(body.labelStyle(appearance.bodyMedium), density, fontResolver)
        val densityScale = density.density
        body.process.setTypography(body.labelStyle(appearance.bodySmall), density, fontResolver)
        // Hit geometry depends on density, so it is rebuilt only when the density scale changes.
        if (checkTarget.density != densityScale) {
            checkTarget.density = densityScale
            checkTarget.hitGeometry =
                Matrix.roundedGroupGeometry(checkTarget.width, checkTarget.height, checkTarget.density, 23.0f, 1.0f)
            checkTarget.invalidateOutline()
            checkTarget.invalidate()
        }
        body.requestLayout()
        surface.cornerRadiusDp = appearance.style.surface.cornerRadiusDp
        bodyIndication.updateColor(palette.onSurface)
        checkIndication.updateColor(palette.onSurface)
        // Ripples are re-measured here because a density-only change leaves the size the same, so
        // onSizeChanged would not fire.
        bodyIndication.onMeasured(densityScale, width, height)
        checkIndication.onMeasured(
            densityScale,
            widthPx = checkTarget.width,
            heightPx = checkTarget.height,
        )
        // After a structural change, colours are applied without animation.
        applyAppearance(true)
    }

    /**
     * Rebinds both click controllers from the current binding and is called on attach. A null
     * binding leaves the controllers as they were.
     */
    internal fun bindInputs() {
        val holder = binding ?: return
        val row = holder.key as IncidentPresentation
        val enabled = holder.values as Boolean?
        val canPerform = enabled == null || holder.consumed
        val menuAction: () -> Unit = { openMenu(null) }
        // Long press opens the menu only when values is null. When values is set, both controllers
        // get no long-press handlers at all.
        val openMenuAction = menuAction.takeIf { enabled == null }
        // The press position within the body is passed to fromDescendant to produce the menu
        // origin.
        val primaryLongPress: ((Float, Float) -> Unit)? = { x, y -> openMenu(fromDescendant(this, body, x, y)) }
        val performBodyClick: () -> Unit = { body.performClick() }
        bodyInput.bind(
            NativeClickBinding(
                ownerKey = row.key,
                enabled = canPerform,
                onClick = performBodyClick,
                onLongClick = openMenuAction,
                onPointerLongClick = primaryLongPress.takeIf { openMenuAction != null },
            ),
        )
        val checkLongPress: ((Float, Float) -> Unit)? = { x, y -> openMenu(fromDescendant(this, body.checkTarget, x, y)) }
        val performCheckClick: () -> Unit = { body.checkTarget.performClick() }
        checkInput.bind(
            NativeClickBinding(
                ownerKey = row.key,
                enabled = canPerform,
                onClick = performCheckClick,
                onLongClick = openMenuAction,
                onPointerLongClick = checkLongPress.takeIf { openMenuAction != null },
            ),
        )
        // Each controller is told the current focus state, so its indication matches a view that
        // was already focused at attach time.
        bodyInput.focusChanged(body.isFocused)
        checkInput.focusChanged(body.checkTarget.isFocused)
    }

    /**
     * Drops pending view events and unbinds both controllers, so neither keeps reacting after
     * detach.
     */
    fun cancelInputOwnership() {
        cancelPendingInputEvents()
        bodyInput.bind(null)
        checkInput.bind(null)
    }

    /**
     * Hit-tests against the surface's visual shape rather than the card's full rectangle.
     */
    override fun containsPointerLayer(
        x: Float,
        y: Float,
    ): Boolean = surface.containsVisualPoint(x, y)

    /**
     * Returns true when the tap was handled. It requires a binding, an attached window, input
     * allowed by the content view and a current occurrence for the row.
     */
    private fun performPrimaryAction(): Boolean {
        val holder = binding ?: return false
        if (!isAttachedToWindow) return false
        val row = holder.key as IncidentPresentation
        val content = authority.content
        val selection = content.selection
        if (!content.nativeSurfaceInputAllowed()) return false
        val presentation = content.currentOccurrence(row) ?: return false
        val key = presentation.key
        val canMutate = content.history.canMutate
        val selecting = content.selecting
        if (canMutate) {
            if (selecting) {
                // If remove returns null, the key was absent, so this tap adds it; otherwise the
                // tap has just removed it. For example, tapping an unselected row stores it, and
                // tapping again removes it.
                val added = selection.remove(key) == null
                if (added) {
                    selection[key] = presentation
                }
                val adapter = content.adapter
                // The adapter's selected set is updated only for rows that have a position. The
                // item is redrawn only when that set actually changed, with ViewportToken.INSTANCE
                // as the payload.
                val position = adapter.occurrencePositions[key]
                if (position != null && adapter.selecting) {
                    val selectedKeys = adapter.selectedKeys
                    val changed = if (added) selectedKeys.add(key) else selectedKeys.remove(key)
                    if (changed) {
                        adapter.notifyItemChanged(position, ViewportToken.INSTANCE)
                    }
                }
                content.bindHeader()
                return true
            }
            // Outside selection mode, a tap toggles acknowledgement.
            content.actions.toggleAcknowledged.invoke(presentation)
            return true
        }
        // When history cannot mutate, a tap opens the menu instead, except while selecting, where
        // it does nothing and returns false.
        return !selecting && openMenu(null)
    }

    private fun openMenu(): Boolean = openMenu(null)

    /**
     * Returns false without showing anything when the card is unbound or detached, or when the
     * authority has no available menu target for the row.
     */
    private fun openMenu(origin: NativeMenuOrigin?): Boolean {
        val holder = binding ?: return false
        if (!isAttachedToWindow) return false
        val row = holder.key as IncidentPresentation
        if (authority.menuTarget(row, allowUnavailable = false) == null) return false
        // The flag is set before showing, so the request's actions and releaseMenu treat this menu
        // as the live one.
        menuCreated = true
        val request = menuRequest(holder.remaining as ViewportToken, origin)
        (menuHost.host as DropdownGroup).show(
            request.identity,
            request.anchor,
            menuHost.actions(request),
            // Without a press position the menu opens at the card's top-start corner.
            request.origin ?: NativeMenuOrigin(0f, 0f),
        ) {}
        return true
    }

    /**
     * Closes this card's dropdown entry if it opened one. It also replaces menuLifetime so that
     * callbacks from older requests stop resolving targets.
     */
    internal fun releaseMenu() {
        val holder = binding
        val shouldClose = menuCreated
        menuCreated = false
        menuLifetime = Any()
        if (shouldClose && holder != null) {
            val remaining = holder.remaining as ViewportToken
            @Suppress("UNCHECKED_CAST")
            val entries = (menuHost.host as DropdownGroup).current as IdentityHashMap<ViewportToken, ReverbActionMenuHost.Entry>
            // Entries are matched by identity on the row token. The session is cleared from the
            // entry before it is closed.
            val entry = entries.remove(remaining)
            if (entry != null) {
                val session = entry.session
                if (session != null) {
                    entry.session = null
                    session.close()
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindInputs()
    }

    override fun onDetachedFromWindow() {
        cancelInputOwnership()
        // Input is cancelled and the menu released before super runs.
        releaseMenu()
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(
        w: Int,
        h: Int,
        oldw: Int,
        oldh: Int,
    ) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the body ripple follows the card's size; the check ripple is measured from its own
        // geometry callback.
        bodyIndication.onMeasured(
            appearance.density.density,
            widthPx = w,
            heightPx = h,
        )
    }

    /**
     * Builds the menu request for the bound row. The token must be the same object as the
     * binding's remaining value, otherwise check throws.
     */
    fun menuRequest(
        token: ViewportToken,
        origin: NativeMenuOrigin?,
    ): IncidentCardMenuRequest {
        val holder = checkNotNull(binding)
        check((holder.remaining as ViewportToken) === token)
        // Captured so that target can tell whether a later releaseMenu has replaced the lifetime.
        val lifetime = menuLifetime

        // Resolves the target only while this menu is still the live one for the current binding.
        fun target(allowUnavailable: Boolean): IncidentPresentation? {
            val current =
                binding?.takeIf { current ->
                    menuCreated && menuLifetime === lifetime && isAttachedToWindow &&
                        (current.remaining as ViewportToken) === token
                } ?: return null
            return authority.menuTarget(current.key as IncidentPresentation, allowUnavailable)
        }

        // canDelete is computed once, when the request is built, and accepts unavailable
        // targets. copy needs an available target and calls copy, while delete accepts
        // unavailable ones; both act only while target still resolves.
        return IncidentCardMenuRequest(
            identity = token,
            anchor = this,
            canDelete = authority.menuTarget(holder.key as IncidentPresentation, allowUnavailable = true) != null,
            copy = {
                target(allowUnavailable = false)?.let { target ->
                    (holder.rejected as ReverbIncidentActions).copy.invoke(target)
                }
                Unit
            },
            delete = {
                target(allowUnavailable = true)?.let { target ->
                    (holder.rejected as ReverbIncidentActions).delete.invoke(target)
                }
                Unit
            },
            origin = origin,
        )
    }
}
