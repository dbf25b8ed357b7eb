/*
 * Gathers every component style the UI draws with into one immutable appearance object. Several
 * styles accept a nullable override; when it is null, a default is built from the shared
 * typography. At construction the init block checks the body-medium metrics and throws
 * IllegalArgumentException if any is non-finite, non-positive or out of range. Colors are resolved
 * later, once a Context exists.
 */
package garravan.ui.components

import android.content.Context
import android.os.Build
import garravan.ui.components.blob.NativeAudioBlobAppearance
import garravan.ui.scroll.NativeScrollIndicatorStyle
import garravan.ui.text.NativeReadoutTypography
import garravan.ui.text.NativeTypography
import garravan.ui.text.NativeTypographyRole
import garravan.ui.unit.isEm
import garravan.ui.unit.isSp

class NativeUiAppearance(
  val colorScheme: NativeColorSchemeResolver,
  val typography: NativeTypography,
  val settingsSelectorsOverride: NativeSettingsSelectorStyle?,
  val buttonsOverride: NativeButtonRecipes?,
  val outlinedFieldOverride: NativeOutlinedFieldRecipe?,
  val pairedFields: NativePairedFieldRecipe,
  val joinedFields: NativeJoinedFieldRecipe,
  val toolbars: NativeToolbarStyle,
  val modalsOverride: NativeModalRecipes?,
  val audioBlob: NativeAudioBlobAppearance,
  val editorVisuals: NativeEditorVisualRecipe,
  val calibration: NativeCalibrationRecipe,
  val quickTiles: NativeQuickTilesRecipe,
  val durationWheel: NativeDurationWheelStyle,
  val springFineSeek: NativeSpringFineSeekStyle,
  val discreteSlider: NativeDiscreteSliderStyle,
  val listDecorations: NativeListDecorationStyle,
  val onboardingFooter: NativeOnboardingFooterRecipe,
  val bufferSegment: NativeBufferSegmentStyle,
  val readoutTypographyOverride: NativeReadoutTypography?,
  val statusContentOverride: NativeCenteredStatusStyle?,
  val detailCards: NativeDetailCardStyle,
  val groupSurfaces: NativeGroupSurfaceRecipes,
  val backdrops: NativeBackdropStyle,
  val captureControls: NativeCaptureControlsStyle,
  val anchoredDropdown: NativeAnchoredDropdownStyle,
  val scrollIndicator: NativeScrollIndicatorStyle,
) {
  /**
   * Each override falls back to a style built from the same typography, so defaults always match
   * the text styles given.
   */
  val settingsSelectors: NativeSettingsSelectorStyle =
    settingsSelectorsOverride ?: NativeSettingsSelectorStyle(typography)

  /**
   * Labels use buttonLabelStyle, while icon-with-text buttons use the LABEL_LARGE role.
   */
  val buttons: NativeButtonRecipes =
    buttonsOverride ?: NativeButtonRecipes(
      labelText = typography.buttonLabelStyle,
      labelCaps = typography.get(NativeTypographyRole.LABEL_LARGE),
    )

  val outlinedField: NativeOutlinedFieldRecipe =
    outlinedFieldOverride ?: NativeOutlinedFieldRecipe(typography)

  // Body-medium text metrics resolved from the typography must be usable.
  init {
    // The role's own metrics are the fallback whenever the resolved style leaves a unit
    // unspecified.
    val bodyMetrics = NativeTypographyRole.BODY_MEDIUM.style
    val bodyStyle = typography.get(NativeTypographyRole.BODY_MEDIUM)
    // For example, a 14.sp size gives 14; an em or unspecified size falls back to the role's
    // fontSizeSp.
    val fontSizeSp =
      if (bodyStyle.fontSize.isSp) bodyStyle.fontSize.value else bodyMetrics.fontSizeSp
    val lineHeightSp = when {
      bodyStyle.lineHeight.isSp -> bodyStyle.lineHeight.value
      // An em line height scales by the font size: 1.5em at 14sp gives 21sp.
      bodyStyle.lineHeight.isEm -> bodyStyle.lineHeight.value * fontSizeSp
      else -> bodyMetrics.lineHeightSp
    }
    val weight = bodyStyle.fontWeight?.weight ?: bodyMetrics.fontWeight
    // Em and sp spacing are mutually exclusive here: a non-em value reads as 0em, a non-sp value
    // as null.
    val letterSpacingEm = if (bodyStyle.letterSpacing.isEm) bodyStyle.letterSpacing.value else 0f
    val letterSpacingSp = if (bodyStyle.letterSpacing.isSp) bodyStyle.letterSpacing.value else null
    // A missing family name becomes "sans-serif", so only an explicitly blank name fails the check
    // below.
    val familyName = bodyStyle.fontFamily?.familyName ?: "sans-serif"
    require(fontSizeSp.isFinite() && fontSizeSp > 0f)
    require(lineHeightSp.isFinite() && lineHeightSp > 0f)
    require(weight in 1..1000 && letterSpacingEm.isFinite())
    require(letterSpacingSp == null || letterSpacingSp.isFinite())
    require(familyName.isNotBlank())
  }

  val modals: NativeModalRecipes =
    modalsOverride ?: NativeModalRecipes(typography)

  /**
   * Floating windows always get grainSeed 0; copy is skipped when it is already 0, so the same
   * instance is reused.
   */
  val floatingWindowRecipe: NativeFloatingPanelRecipe =
    modals.floating.let { floating ->
      if (floating.grainSeed != 0) floating.copy(grainSeed = 0) else floating
    }

  val readoutTypography: NativeReadoutTypography =
    readoutTypographyOverride ?: NativeReadoutTypography(typography)

  val statusContent: NativeCenteredStatusStyle =
    statusContentOverride ?: NativeCenteredStatusStyle(typography)

  /**
   * The resolver gets the dark flag, the SDK level and a lookup that maps a color resource id to
   * an int through the context's resources and theme.
   */
  fun resolveColorScheme(context: Context, isDarkTheme: Boolean): NativeColorScheme =
    colorScheme.resolve(
      isDarkTheme,
      Build.VERSION.SDK_INT,
    ) { colorRes: Int ->
      context.resources.getColor(colorRes, context.theme)
    }

  companion object {
    /**
     * Exposes Default to Java as a static field with no getter.
     */
    @JvmField
    val Default: NativeUiAppearance = NativeUiAppearance(
      colorScheme = NativeDefaultColorScheme,
      typography = NativeTypography.Default,
      settingsSelectorsOverride = null,
      buttonsOverride = null,
      outlinedFieldOverride = null,
      pairedFields = NativePairedFieldRecipe(),
      joinedFields = NativeJoinedFieldRecipe.Default,
      toolbars = NativeToolbarStyle.Default,
      modalsOverride = null,
      audioBlob = NativeAudioBlobAppearance.Default,
      editorVisuals = NativeEditorVisualRecipe.Default,
      calibration = NativeCalibrationRecipe.Default,
      quickTiles = NativeQuickTilesRecipe.Default,
      durationWheel = NativeDurationWheelStyle.Default,
      springFineSeek = NativeSpringFineSeekStyle.Default,
      discreteSlider = NativeDiscreteSliderStyle.Default,
      listDecorations = NativeListDecorationStyle.Default,
      onboardingFooter = NativeOnboardingFooterRecipe.Default,
      bufferSegment = NativeBufferSegmentStyle(),
      readoutTypographyOverride = null,
      statusContentOverride = null,
      detailCards = NativeDetailCardStyle(),
      groupSurfaces = NativeGroupSurfaceRecipes.Default,
      backdrops = NativeBackdropStyle.Default,
      captureControls = NativeCaptureControlsStyle.Default,
      anchoredDropdown = NativeAnchoredDropdownStyle(),
      scrollIndicator = NativeScrollIndicatorStyle.Default,
    )
  }
}
