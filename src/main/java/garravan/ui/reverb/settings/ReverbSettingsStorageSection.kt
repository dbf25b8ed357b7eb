/*
 * Builds the storage settings section: a title above a grouped surface holding the path text and
 * the reset, choose and move buttons, followed by two permission-review rows, each with a divider
 * above it. Every visible change goes through bind, which stores the state, environment and
 * locales, restyles the children, sets visibility and enabled flags, and requests layout. While
 * settings are persisting, choose, move and the review rows are disabled, but reset stays enabled.
 * Measuring and layout use fixed dp insets scaled by the current environment's density, and close
 * forwards to all five button-like children.
 */
package garravan.ui.reverb.settings

import android.content.Context
import android.os.LocaleList
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.R
import app.garravan.reverb.nativeui.NativeSettingsScreenContentAction
import app.garravan.reverb.nativeui.settingsSectionTitleStyle
import kotlin.math.roundToInt
import garravan.ui.components.NativeGroupLayout
import garravan.ui.components.NativeMaterialButtonContentGroup
import garravan.ui.components.atMost
import garravan.ui.components.exact
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.reverb.ReverbIcon
import garravan.ui.components.NativeTextSurface
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

class ReverbSettingsStorageSection(
    context: Context,
    var state: ReverbSettingsStorageState,
    var environment: ReverbEnvironment,
    action: () -> View?,
    onReset: () -> Unit,
    onChoose: () -> Unit,
    onMove: () -> Unit,
    onAllFilesReview: () -> Unit,
    onAudioFilesReview: () -> Unit,
) : ViewGroup(context), AutoCloseable {
    /**
     * The title is styled here and again on every bind, so it follows later environments.
     */
    val title = environment.paragraph(
        context = context,
        text = context.getString(R.string.reverb_settings_storage_settings_title),
        style = NativeTypographyRole.BODY_LARGE,
        color = environment.theme.palette.onSurface,
    ).also { it.bindSectionTitle(environment) }
    /**
     * Captured from the constructor's environment; bind reuses this recipe and only passes it the
     * new palette.
     */
    val surfaceRecipe = environment.theme.appearance.groupSurfaces.settingsGroup
    val surface = surfaceRecipe.create(
        context,
        NativeTextSurface::invalidate,
    )
    val path = environment.paragraph(
        context = context,
        text = state.pathText,
        style = NativeTypographyRole.BODY_LARGE,
        color = environment.theme.palette.onSurfaceVariant,
    )
    val reset = ReverbSettingsStorageActionView(
        context = context,
        environment = environment,
        icon = ReverbIcon.Reset,
        description = checkNotNull(context.getString(R.string.reverb_settings_default_folder)),
        action = action,
        onUse = onReset,
    )
    val choose = ReverbSettingsStorageActionView(
        context = context,
        environment = environment,
        icon = ReverbIcon.Folder,
        description = checkNotNull(context.getString(R.string.reverb_settings_choose_folder)),
        action = action,
        onUse = onChoose,
    )
    /**
     * Because icon is null, this button gets the raisedText recipe and no glyph.
     */
    val move = ReverbSettingsStorageActionView(
        context = context,
        environment = environment,
        icon = null,
        description = checkNotNull(context.getString(R.string.reverb_settings_move_recordings)),
        action = action,
        onUse = onMove,
    )
    val audioRead = ReverbSettingsPermissionReviewRow(
        context,
        environment,
        action,
        ReverbIcon.AudioFile,
        R.string.reverb_settings_settings_audio_read_missing,
        R.string.reverb_settings_background_review,
        R.string.reverb_settings_audio_read_access_settings,
        onAudioFilesReview,
    )
    val allFiles = ReverbSettingsPermissionReviewRow(
        context,
        environment,
        action,
        ReverbIcon.Folder,
        R.string.reverb_settings_settings_all_files_optional,
        R.string.reverb_settings_settings_manage_access,
        R.string.reverb_settings_all_files_access_settings,
        onAllFilesReview,
    )
    /**
     * Null until the first bind, so the bind called from init never takes the early return.
     */
    var boundLocales = null as LocaleList?

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        // Order of addition is path, reset, choose, move.
        val content = NativeMaterialButtonContentGroup(parent = this, context = context).apply {
            addView(path)
            addView(reset)
            addView(choose)
            addView(move)
        }
        surface.content.addView(
            content,
            NativeGroupLayout.LayoutParams(
                width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
            ),
        )
        surface.content.addView(
            audioRead,
            NativeGroupLayout.LayoutParams(
                width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                // A divider above each review row separates it from the button group or from the
                // row before it.
                dividerTop = true
            },
        )
        surface.content.addView(
            allFiles,
            NativeGroupLayout.LayoutParams(
                width = ViewGroup.LayoutParams.MATCH_PARENT,
                height = ViewGroup.LayoutParams.WRAP_CONTENT,
            ).apply {
                dividerTop = true
            },
        )
        addView(title)
        addView(surface)
        // The state and environment are the same objects just stored, but boundLocales is still
        // null, so the full bind runs.
        bind(state = state, environment = environment)
    }

    fun bind(state: ReverbSettingsStorageState, environment: ReverbEnvironment) {
        // Locales are part of the skip check, so a locale change restyles the children even when
        // the state and environment are unchanged.
        val locales = resources.configuration.locales
        // Skip rebinding when neither the state, the environment nor the locales changed.
        if (this.state == state && this.environment === environment && boundLocales == locales) return
        // State is compared with data-class equality, while the environment is compared by
        // identity, so an equal but new environment object still rebinds.
        this.state = state
        this.environment = environment
        boundLocales = locales
        title.bindSectionTitle(environment)
        path.setText(state.pathText)
        environment.bindParagraphStyle(
            path,
            NativeTypographyRole.BODY_LARGE,
            environment.theme.palette.onSurfaceVariant,
        )
        surfaceRecipe.bind(surface, environment.theme.palette)
        // Reset is shown only for a custom directory and is never disabled by settingsPersisting.
        reset.visibility = if (state.hasCustomDirectory) VISIBLE else GONE
        reset.bind(environment = environment, enabled = true)
        choose.bind(environment = environment, enabled = !state.settingsPersisting)
        // Move needs canMove and must not be persisting; either condition alone disables it.
        move.bind(environment = environment, enabled = state.canMove && !state.settingsPersisting)
        // Example: available true and allowed false show the row, enabled unless persisting;
        // allowed true hides it and binds it disabled.
        val allFilesVisible = state.allFilesAvailable && !state.allFilesAllowed
        allFiles.visibility = if (allFilesVisible) VISIBLE else GONE
        allFiles.bind(targetEnvironment = environment, inputAllowed = allFilesVisible && !state.settingsPersisting)
        val audioReadVisible = state.audioReadAvailable && !state.audioReadAllowed
        audioRead.visibility = if (audioReadVisible) VISIBLE else GONE
        audioRead.bind(targetEnvironment = environment, inputAllowed = audioReadVisible && !state.settingsPersisting)
        // Visibility and text changes alter this section's height, so layout must run again.
        requestLayout()
    }

    override fun close() {
        reset.close()
        choose.close()
        move.close()
        allFiles.close()
        audioRead.close()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Removes a 16 dp inset from each side and clamps at zero; for example, 400 px at density
        // 2 gives 336.
        val availableWidth = (MeasureSpec.getSize(widthMeasureSpec) - dp(16) * 2).coerceAtLeast(0)
        val titleWidthSpec = atMost(availableWidth)
        // UNSPECIFIED lets the title and surface report their natural heights.
        val titleHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        title.measure(titleWidthSpec, titleHeightSpec)
        val surfaceWidthSpec = exact(availableWidth)
        val surfaceHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        surface.measure(surfaceWidthSpec, surfaceHeightSpec)
        // Height is 12 dp above and below the title plus 4 dp twice plus the surface; for example,
        // at density 2 with a 40 px title and a 300 px surface this gives 48 + 40 + 16 + 300 =
        // 404.
        setMeasuredDimension(
            resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
            resolveSize(dp(12) * 2 + title.measuredHeight + dp(4) * 2 + surface.measuredHeight, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Under RTL the title is flush with the right inset; for example, width 400, density 2 and
        // a 200 px title give 168.
        val titleLeft = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - dp(16) - title.measuredWidth else dp(16)
        val titleTop = dp(12)
        title.layout(titleLeft, titleTop, titleLeft + title.measuredWidth, titleTop + title.measuredHeight)
        // The surface starts 16 dp below the title's bottom, leaving the final 4 dp of the
        // measured height below the surface (96 + 300 = 396 of 404 in the example above).
        val surfaceTop = dp(12) * 2 + title.measuredHeight + dp(4)
        val surfaceLeft = dp(16)
        // The surface spans the inset width in both layout directions.
        surface.layout(surfaceLeft, surfaceTop, width - dp(16), surfaceTop + surface.measuredHeight)
    }

    /**
     * Reads the density from the current environment, so a bind with a new environment changes
     * every inset on the next layout.
     */
    fun dp(value: Int) = (value * environment.theme.density.density).roundToInt()
}

/**
 * Restyles a section title with the settings section title style in the theme's onSurface colour.
 */
private fun ParagraphView.bindSectionTitle(environment: ReverbEnvironment) {
    setTypography(settingsSectionTitleStyle, environment.theme.density, environment.theme.fontResolver)
    setTextColor(environment.theme.palette.onSurface)
}
