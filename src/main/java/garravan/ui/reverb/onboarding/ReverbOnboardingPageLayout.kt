/*
 * Builds one of three onboarding pages, chosen by the page index, inside a vertical scrolling
 * viewport. The constructor creates only the children that belong to the chosen page and leaves
 * the fields for the other pages null. It stacks the header icon, the title and those page
 * children in a column, sets the column as the viewport's content, and makes the viewport fill
 * this frame. Callers can later change the row callbacks and the audio group's accessibility
 * exposure.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import android.os.Build
import android.view.View
import android.widget.FrameLayout
import app.garravan.reverb.Lock
import androidx.core.util.Pools
import app.garravan.reverb.R
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeGroupSurfaceRecipe
import garravan.ui.reverb.ReverbDesign
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.components.NativeTextSurface
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollState
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.text.TextStyle
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.DensityWithConverter

/**
 * The page must be 0, 1 or 2. Every other constructor argument is passed on to the child views it
 * builds.
 */
abstract class ReverbOnboardingPageLayout(
    context: Context,
    val page: Int,
    typography: OnboardingPageTypography,
    converter: DensityWithConverter,
    pool: Pools.SimplePool<*>,
    scheme: NativeColorScheme,
    state: NativeVerticalScrollState,
    clock: MonotonicFrameClock,
    scope: CoroutineScope,
    paragraphLock: Lock,
    onEvent: () -> View
) : FrameLayout(context) {
    val viewport: NativeVerticalViewport
    /**
     * Returns the same instance as viewport, not a second viewport.
     */
    val sourceVerticalViewport: NativeVerticalViewport
        get() = viewport

    internal val headerIcon: ReverbGlyphView
    internal val header: ParagraphView
    /**
     * Each nullable field below is non-null only on its own page: the permission fields on page 0,
     * the buffer fields on page 1, and the audio and warning fields on page 2.
     */
    internal val permissionBody: ParagraphView?
    internal val permissions: OnboardingPermissionGroup?
    internal val bufferGroup: NativeGroupLayout?
    internal val oneShot: OnboardingBufferRow?
    internal val looping: OnboardingBufferRow?
    internal val bufferOrder: ParagraphView?
    internal val groupRecipe: NativeGroupSurfaceRecipe
    internal val audioGroup: NativeGroupLayout?
    internal val compressionWarning: OnboardingPaddedLabel?
    internal val silenceWarning: OnboardingPaddedLabel?

    var onToggleOneShot: () -> Unit = {}
    /**
     * The rows call these through a lambda that reads the property each time they activate, so
     * assigning a new handler after construction still takes effect.
     */
    var onToggleLooping: () -> Unit = {}

    init {
        val render = typography

        val captureScheme = scheme
        val uiAppearance = ReverbDesign.appearance

        val groupSurfaces = uiAppearance.groupSurfaces

        this.viewport = NativeVerticalViewport(context, state, converter, clock, scope, paragraphLock, captureScheme.onSurfaceVariant)

        val headerRow = OnboardingPageColumn(context)
        // Clipping is turned off here and on this frame, so children can draw outside their own
        // bounds.
        headerRow.setClipChildren(false)
        headerRow.setClipToPadding(false)

        val glyphView = ReverbGlyphView(
            context,
            if (page == 0) ReverbIcon.BackgroundWarning else (if (page == 1) ReverbIcon.OneShot else ReverbIcon.Capture),
            captureScheme.primary
        )
        this.headerIcon = glyphView

        val headerLabel = ParagraphView(context, render.headlineMedium, converter, pool, captureScheme.onSurface)
        this.header = headerLabel

        // Page 0: permissions, page 1: buffer modes, page 2: audio settings.
        this.permissionBody = if (page == 0) {
            label(context, render.bodyMedium, converter, pool, R.string.onboarding_permissions_body, captureScheme.onSurfaceVariant)
        } else {
            null
        }

        val detailCardStyle = uiAppearance.detailCards
        this.permissions = if (page == 0) {
            OnboardingPermissionGroup(context, render, converter, pool, onEvent, detailCardStyle)
        } else {
            null
        }

        this.bufferGroup = if (page == 1) {
            // The group is given NativeTextSurface.invalidate as its callback. The audio group on
            // page 2 gets the same callback.
            NativeGroupLayout(context, 20.0f, 1, NativeTextSurface::invalidate)
        } else {
            null
        }
        this.oneShot = if (page == 1) {
            OnboardingBufferRow(context, render, converter, pool, ReverbIcon.OneShot, captureScheme, onEvent, detailCardStyle)
        } else {
            null
        }
        this.looping = if (page == 1) {
            OnboardingBufferRow(context, render, converter, pool, ReverbIcon.Looping, captureScheme, onEvent, detailCardStyle)
        } else {
            null
        }
        this.bufferOrder = if (page == 1) {
            label(context, render.bodyMedium, converter, pool, R.string.onboarding_order, captureScheme.onSurfaceVariant)
        } else {
            null
        }
        // The recipe is stored for every page, but it creates a group only on page 2.
        this.groupRecipe = groupSurfaces.settingsGroup
        this.audioGroup = if (page == 2) {
            this.groupRecipe.create(context, NativeTextSurface::invalidate)
        } else {
            null
        }
        this.compressionWarning = if (page == 2) {
            OnboardingPaddedLabel(
                context,
                label(context, render.bodySmall, converter, pool, R.string.flac_pcm_required, captureScheme.onSurfaceVariant),
                converter
            )
        } else {
            null
        }

        this.silenceWarning = if (page == 2) {
            OnboardingPaddedLabel(
                context,
                label(context, render.bodySmall, converter, pool, R.string.silence_invalid_settings, captureScheme.error),
                converter
            )
        } else {
            null
        }

        // This check runs only after the children are built, so a page outside 0..2 builds no
        // page-specific children and then throws IllegalArgumentException here.
        require(page in 0..2)
        setClipChildren(false)
        setClipToPadding(false)
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO. The frame itself is not reported, but its
        // descendants still are.
        setImportantForAccessibility(2)
        // setAccessibilityHeading exists only from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 29) {
            header.setAccessibilityHeading(true)
        }

        header.setText(
            context.getString(
                if (page == 0) R.string.onboarding_permissions_title else (if (page == 1) R.string.onboarding_title else R.string.recording_settings_title)
            )
        )

        headerRow.add(this.headerIcon, widthDp = 24, heightDp = 24)
        headerRow.add(this.header, 16)
        if (page == 0) {
            // The page check above guarantees these fields were built, so checkNotNull never
            // throws here.
            headerRow.add(checkNotNull(this.permissionBody), 24)
            headerRow.add(checkNotNull(this.permissions).view, 16, fillWidth = true)
        } else if (page == 1) {
            val group = checkNotNull(this.bufferGroup)
            val content = group.content
            val oneShotRow = checkNotNull(this.oneShot)
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            content.addView(oneShotRow, NativeGroupLayout.LayoutParams(-1, -2))
            val loopingRow = checkNotNull(this.looping)
            val loopingParams = NativeGroupLayout.LayoutParams(-1, -2)
            // Only the second row sets a top divider, so the divider appears between the two rows.
            loopingParams.dividerTop = true
            content.addView(loopingRow, loopingParams)
            headerRow.add(group, 24, fillWidth = true)
            headerRow.add(checkNotNull(this.bufferOrder), 18)
            oneShotRow.setOnActivate { onToggleOneShot() }
            loopingRow.setOnActivate { onToggleLooping() }
        } else if (page == 2) {
            headerRow.add(checkNotNull(this.audioGroup), 24, fillWidth = true)
        }
        // The column goes into the viewport, and the viewport fills this frame (MATCH_PARENT both
        // ways).
        viewport.setContent(headerRow)
        addView(viewport, FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * This has no effect on pages 0 and 1, where audioGroup is null.
     */
    public fun setAudioSectionExposed(exposed: Boolean) {
        if (this.audioGroup != null) {
            // 2 hides only the group node from accessibility services. 4 (NO_HIDE_DESCENDANTS)
            // also hides every view inside it.
            this.audioGroup.setImportantForAccessibility(if (exposed) 2 else 4)
        }
    }
}

/** A paragraph showing the string resource text in the given style and color. */
private fun label(
    context: Context,
    style: TextStyle,
    converter: DensityWithConverter,
    pool: Pools.SimplePool<*>,
    text: Int,
    color: Int,
): ParagraphView = ParagraphView(context, style, converter, pool, color).apply { setText(context.getString(text)) }
