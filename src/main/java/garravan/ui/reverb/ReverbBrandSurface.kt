/*
 * Builds the shared Reverb pieces for action sheets and paragraphs, and holds the helpers for trim
 * limits, measure specs and cleanup. reverbActionSheetStyle turns a ReverbTheme into a
 * NativeActionSheetStyle. createReverbActionSheet uses that style to build a sheet, and
 * bindReverbTheme uses it to restyle a live sheet in place. The grain drawable is loaded from
 * resources once, and its constant state is kept in grainState so later calls can reuse it. The
 * trim functions work together: inlineTrimBoundaryLimits supplies the millisecond range that
 * inlineTrimBoundaryProgressMillis clamps to.
 */
package garravan.ui.reverb

import android.content.Context
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.util.Pools
import garravan.ui.common.SlotHolder3
import app.garravan.reverb.R
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.TwoWayConverter
import garravan.ui.components.NativeActionSheet
import garravan.ui.components.NativeActionSheetColors
import garravan.ui.components.NativeActionSheetRecipe
import garravan.ui.components.NativeActionSheetStyle
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.modalEdgeWidthDp
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.TextStyle
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

/**
 * Shared by every call to createReverbBrandGrain. It stays null until the first drawable is
 * loaded, and it then holds that mutated drawable's constant state.
 */
internal var grainState: Drawable.ConstantState? = null

/**
 * After the first load, each call makes a new drawable from the cached state and mutates it, so
 * its state can change without touching the others. If the resource cannot be loaded, checkNotNull
 * throws IllegalStateException.
 */
internal val createReverbBrandGrain: (Context) -> Drawable = { context ->
    grainState?.newDrawable(context.resources)?.mutate()
        ?: checkNotNull(ContextCompat.getDrawable(context, R.drawable.reverb_background_grain))
            .mutate()
            .also { drawable -> grainState = drawable.constantState }
}

/**
 * Maps a Float to a one-dimensional animation vector and back without changing the value.
 */
internal val IncidentOffsetConverter = TwoWayConverter<Float, AnimationVector1D>(
    convertToVector = { AnimationVector1D(it) },
    convertFromVector = { it.value }
)

/**
 * Walks from the view up its parent chain and returns true as soon as one has alpha exactly 0. The
 * walk stops at the first parent that is not a View. A null view returns false.
 */
internal fun aboutHasTransparentAncestor(view: View?): Boolean {
    var parent: View? = view
    while (parent != null) {
        if (parent.alpha == 0f) return true
        parent = parent.parent as? View
    }
    return false
}

internal fun aboutParagraph(context: Context, processor: SlotHolder3, style: TextStyle, color: Int): ParagraphView {
    // The processor's mSpanFactory must be a ReverbTheme, otherwise this cast throws
    // ClassCastException.
    val theme = processor.mSpanFactory as ReverbTheme
    return ParagraphView(context, style, theme.density, theme.fontResolver, color)
}

/**
 * The first block restyles the sheet's parts only when the style changed. The second block updates
 * status bar protection whenever the sheet is live, because that protection depends on the
 * anchor's context as well as on the theme.
 */
internal fun bindReverbTheme(sheet: NativeActionSheet, theme: ReverbTheme) {
    val style = reverbActionSheetStyle(theme)
    val root = sheet.root
    val textDensity = style.textDensity
    val palette = style.palette
    val recipe = style.recipe
    // This uses equality, so a theme that yields an equal style skips every part below. A disposed
    // sheet is never touched.
    if (!sheet.disposed && sheet.style != style) {
        sheet.style = style
        sheet.contentContext.style = style
        sheet.contentViewport?.setGlowColor(palette.onSurfaceVariant)
        val surface = sheet.surface
        if (surface.style != style) {
            surface.style = style
            surface.painted.updateStyle(style)
        }
        val appContent = sheet.appContent
        val previousStyle = appContent.style
        // This compares by identity, so any new style instance reapplies the title typography and
        // color, even when the two styles are equal.
        if (previousStyle !== style) {
            // Only a change of density or recipe affects the content's measurements.
            val needsLayout = !(previousStyle.textDensity == textDensity && previousStyle.recipe == recipe)
            appContent.style = style
            val titleView = appContent.titleView
            titleView.setTypography(style.titleStyle, textDensity, style.sharedFontResolver)
            titleView.animateTextColor(palette.title)
            if (needsLayout) {
                appContent.requestLayout()
            }
        }
        sheet.handle.updateStyle(style)
        sheet.scrim.bindColor(recipe.scrimAlpha, palette.scrim)
        // Converts dp to pixels, for example 8 dp at density 2.75 gives an elevation of 22 px.
        root.elevation = recipe.shadowDp * textDensity.density
        val maxWidthDp = recipe.maxWidthDp
        // The root is laid out again only when the width cap actually changes.
        if (root.maxWidthDp != maxWidthDp) {
            root.maxWidthDp = maxWidthDp
            root.requestLayout()
        }
        // Runs after every part has the new style, so the window colors match the final palette.
        sheet.updateWindowColors()
    }
    if (!sheet.disposed) {
        val appearance = ReverbDesign.statusBarAppearance(sheet.anchor.context, theme)
        // A new protection is built only when the computed appearance differs from the one
        // installed.
        if (sheet.statusBarProtection?.appearance != appearance) {
            val protection = appearance.createProtection()
            // Checks disposal again before installing the protection, because the sheet may have
            // been disposed while it was being created.
            if (!sheet.disposed && sheet.statusBarProtection !== protection) {
                // Gives the new protection the last known insets so it is sized at once instead of
                // waiting for the next inset dispatch.
                sheet.latestInsets?.let { insets -> protection.updateInsets(insets) }
                sheet.statusBarProtection = protection
                // Installed as the root's foreground, so it draws over the sheet's content.
                root.foreground = protection
                sheet.updateWindowColors()
            }
        }
    }
}

/**
 * Restyles an existing paragraph to match what createReverbSupportingParagraph creates, and
 * animates the color instead of jumping to it.
 */
internal fun bindSupportingParagraph(theme: ReverbTheme, view: ParagraphView, role: NativeTypographyRole) {
    view.setTypography(theme.appearance.typography[role], theme.density, theme.fontResolver)
    view.animateTextColor(theme.palette.onSurfaceVariant)
}

/**
 * A negative size is clamped to 0 before the AT_MOST spec is built.
 */
internal fun captureAtMost(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.AT_MOST)

internal fun createReverbActionSheet(
    anchor: View,
    theme: ReverbTheme,
    title: String?,
    callback: (() -> Unit)?
): NativeActionSheet {
    val appearance = ReverbDesign.statusBarAppearance(anchor.context, theme)
    return NativeActionSheet(
        anchor = anchor,
        style = reverbActionSheetStyle(theme),
        initialTitle = title.orEmpty(),
        nativeOwnerRequestDismiss = callback,
        statusBarProtection = appearance.createProtection()
    )
}

internal fun createReverbSupportingParagraph(
    context: Context,
    text: String,
    role: NativeTypographyRole,
    theme: ReverbTheme
): ParagraphView {
    return ParagraphView(
        context = context,
        style = theme.appearance.typography[role],
        density = theme.density,
        fontResolver = theme.fontResolver,
        color = theme.palette.onSurfaceVariant
    ).apply { setText(text) }
}

internal fun formatReverbIncidentTime(resources: Resources, start: String?, end: String?): String {
    // Passes start and end as the format arguments of the duration string resource.
    return resources.getString(R.string.reverb_incident_time_duration, start, end)
        ?: "$start \u00b7 $end"
}

/**
 * Palette, density and font resolver come from the given theme. The text styles, surface and
 * backdrops come from ReverbDesign.appearance, so they do not follow theme.appearance.
 */
internal fun incidentAppearance(theme: ReverbTheme): IncidentsContentAppearance =
    IncidentsContentAppearance(
        card = IncidentCardAppearance(
            palette = theme.palette as NativeColorScheme,
            bodyMedium = ReverbDesign.appearance.typography[NativeTypographyRole.BODY_MEDIUM],
            bodySmall = ReverbDesign.appearance.typography[NativeTypographyRole.BODY_SMALL],
            density = theme.density as DensityWithConverter,
            fontResolver = theme.fontResolver as Pools.SimplePool<*>,
            style = ReverbDesign.appearance.groupSurfaces.recordingRow
        ),
        titleMedium = ReverbDesign.appearance.typography[NativeTypographyRole.TITLE_MEDIUM],
        backdrops = ReverbDesign.appearance.backdrops
    )

/** Keeps at least 50 ms (or the whole duration, if shorter) between a trim boundary and the opposite end. */
internal fun inlineTrimBoundaryLimits(
    durationMillis: Int,
    target: InlineFineSeekTarget
): IntRange? {
    // A zero or negative duration has no valid range.
    if (durationMillis <= 0) return null
    // For example, a 1000 ms duration gives START 0..950 and END 50..1000. A 30 ms duration gives
    // START 0..0 and END 30..30.
    val boundary = durationMillis.coerceAtMost(50)
    return when (target) {
        InlineFineSeekTarget.TRIM_START -> 0..(durationMillis - boundary)
        InlineFineSeekTarget.TRIM_END -> boundary..durationMillis
        InlineFineSeekTarget.PLAYHEAD -> null
    }
}

/** Clamps [progress], given in seconds, to the trim limits and returns it in milliseconds. */
internal fun inlineTrimBoundaryProgressMillis(
    progress: Float,
    durationMillis: Int,
    target: InlineFineSeekTarget
): Double? {
    // NaN or infinite progress gives null instead of a clamped value.
    if (!progress.isFinite()) return null
    val limits = inlineTrimBoundaryLimits(durationMillis, target) ?: return null
    return when {
        // Progress is in seconds and the limits are in milliseconds. For example, with END over
        // 1000 ms, 0.02 s clamps to 50.0, while 0.5 s becomes 500.0.
        progress <= limits.first / 1000f -> limits.first.toDouble()
        progress >= limits.last / 1000f -> limits.last.toDouble()
        else -> progress * 1000.0
    }
}

internal fun libraryPlayerAtMost(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.AT_MOST)

internal fun libraryPlayerExact(size: Int): Int = View.MeasureSpec.makeMeasureSpec(size.coerceAtLeast(0), View.MeasureSpec.EXACTLY)

/** Runs every release action, then rethrows the first failure with the later ones suppressed. */
internal fun releaseSheetParts(actions: List<() -> Any?>) {
    // Each action runs even if an earlier one threw, and runCatching catches any Throwable. An
    // empty list throws nothing. The identity check matters because addSuppressed rejects the
    // throwable itself.
    actions.fold<() -> Any?, Throwable?>(null) { failure, release ->
        runCatching(release)
            .exceptionOrNull()
            ?.let { cleanupFailure ->
                if (failure == null) cleanupFailure else failure.apply { if (this !== cleanupFailure) addSuppressed(cleanupFailure) }
            }
            ?: failure
    }?.let { throw it }
}

/**
 * A new style is built on each call, so callers compare styles by value. The palette's primary
 * slot is filled with onSurface, not palette.primary.
 */
internal fun reverbActionSheetStyle(theme: ReverbTheme): NativeActionSheetStyle {
    val sheet = theme.appearance.modals.sheet
    val palette = theme.palette
    return NativeActionSheetStyle(
        textDensity = theme.density,
        sharedFontResolver = theme.fontResolver!!,
        palette = NativeActionSheetColors(
            palette.background,
            palette.onSurface,
            palette.onSurfaceVariant,
            palette.scrim,
            palette.inverseSurface,
            palette.inverseOnSurface,
            palette.onSurface,
            palette.border,
            modalEdgeWidthDp(palette)
        ),
        titleStyle = theme.appearance.modals.typography[sheet.titleRole],
        tooltipStyle = theme.appearance.modals.typography[sheet.tooltipRole],
        recipe = NativeActionSheetRecipe(
            radiusDp = sheet.radiusDp,
            horizontalPaddingDp = sheet.horizontalPaddingDp,
            bottomPaddingDp = sheet.bottomPaddingDp,
            bodyGapDp = sheet.bodyGapDp,
            actionsGapDp = sheet.actionsGapDp,
            maxWidthDp = sheet.maxWidthDp,
            shadowDp = sheet.shadowDp,
            scrimAlpha = sheet.scrimAlpha,
            0,
            titleRole = sheet.titleRole,
            tooltipRole = sheet.tooltipRole,
            handleHeightDp = sheet.handleHeightDp,
            handleVerticalPaddingDp = sheet.handleVerticalPaddingDp,
            topPaddingDp = sheet.topPaddingDp,
            grainIntensity = palette.backgroundGrain
        )
    )
}
