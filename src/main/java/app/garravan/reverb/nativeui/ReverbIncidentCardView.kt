/*
 * Presents one incident as a rounded card: a surface layout holds the incident body, and two click
 * controllers, one for the body and one for its check target, turn taps into actions. Each
 * controller reports to its own row indication, mapping touch points into that indication's host
 * view. A Binding supplies the row, menu identity, mutability and actions; the inputs bind to it
 * on attach and unbind on detach. Menu callbacks capture a lifetime token that releaseMenu
 * replaces, so callbacks from a released menu do nothing.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import app.garravan.reverb.IncidentPresentation
import garravan.ui.interaction.view.NativeClickEnvironment
import garravan.ui.reverb.ReverbIncidentActions
import app.garravan.reverb.ReverbClickPhaseEndpoint
import kotlin.math.min
import garravan.ui.input.phase.NativePointerLayerShape

/**
 * Incident card: a rounded surface holding the incident body. A click on the body or
 * its check target toggles acknowledgement when the card may mutate, otherwise it opens
 * the card menu; a long click always opens the menu.
 */
class ReverbIncidentCardView(
    context: Context,
    appearance: IncidentCardAppearance,
    internal val menuHost: NativeIncidentMenuHost,
) : FrameLayout(context), NativePointerLayerShape {
    /**
     * An equal value returns early; otherwise the body, clip, outline and both indications get the
     * new palette and density before the bound colors are reapplied.
     */
    var appearance = appearance
        set(value) {
            if (field == value) return
            field = value
            val checkTarget = body.checkTarget
            body.appearance = value
            rebuildOuterClip()
            bodyIndication.updateColor(value.palette.onSurface)
            checkIndication.updateColor(value.palette.onSurface)
            bodyIndication.onMeasured(value.density.density, width, height)
            checkIndication.onMeasured(value.density.density, checkTarget.width, checkTarget.height)
            applyAppearance()
        }

    private val surface = ReverbGroupLayout(context, 18f)
    internal val body = IncidentBody(
        context = context,
        appearance = appearance,
        onCheckClick = {
            performPrimaryAction()
            true
        },
        onMenuAction = {
            openMenu()
            true
        },
    )
    /**
     * Density is read from display metrics on demand rather than from the appearance.
     */
    private val bodyIndication = ReverbRowIndication.install(this, appearance.palette.onSurface) {
        context.resources.displayMetrics.density
    }
    private val checkIndication = ReverbRowIndication.install(body.checkTarget, appearance.palette.onSurface) {
        context.resources.displayMetrics.density
    }
    /**
     * Decides whether a parent claims a down event; the default never does.
     */
    var parentInterestedInDown: (MotionEvent) -> Boolean = { false }
    /**
     * The body's indication is hosted by the card itself, while the nested check target hosts its
     * own indication.
     */
    internal val bodyInput = createInput(body, false, bodyIndication, this)
    internal val checkInput = createInput(
        body.checkTarget,
        true,
        checkIndication,
        body.checkTarget,
    )
    private val outerClip = Path()
    private val outerBounds = RectF()

    var binding: Binding? = null
    internal var menuCreated = false
    /**
     * Identity token replaced on every release; menu callbacks compare it by reference to detect
     * that their menu is stale.
     */
    private var menuLifetime = Any()
    var pointerInputRoot: View? = null

    init {
        setVisibility(INVISIBLE)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        // Hardware drawing is clipped by this outline; software drawing falls back to the outer
        // clip path in draw.
        clipToOutline = true
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, outerRadius())
            }
        }
        // Force dark is turned off on Android 10 and later, so the palette colors are drawn as
        // given.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        surface.content.addView(body, ReverbGroupLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        addView(surface, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ))
        body.setOnClickListener { performPrimaryAction() }
        body.setOnLongClickListener {
            openMenu()
            true
        }
        body.checkTarget.setOnClickListener { performPrimaryAction() }
        body.checkTarget.setOnLongClickListener {
            openMenu()
            true
        }
        body.input = bodyInput
        body.endpoint = ReverbClickPhaseEndpoint(bodyInput)
        body.checkTarget.input = checkInput
        body.checkTarget.endpoint = ReverbClickPhaseEndpoint(checkInput)
        body.checkTarget.geometryChanged = {
            checkIndication.onMeasured(
                this.appearance.density.density,
                body.checkTarget.width,
                body.checkTarget.height,
            )
        }
    }

    private fun createInput(
        target: View,
        nested: Boolean,
        indication: ReverbRowIndication,
        indicationHost: View,
    ): ReverbClickController {
        val environment = object : NativeClickEnvironment {
            override fun admitDown(event: MotionEvent): Boolean = true
            override val nativeInputRoot: View
                get() = pointerInputRoot ?: target

            override fun interestedParent(parentEvent: MotionEvent): Boolean =
                this@ReverbIncidentCardView.parentInterestedInDown(parentEvent)
            // Minimum target is 48 dp in both directions, e.g. a density of 2.5 gives 120 px by
            // 120 px.
            override val minimumTouchWidthPx: Float get() = 48f * appearance.density.density
            override val minimumTouchHeightPx: Float get() = minimumTouchWidthPx
            override fun longPressOwnershipChanged(isLongPressOwned: Boolean) = Unit
        }
        return ReverbClickController(
            target,
            environment,
            ReverbRowIndicationSink(indication) { x: Float, y: Float, out: PointF ->
                var mappedX = x
                var mappedY = y
                var current = target
                // Walk up to the indication host, adding each view's offset inside its scrolled parent.
                while (current !== indicationHost) {
                    // The host must be the target or one of its ancestors, since the walk follows
                    // parents until it reaches it. For example, a check target at left 40 inside a
                    // body at left 12, in unscrolled parents, maps x = 5 to 57.
                    val parent = current.parent as View
                    mappedX += current.left - parent.scrollX
                    mappedY += current.top - parent.scrollY
                    current = parent
                }
                out.set(mappedX, mappedY)
            },
        )
    }

    /**
     * Does nothing until a binding exists; both controllers share the row key and the same primary
     * and menu actions, then take the current focus state.
     */
    internal fun bindInputs() {
        val current = binding ?: return
        val row = current.row
        bodyInput.bind(NativeClickBinding(row.key, true, { performPrimaryAction() }, ::openMenu))
        checkInput.bind(NativeClickBinding(row.key, true, { performPrimaryAction() }, ::openMenu))
        bodyInput.focusChanged(body.isFocused)
        checkInput.focusChanged(body.checkTarget.isFocused)
    }

    /**
     * Hit testing uses the rounded group geometry with the same 18 dp radius, so touches in the
     * cut corners are not contained.
     */
    override fun containsPointerLayer(x: Float, y: Float): Boolean =
        reverbGroupGeometry(width, height, appearance.density.density, 18f).contains(x, y)

    override fun draw(canvas: Canvas) {
        // Hardware canvases rely on the outline clip set in init.
        if (canvas.isHardwareAccelerated) {
            super.draw(canvas)
            return
        }
        val save = canvas.save()
        try {
            canvas.clipPath(outerClip)
            super.draw(canvas)
        } finally {
            // Restoring to the saved count undoes the clip even if drawing throws.
            canvas.restoreToCount(save)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        bindInputs()
    }

    override fun onDetachedFromWindow() {
        // Pending events are cancelled and controllers unbound before the menu is released, so
        // nothing fires against a detached card.
        cancelPendingInputEvents()
        bodyInput.bind(null)
        checkInput.bind(null)
        releaseMenu()
        super.onDetachedFromWindow()
    }

    /**
     * The body indication is re-measured here; the check target's indication is re-measured
     * through its geometryChanged callback.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        rebuildOuterClip()
        bodyIndication.onMeasured(appearance.density.density, w, h)
    }

    /**
     * Requires a binding whose menu identity is the same instance as the one requested, and
     * captures the current lifetime token for the callbacks below.
     */
    fun menuRequest(identity: IncidentCardMenuIdentity): IncidentCardMenuRequest {
        val current = checkNotNull(binding)
        check(current.menuIdentity === identity)
        val lifetime = menuLifetime
        return IncidentCardMenuRequest(
            identity = identity,
            anchor = this,
            row = current.row,
            canDelete = current.canMutate,
            copy = {
                val active = binding
                if (active != null && menuCreated && menuLifetime === lifetime &&
                    isAttachedToWindow && active.menuIdentity === identity
                ) {
                    // Runs only while the menu is open, not released since this request, attached,
                    // and still bound to the same identity.
                    active.actions.copy(active.row)
                }
            },
            delete = {
                val active = binding
                if (active != null && menuCreated && menuLifetime === lifetime &&
                    isAttachedToWindow && active.menuIdentity === identity && active.canMutate
                ) {
                    // Delete additionally requires that the current binding still allows mutation.
                    active.actions.delete(active.row)
                }
            },
        )
    }

    internal fun applyAppearance() {
        val current = binding ?: return
        val palette = appearance.palette
        val activeError = palette.error
        // A positive acknowledgement time marks the incident acknowledged; zero or less keeps the
        // error-tinted styling.
        val acknowledged = current.row.incident.acknowledgedAtMillis > 0L
        val border = if (acknowledged) palette.outlineVariant else reverbColorWithAlpha(0.45f, activeError)
        surface.setPalette(
            if (acknowledged) palette.surfaceContainerHigh else reverbColorWithAlpha(0.42f, palette.errorContainer),
            border,
        )
        body.setPalette(
            activeText = palette.onSurface,
            mutedText = palette.onSurfaceVariant,
            divider = reverbColorWithAlpha(0.55f, border),
            error = if (acknowledged) palette.onSurfaceVariant else activeError,
        )
        // Without a binding, appearance changes wait until this is called again.
        body.refreshGlyph()
    }

    /**
     * With mutation allowed a click toggles acknowledgement; otherwise it falls back to the menu.
     */
    private fun performPrimaryAction() {
        val current = binding ?: return
        if (current.canMutate) {
            current.actions.toggleAcknowledged(current.row)
        } else {
            openMenu()
        }
    }

    internal fun openMenu() {
        val current = binding ?: return
        // Set before the request is built so the copy and delete guards accept calls from this
        // menu.
        menuCreated = true
        val request = menuRequest(current.menuIdentity)
        menuHost.update(request)
        menuHost.host.show(request.identity, this, menuHost.actions(request), menuHost.environment.palette.surfaceContainerHigh) {}
    }

    internal fun releaseMenu() {
        val current = binding
        val hadMenu = menuCreated
        menuCreated = false
        // A fresh token makes every callback from earlier requests inert.
        menuLifetime = Any()
        // Dismisses only when a menu was opened and a binding still names its identity.
        if (hadMenu && current != null) menuHost.host.dismiss(current.menuIdentity)
    }

    private fun rebuildOuterClip() {
        outerBounds.set(0f, 0f, width.toFloat(), height.toFloat())
        outerClip.rewind()
        outerClip.addRoundRect(
            outerBounds,
            outerRadius(),
            outerRadius(),
            Path.Direction.CW,
        )
        invalidateOutline()
    }

    /**
     * Radius is 18 dp capped at half the shorter side, e.g. density 3 on a 200 by 80 px card gives
     * min(54, 40) = 40 px.
     */
    private fun outerRadius(): Float = min(
        resources.displayMetrics.density * 18f,
        min(width, height) / 2f,
    )

    /**
     * Snapshot of what the card shows and may do; canMutate gates both acknowledgement toggling
     * and deletion.
     */
    data class Binding(
        val row: IncidentPresentation,
        val menuIdentity: IncidentCardMenuIdentity,
        val canMutate: Boolean,
        val actions: ReverbIncidentActions,
    )
}
