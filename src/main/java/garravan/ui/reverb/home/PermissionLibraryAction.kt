/*
 * Builds a large raised icon button that shows the library glyph and calls onPermissionRequired
 * when clicked, inside a rounded surface that this view group measures and lays out. The surface
 * holds the material button view, which carries the glyph as its leading view. Construction
 * registers a click phase node, a text clip, accessibility bindings and a hit layout with the
 * host. close cancels the click node and then releases the button and the leases.
 */
package garravan.ui.reverb.home

import android.content.Context
import android.graphics.Typeface
import androidx.core.util.Pools
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeMaterialButtonHost
import garravan.ui.components.NativeButtonInputPolicy
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeMaterialButtonView
import garravan.ui.input.phase.NativeClickPhaseNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbTextSurface

internal class PermissionLibraryAction(
    context: Context,
    internal val host: NativeMaterialButtonHost,
    internal var environment: ReverbEnvironment,
    onPermissionRequired: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * Radius, colours and the button all come from this recipe, and checkNotNull throws during
     * construction if the surface radius is missing.
     */
    internal val recipe = environment.theme.appearance.buttons.largeRaisedIcon
    internal val surface = NativeGroupLayout(
        context,
        checkNotNull(recipe.surface.radiusDp).toFloat(),
        1,
        ReverbTextSurface::invalidate,
    )
    internal val glyph = ReverbGlyphView(
        context = context,
        icon = ReverbIcon.Library,
        initialColor = recipe.contentColor(environment.theme.palette.buttonPalette, true),
    ).apply {
        contentDescription = context.getString(R.string.files_tab)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // The glyph keeps its description for the bound accessibility, but screen-reader focus
        // does not land on it separately.
        isScreenReaderFocusable = false
    }
    @Suppress("UNCHECKED_CAST")
    internal val visual = NativeMaterialButtonView(
        context = context,
        r = recipe,
        density = environment.theme.density,
        fontFamilyResolver = environment.theme.fontResolver as Pools.SimplePool<Typeface>,
        policy = NativeButtonInputPolicy { host.inputRoot },
        action = onPermissionRequired,
    ).apply {
        setLeadingView(glyph, true)
    }
    private val click = NativeClickPhaseNode(
        visual,
        visual.nativeClickEndpoint,
        host.interestedParent,
    )
    /**
     * The registration is kept as an AutoCloseable so close can release it, and the cast throws at
     * construction if it is not one.
     */
    private val clipLease = host.registerTextClip(surface) as AutoCloseable

    // Binds to the host's source provider when one exists, otherwise to the plain text geometry.
    private val parentLease = host.sourceProvider.let { sourceProvider ->
        if (sourceProvider != null) {
            visual.mergedRowAccessibility.bindSourceGeometry(host.textGeometry, sourceProvider) {
                !host.sourceNode(visual, 0f).hidden
            }
        } else {
            visual.mergedRowAccessibility.bindGeometry(
                host.textGeometry,
                { host.sourceNode(visual, visual.getMinimumTouchTargetDp() * environment.theme.density.density) },
                { view: View -> host.sourceNode(view, 0f).present },
                null,
                { !host.sourceNode(visual, 0f).hidden },
            )
        }
    }
    private val glyphLease = glyph.bindDescriptionAccessibility(
        host.textWindow,
        { host.sourceNode(glyph, 0f) },
        { !host.sourceNode(glyph, 0f).hidden },
    )
    /**
     * The visual's node owns the click resource and is the parent of the surface's node, and both
     * accept a point only when it lies inside the surface's visual shape.
     */
    internal val hitLayout: NativeViewPointerHitLayout = listOf(
        host.hit(
            owner = visual,
            nodes = listOf(click),
            contains = { point -> surface.containsVisualPoint(point.x, point.y) },
        ),
    ).let { parents ->
        host.hit(
            owner = surface,
            nodes = emptyList(),
            children = { parents },
            contains = { point -> surface.containsVisualPoint(point.x, point.y) },
        )
    }

    init {
        // The container itself is left out of accessibility, and clipping is turned off so
        // children may draw past its bounds.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        surface.setSurfacePreset(environment.theme.palette.surfacePreset)
        surface.setPalette(recipe.surroundingSurface.resolve(environment.theme.palette.buttonPalette, null), 0)
        surface.content.addView(visual, NativeGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(surface)
        // The button is bound only after the surface and visual are attached.
        visual.bind("", true, environment.theme.palette.buttonPalette)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Measuring goes to the surface, and this group takes exactly the surface's measured size.
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    /**
     * The surface always fills the whole group from its origin.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) { surface.layout(0, 0, width, height) }

    override fun close() {
        // Every step runs even if an earlier one throws: the first failure is rethrown at the end,
        // and later distinct failures are added to it as suppressed.
        var failure: Throwable? = null
        try { click.cancel() } catch (error: Throwable) { failure = error }
        listOf(visual, glyphLease, AutoCloseable { parentLease() }, clipLease).forEach { resource ->
            try { resource.close() } catch (error: Throwable) { if (failure == null) failure = error else if (error !== failure) failure?.addSuppressed(error) }
        }
        failure?.let { throw it }
    }
}
