/*
 * Builds the root view of the about window and the hit-test geometry that routes touches inside
 * it. The root holds one AboutSurface whose viewport shows the content column. The surface is
 * inset by the navigation-bar insets, and its clipped child is padded by whatever status-bar inset
 * is left over. The init block binds one AboutInputGeometry to this root and builds a hit tree:
 * surface, then the rounded viewport with its vertical scroll binding, then the repository row and
 * the close button. Top-level helpers check for a fully transparent ancestor, compute an elevation
 * tint, pad the close-button bounds to a minimum touch target and test the surface's
 * rounded-bottom shape.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.view.View
import android.view.ViewConfiguration

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.NativePagerTouchRoot
import garravan.ui.scroll.NativeVerticalPhaseBinding
import app.garravan.reverb.R

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.ln
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Rect
import garravan.ui.graphics.Matrix.Companion.containsRoundedPoint
import garravan.ui.graphics.roundedGroupContains
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.unit.nativeMergedRoleBoundsInScreen
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb

/**
 * The geometry is a constructor parameter so that the same object can feed the superclass
 * callbacks and also be kept as input.
 */
internal class ReverbAboutContentView private constructor(
    context: Context,
    appearance: AboutContentAppearance,
    versionName: String,
    dialogContent: () -> Unit,
    runtime: NativeAboutWindowRuntime,
    surfaceIndex: Int,
    geometry: AboutInputGeometry,
) : NativePagerTouchRoot(context, geometry.coordinates::rootToScreen, geometry.coordinates::coordinates, geometry.rootHit, geometry.coordinates::begin, false) {
    private val versionName = versionName
    internal val input = geometry
    /**
     * Navigation-bar insets from the last inset pass; onMeasure and onLayout keep them as space
     * around the surface.
     */
    private var navigation = Insets.NONE
    private var status = Insets.NONE
    internal val surface = AboutSurface(context, appearance, runtime, surfaceIndex)
    internal val content = AboutColumn(context, appearance, versionName, dialogContent, ::openRepository)
    /**
     * Set to null after a successful launch and to the error message after a failed one.
     */
    private var linkError: String? = null
    internal var accessibilityOwner: AboutContentAccessibilityOwner? = null
    val predictiveMotionTarget: View
        get() = surface

    /**
     * Each call creates a fresh AboutInputGeometry, which is what lets the check in init pass.
     */
    constructor(
        context: Context,
        appearance: AboutContentAppearance,
        versionName: String,
        dialogContent: () -> Unit,
        runtime: NativeAboutWindowRuntime,
        surfaceIndex: Int,
    ) : this(
        context,
        appearance,
        versionName,
        dialogContent,
        runtime,
        surfaceIndex,
        AboutInputGeometry(appearance.density.density),
    )

    init {
        val density = appearance.density.density
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // isForceDarkAllowed exists only from API 29, hence the version guard.
            isForceDarkAllowed = false
        }
        surface.viewport.setContent(content)
        addView(surface)
        // Binding a geometry that already has a root throws IllegalStateException, so one geometry
        // cannot serve two views.
        check(!input.hasRoot)
        input.root = this
        val configuration = ViewConfiguration.get(context)
        // Touch slop is read through a lambda each time it is needed, not copied once.
        val binding = NativeVerticalPhaseBinding(
            surface.viewport,
            { configuration.scaledTouchSlop },
            AboutInputGeometryCallback(configuration, 0),
            // The about window is the top-level panel, so no parent takes the drag.
            { _: Any? -> false },
        )
        input.binding = binding
        val close = content.header.close
        val closeNode = NativeClickPhaseNode(
            close.visual,
            close.clickEndpoint,
            binding::interested,
        )
        val repository = content.repository.row
        val repositoryNode = NativeClickPhaseNode(
            repository,
            repository.clickEndpoint,
            binding::interested,
        )
        val closeHit = input.Hit(
            close.visual,
            listOf(closeNode),
            emptyList(),
            { AboutInputGeometryHitTest(close, 0)(it) as Boolean },
        )
        // The row is hit within the rounded shape of its 20 dp group.
        val repositoryHit = input.Hit(
            repository,
            listOf(repositoryNode),
            emptyList(),
            { roundedGroupContains(repository.width.toFloat(), repository.height.toFloat(), density, 20f, it.x, it.y) },
        )
        // Viewport corner radius in pixels, e.g. density 2.75 gives 82.5, which rounds to 83.
        val radius = (30f * density).roundToInt()
        val viewport = surface.viewport
        // Hits nest from outside in: the surface, then the viewport with the scroll nodes, then
        // the repository row and the close button.
        input.surfaces = listOf(
            input.Hit(
                surface,
                // Shield node: covers the surface without reacting to pointer events.
                listOf(object : NativeViewPhasePointerNode {
                    override val view: View get() = surface
                    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) = Unit
                    override fun cancel() = Unit
                }),
                listOf(
                    input.Hit(
                        viewport,
                        binding.nodes,
                        listOf(repositoryHit, closeHit),
                        { containsRoundedPoint(viewport.width.toFloat(), viewport.height.toFloat(), radius.toFloat(), it.x, it.y) },
                    ),
                ),
                surface::containsShape,
            ),
        )
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            val navigationBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val statusBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Status bar area not already covered by the navigation bar padding.
            val status = Insets.of(
                max(0, statusBars.left - navigationBars.left),
                max(0, statusBars.top - navigationBars.top),
                max(0, statusBars.right - navigationBars.right),
                max(0, statusBars.bottom - navigationBars.bottom),
            )
            // Padding and relayout happen only when the insets actually change, so repeated inset
            // passes with the same values cost no layout.
            if (navigation != navigationBars || this.status != status) {
                navigation = navigationBars
                this.status = status
                // Example: status top 24 with navigation top 0 pads the top by 24; if the
                // navigation top is also 24, the top padding becomes 0.
                surface.clipped.setPadding(status.left, status.top, status.right, status.bottom)
                surface.requestLayout()
                requestLayout()
            }
            // The insets are returned unconsumed, so descendants can still receive them.
            insets
        }
    }

    /**
     * Starts an ACTION_VIEW intent for the repository link. The error card is hidden when the
     * launch works and shows the message when it fails.
     */
    private fun openRepository() {
        val error = try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://repository.example/project")))
            null
        } catch (e: RuntimeException) {
            context.resources.getString(R.string.no_app_available)
        }
        linkError = error
        val errorCard = content.error
        errorCard.visibility = if (error == null) GONE else VISIBLE
        if (error != null) {
            errorCard.text.text = error
        }
        content.requestLayout()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Asks for an inset pass on attach, so the listener runs with this window's current
        // insets.
        requestApplyInsets()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        // Width left after the horizontal navigation insets, clamped so that it never goes below
        // 0.
        val contentWidth = max(0, widthSize - navigation.left - navigation.right)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        // With an UNSPECIFIED height the surface is also measured UNSPECIFIED at size 0. Otherwise
        // it gets AT_MOST the height left after the vertical insets.
        val contentHeight =
            if (heightMode == MeasureSpec.UNSPECIFIED) 0 else
                max(
                    0,
                    MeasureSpec.getSize(heightMeasureSpec) - navigation.top - navigation.bottom,
                )
        surface.measure(
            MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(
                contentHeight,
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    MeasureSpec.UNSPECIFIED
                } else {
                    MeasureSpec.AT_MOST
                },
            ),
        )
        // Example: an EXACTLY 2000 height with a bottom inset of 48 gives the surface AT_MOST
        // 1952. If it measures 1200, resolveSize(1248, spec) still returns 2000.
        setMeasuredDimension(
            widthSize,
            resolveSize(
                surface.measuredHeight + navigation.top + navigation.bottom,
                heightMeasureSpec,
            ),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        // The surface sits at the left and top insets; the space for the right and bottom insets
        // stays empty.
        surface.layout(
            navigation.left,
            navigation.top,
            navigation.left + surface.measuredWidth,
            navigation.top + surface.measuredHeight,
        )
    }
}

/**
 * Walks from the view itself up through its View parents and stops at the first parent that is not
 * a View. A null view gives false.
 */
fun aboutHasTransparentAncestor(view: View?): Boolean {
    var current = view
    while (current != null) {
        // Only an alpha of exactly 0 counts; a nearly transparent view does not.
        if (current.alpha == 0f) {
            return true
        }
        current = current.parent as? View
    }
    return false
}

// Surface colors get a tint overlay whose alpha grows logarithmically with elevation.
fun aboutTonalColor(baseColor: Int, palette: NativeColorScheme, elevationDp: Float): Int {
    // The tint applies only when the base is the palette surface color and the elevation is
    // non-zero. Example: 3 dp gives (2 + ln 4 × 4.5) / 100 ≈ 8.2% tint alpha.
    return if (baseColor == palette.surface && elevationDp != 0f) {
        val overlay = Color(palette.surfaceTint).copy(
            alpha = (2f + ln(elevationDp + 1f) * 4.5f) / 100f
        )
        overlay.compositeOver(Color(palette.surface)).toArgb()
    } else {
        baseColor
    }
}

/**
 * Minimum touch target side, in dp.
 */
private const val ABOUT_MINIMUM_TOUCH_TARGET_DP = 48f

// Optionally pads the close button bounds so they cover at least the minimum touch target.
fun bindAboutCloseBounds(
    owner: AboutCloseButton,
    visual: AboutCloseVisual,
    geometry: NativePlainTextViewGeometry,
    enforceMinimumTarget: Boolean
): android.graphics.Rect {
    // Half of the shortfall goes on each side, e.g. density 2 with a 40 px wide visual gives (96 −
    // 40) / 2 = 28 px. A visual already at least that big gets 0.
    val horizontalPadding = if (enforceMinimumTarget) {
        (owner.appearance.density.density * ABOUT_MINIMUM_TOUCH_TARGET_DP - visual.width).coerceAtLeast(0f) / 2f
    } else {
        0f
    }
    val verticalPadding = if (enforceMinimumTarget) {
        (owner.appearance.density.density * ABOUT_MINIMUM_TOUCH_TARGET_DP - visual.height).coerceAtLeast(0f) / 2f
    } else {
        0f
    }
    // Negative left and top values grow the rect outward around the visual. If capture returns
    // null, an empty Rect is returned.
    return geometry.capture(
        visual,
        Offset.Zero,
        Rect(-horizontalPadding, -verticalPadding, visual.width + horizontalPadding, visual.height + verticalPadding)
    )?.let { nativeMergedRoleBoundsInScreen(it, visual.isLaidOut) } ?: android.graphics.Rect()
}

// Inside the surface bounds, excluding the area outside the rounded bottom corners.
private fun AboutSurface.containsShape(position: Offset): Boolean {
    val x = position.x
    val y = position.y
    // Points outside the surface rectangle are rejected first; the right and bottom edges are
    // exclusive.
    if (x < 0f || y < 0f || x >= width || y >= height) return false
    // The radius is 32dp, capped at half the width and at the full height, as in rebuildShape.
    val radius = kotlin.math.min(32f * appearance.density.density, kotlin.math.min(width / 2f, height.toFloat()))
    // Points above the corner band, or horizontally between the two corner centers, are inside.
    // Only the two bottom corner squares need the circle test.
    if (y <= height - radius || x in radius..(width - radius)) return true
    // The offset is measured from the centre of the nearer bottom corner. Example: density 3,
    // width 1080, height 2000 gives a radius of 96. The point (10, 1990) has deltaX −86 and deltaY
    // 86, and 14792 > 9216, so it is outside.
    val deltaX = x - if (x < radius) radius else width - radius
    val deltaY = y - (height - radius)
    return deltaX * deltaX + deltaY * deltaY <= radius * radius
}
