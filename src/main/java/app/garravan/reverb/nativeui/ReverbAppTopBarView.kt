/*
 * Lays out a toolbar with a brand mark in the center, an incidents icon at the start and a
 * settings icon at the end. A back icon is inserted at the start whenever the bound actions
 * include one. Each `bind` call reapplies the theme, the padding and the click handlers. While a
 * back icon exists, the incidents icon is hidden and the brand plate loses its outline.
 * `bindAccessibility` returns a lease that shares `refreshAccessibilityBack` with this view, so a
 * later `bind` can rebind accessibility for a back icon that appeared or went away.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup

import garravan.ui.common.SlotHolder4

import app.garravan.reverb.NativeMainScreenView
import app.garravan.reverb.R

import java.util.ArrayList

import garravan.ui.components.MarkPlateOutline
import garravan.ui.components.NativeDarkSurfacePreset
import garravan.ui.components.NativeToolbarActionTone
import garravan.ui.components.NativeToolbarBackground
import garravan.ui.components.NativeTopBarLayout
import garravan.ui.components.NativeTopBarLayout.ActionLayoutParams
import garravan.ui.components.NativeTopBarLayout.Slot
import garravan.ui.geometry.Rect
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.text.view.NativeMergedRowAccessibilityHost
import garravan.ui.text.view.NativeSourceAccessibilityNode
import garravan.ui.text.view.NativeTextSemanticsClip
import garravan.ui.text.view.PlainTextAccessibilityWindowScope
import garravan.ui.unit.bindActionDescriptionAccessibility
import garravan.ui.unit.closeAccessibilityLeases

class ReverbAppTopBarView(
    context: Context,
    private var environment: ReverbEnvironment,
    nativeInputRoot: NativeMainScreenView
) : NativeTopBarLayout(context, ReverbDesign.appearance.toolbars) {
    private val visualStyle = ReverbDesign.appearance.toolbars
    /**
     * Paints the toolbar background, and is bound again in both `init` and `bind` with the grain
     * seed and the current palette colors.
     */
    private val chrome = NativeToolbarBackground(this, visualStyle, environment.theme.palette.background)
    private val nativeInputRoot: View = nativeInputRoot
    private val incidents = ReverbTopBarIconAction(context, environment, nativeInputRoot, ReverbIcon.Incidents, R.string.open_incidents, true, 0)
    private val settings = ReverbTopBarIconAction(context, environment, nativeInputRoot, ReverbIcon.Settings, R.string.open_settings, true, 0)
    private val brand = ReverbTopBarBrandAction(context, environment, nativeInputRoot)

    /**
     * Created on the first `bind` that has a back action and removed when a `bind` has none. While
     * it is present, the incidents icon is hidden and the brand outline is dropped.
     */
    private var back: ReverbTopBarIconAction? = null
    /**
     * Stays null until the first `bind`. Until then `bindIncidents` returns early, so
     * `setIncidentsSuppressed` changes no visibility.
     */
    private var incidentAction: (() -> Unit)? = null
    private var incidentAlert = false
    private var incidentsSuppressed = false
    /**
     * Kept within 0..1 and reapplied on every `bind`, so a newly created back icon starts with the
     * current morph.
     */
    private var backIncidentProgress = 0f
    /**
     * Holds the latest lease, which is closed whenever `bindAccessibility` runs again.
     */
    private var accessibilityLease: ReverbAppTopBarViewAccessibilityLease? = null
    /**
     * Installed by `bindAccessibility` and invoked at the end of `bind`. A lease clears it only
     * while it still holds that lease's own lambda.
     */
    internal var refreshAccessibilityBack: (() -> Unit)? = null
    /**
     * When set, it replaces the default filtering in `addChildrenForAccessibility`.
     */
    internal var admitAccessibilityChildren: ((ArrayList<View>, Int, (View) -> View?) -> Unit)? = null
    /**
     * Leaves this view unclipped and clips the brand to its own bounds (0, 0, width, height). Any
     * other source is offered to back, incidents and settings in that order, and the first
     * non-null answer wins; if none claims it, the result is null.
     */
    internal fun sourceClip(source: View): NativeTextSemanticsClip? {
        return when (source) {
            this -> NativeTextSemanticsClip.Unclipped
            brand -> NativeTextSemanticsClip.Rectangle(Rect(
                0f,
                0f,
                source.width.toFloat(),
                source.height.toFloat()
            ))
            else -> back?.sourceClip(source)
                ?: incidents.sourceClip(source)
                ?: settings.sourceClip(source)
        }
    }

    init {
        // Keeps the bar itself out of accessibility (and, on Q or later, out of screen-reader
        // focus), so only its children are reported.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isScreenReaderFocusable = false
        }
        // This first styling uses zero padding; `bind` applies the reserved inset later.
        bindStyle(
            density = environment.theme.density.density,
            horizontalPaddingDp = 0,
            style = visualStyle
        )
        chrome.bind(
            visualStyle.grainSeed,
            environment.theme.palette.background,
            environment.theme.palette.backgroundGrain
        )
        // Children are added as brand, incidents, settings; a back icon is later inserted at index
        // 0, ahead of all of them.
        addToolbarSlot(brand, Slot.CENTER)
        addToolbarSlot(incidents, Slot.START)
        addToolbarSlot(settings, Slot.END)
    }
    private fun addToolbarSlot(action: ViewGroup, slot: Slot) {
        // An index of -1 appends the view, and the flag is true only for the CENTER slot.
        addView(action, -1, ActionLayoutParams(slot, slot == Slot.CENTER))
    }

    /**
     * Updates the toolbar environment and actions.
     */
    fun bind(
        environment: ReverbEnvironment,
        incidentAlert: Boolean,
        actions: ReverbAppTopBarActions,
        horizontalPadding: Int = 0,
        reservePhysicalInsets: Boolean = true
    ) {
        // For example, a horizontalPadding of 16 with reservePhysicalInsets false passes 0 as the
        // padding.
        val reservedInset =
            if (reservePhysicalInsets) horizontalPadding else 0
        this.environment = environment
        bindStyle(
            density = environment.theme.density.density,
            horizontalPaddingDp = reservedInset,
            style = visualStyle
        )
        chrome.bind(
            visualStyle.grainSeed,
            environment.theme.palette.background,
            environment.theme.palette.backgroundGrain
        )
        // A null back action removes any existing back view. Otherwise the existing view is
        // reused, or a new one is created and inserted at index 0, and in both cases it is rebound
        // so the latest click handler is used.
        val backAction = actions.back
        val existingBack = back
        if (backAction == null) {
            existingBack?.let(::removeView)
            back = null
        } else {
            val action = existingBack ?: ReverbTopBarIconAction(requireNotNull(context), environment, nativeInputRoot, ReverbIcon.Back, R.string.back, true, 0).also {
                addView(it, 0, ActionLayoutParams(Slot.START, false))
                back = it
            }
            action.bind(environment, true, NativeToolbarActionTone.MUTED, backAction)
        }
        settings.bind(environment, true, NativeToolbarActionTone.MUTED, actions.settings)
        // Both stored values must be set before `bindIncidents` reads them; the back morph also
        // takes the alert flag.
        incidentAction = actions.incidents
        this.incidentAlert = incidentAlert
        back?.setIncidentMorph(backIncidentProgress, incidentAlert)
        bindIncidents()
        val mark = brand.mark
        mark.refreshResourcePalette()
        val outlineColor = NativeDarkSurfacePreset.Amoled.borderColor
        // The brand plate is outlined only while no back action is shown.
        val outlineWidth = if (backAction == null) 1f else 0f
        val plateOutline = mark.plateOutline
        // The outline is removed only if one exists. A new one is built only when none exists or
        // its color or width differs, so `invalidate` runs only on a real change.
        if (outlineWidth == 0f) {
            if (plateOutline != null) {
                mark.plateOutline = null
                mark.invalidate()
            }
        } else if (
            plateOutline == null ||
            plateOutline.color != outlineColor ||
            plateOutline.widthDp != outlineWidth
        ) {
            val outline = MarkPlateOutline(outlineWidth, outlineColor)
            // Sized from the mark's current width and height, which are 0 before the first layout.
            outline.update(mark.width.toFloat(), mark.height.toFloat(), mark.resources.displayMetrics.density, mark.cornerRadius)
            mark.plateOutline = outline
            mark.invalidate()
        }
        val brandDensity = environment.theme.density.density
        val indication = brand.indication
        // The indication is remeasured only when the density changes; `brand.density` is updated
        // after that comparison.
        if (brand.density != brandDensity) {
            indication.onMeasured(brandDensity, brand.width, brand.height)
        }
        brand.density = brandDensity
        brand.minimumTargetDp = 48f
        brand.click = actions.brand
        indication.updateColor(environment.theme.palette.onSurface)
        brand.bindInput()
        // Runs after the back view may have been added or removed, so its accessibility lease
        // follows the current view.
        refreshAccessibilityBack?.invoke()

    }

    private fun bindIncidents() {
        val action = incidentAction ?: return
        // Incidents are shown and enabled only when there is no back icon and they are not
        // suppressed; a hidden icon is GONE and disabled. The tone is ALERT while `incidentAlert`
        // is set.
        val showIncidents = back == null && !incidentsSuppressed
        incidents.visibility = if (showIncidents) View.VISIBLE else View.GONE
        incidents.bind(
            environment,
            showIncidents,
            if (incidentAlert) {
                NativeToolbarActionTone.ALERT
            } else {
                NativeToolbarActionTone.MUTED
            },
            action
        )
    }

    fun setBackIncidentProgress(progress: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0. An unchanged value returns before
        // touching the back icon.
        val value = progress.coerceIn(0f, 1f)
        if (backIncidentProgress == value) return
        backIncidentProgress = value
        back?.setIncidentMorph(value, incidentAlert)
    }

    fun setIncidentsSuppressed(suppressed: Boolean) {
        // An unchanged flag is a no-op; otherwise the incidents visibility is recomputed.
        if (incidentsSuppressed == suppressed) return
        incidentsSuppressed = suppressed
        bindIncidents()
    }

    /**
     * Maps a child reported by the framework to the view that stands for it in accessibility, or
     * null when it is not one of this bar's actions.
     */
    private fun accessibilityAction(child: View): View? {
        val actionChild = child as? ReverbTopBarIconAction
        // Icon actions name their own accessibility target; other toolbar visuals map to themselves.
        return when {
            actionChild != null -> actionChild.accessibilityAction
            child == back?.visual || child == incidents.visual ||
                child == settings.visual || child == brand -> child
            else -> null
        }
    }

    /**
     * Only the children that `super` appends are filtered; entries before `size` are left alone.
     * For example, if size is 2 and indices 2, 3 and 4 are appended, and index 3's merged row has
     * no node, index 4 moves to 3, `retained` ends at 4, and index 4 is cleared.
     */
    override fun addChildrenForAccessibility(outChildren: java.util.ArrayList<View>) {
        val size = outChildren.size
        super.addChildrenForAccessibility(outChildren)
        if (size == outChildren.size) return
        val onNewChildren = admitAccessibilityChildren
        if (onNewChildren != null) {
            // The callback gets the list, the first appended index and the mapper, and it takes
            // over filtering entirely.
            onNewChildren(outChildren, size, ::accessibilityAction)
            return
        }
        val appended = size until outChildren.size
        var retained = size
        for (index in appended) {
            val child = outChildren[index]
            val action = accessibilityAction(child)
            val rowAccessibility = (action as? NativeMergedRowAccessibilityHost)?.mergedRowAccessibility
            // Drop a child whose merged row has no node present.
            if (rowAccessibility != null && !rowAccessibility.isNodePresent()) {
                continue
            }
            outChildren[retained++] = child
        }
        if (retained != outChildren.size) {
            outChildren.subList(retained, outChildren.size).clear()
        }
    }

    fun bindAccessibility(
        windowScope: PlainTextAccessibilityWindowScope,
        fonts: SlotHolder4,
        dispatch: (View) -> NativeSourceAccessibilityNode,
        onNewChildren: ((ArrayList<View>, Int, (View) -> View?) -> Unit)?
    ): ReverbAppTopBarViewAccessibilityLease {
        // The field is cleared before the old lease is closed, so the previous binding is fully
        // released before new leases are created.
        val previousLease = accessibilityLease
        accessibilityLease = null
        previousLease?.close()
        val staticLeases = ArrayList<AutoCloseable?>(3)
        // If any static bind throws, the leases bound so far are closed in reverse order and the
        // failure is rethrown.
        try {
            staticLeases += bindActionDescriptionAccessibility(
                brand,
                brand.mergedRowAccessibility,
                brand.descriptionView,
                windowScope,
                fonts,
                dispatch
            )
            staticLeases += incidents.bindAccessibility(windowScope, fonts, dispatch)
            staticLeases += settings.bindAccessibility(windowScope, fonts, dispatch)
        } catch (failure: Throwable) {
            closeAccessibilityLeases(staticLeases.asReversed(), failure)
            throw failure
        }

        var backLease: AutoCloseable? = null
        var boundBack: ReverbTopBarIconAction? = null
        // Compares the back view it last bound with the current one by identity. On a change, it
        // closes the old lease before binding the new one; when there is no back view, it leaves
        // no lease.
        val refresh = {
            if (boundBack !== back) {
                val previousBackLease = backLease
                backLease = null
                boundBack = null
                previousBackLease?.close()
                val current = back
                backLease = current?.bindAccessibility(windowScope, fonts, dispatch)
                boundBack = current
            }
        }
        // The refresh is installed before it first runs, so `bind` can reach it.
        refreshAccessibilityBack = refresh
        try {
            refresh()
        } catch (failure: Throwable) {
            // The callback is cleared only if it is still this refresh. Then the back lease is
            // closed, followed by the static leases in reverse order.
            if (refreshAccessibilityBack === refresh) refreshAccessibilityBack = null
            closeAccessibilityLeases(listOfNotNull(backLease) + staticLeases.asReversed(), failure)
            throw failure
        }

        // Set only after every binding has succeeded.
        admitAccessibilityChildren = onNewChildren
        // A one-element array the lease uses as a flag, so `close` does its work only once.
        val released = BooleanArray(1)
        return ReverbAppTopBarViewAccessibilityLease(
            released = released,
            owner = this,
            refresh = refresh,
            getBackLease = { backLease },
            setBackLease = { lease ->
                backLease = lease
                boundBack = null
            },
            staticLeases = staticLeases
        ).also { accessibilityLease = it }
    }
}
