/*
 * Defines the app's UI appearance and derives status bar settings from it. The static block copies
 * NativeUiAppearance.Default field by field, swaps in a rebuilt toolbar style, and stores the
 * result in appearance. statusBarAppearance combines a theme's appearance and palette
 * into a NativeStatusBarAppearance. statusBarProtection builds the same kind of value from the
 * static appearance alone and turns it into a protection object.
 */
package garravan.ui.reverb;

import android.content.Context;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import garravan.ui.components.NativeAnchoredDropdownStyle;
import garravan.ui.components.NativeBackdropStyle;
import garravan.ui.components.NativeBufferSegmentStyle;
import garravan.ui.components.NativeButtonRecipes;
import garravan.ui.components.NativeCalibrationRecipe;
import garravan.ui.components.NativeCaptureControlsStyle;
import garravan.ui.components.NativeCenteredStatusStyle;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeColorSchemeResolver;
import garravan.ui.components.NativeDetailCardStyle;
import garravan.ui.components.NativeDiscreteSliderStyle;
import garravan.ui.components.NativeDurationWheelStyle;
import garravan.ui.components.NativeEditorVisualRecipe;
import garravan.ui.components.NativeGroupSurfaceRecipes;
import garravan.ui.components.NativeJoinedFieldRecipe;
import garravan.ui.components.NativeListDecorationStyle;
import garravan.ui.components.NativeModalRecipes;
import garravan.ui.components.NativeOnboardingFooterRecipe;
import garravan.ui.components.NativeOutlinedFieldRecipe;
import garravan.ui.components.NativePairedFieldRecipe;
import garravan.ui.components.NativeQuickTilesRecipe;
import garravan.ui.components.NativeSettingsSelectorStyle;
import garravan.ui.components.NativeSpringFineSeekStyle;
import garravan.ui.components.NativeStatusBarAppearance;
import garravan.ui.components.NativeStatusBarProtection;
import garravan.ui.components.NativeStatusBarStyle;
import garravan.ui.components.NativeSurfacePreset;
import garravan.ui.components.NativeToolbarActionStyle;
import garravan.ui.components.NativeToolbarStyle;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.components.blob.NativeAudioBlobAppearance;
import garravan.ui.scroll.NativeScrollIndicatorStyle;
import garravan.ui.text.NativeReadoutTypography;
import garravan.ui.text.NativeTypography;
import garravan.ui.text.NativeTypographyRole;

public abstract class ReverbDesign {
    /**
     * Assigned once in the static block and read by statusBarProtection; as a static final field
     * it is never reassigned.
     */
    public static final NativeUiAppearance appearance;

    static {
        // Copy of the default appearance with its own toolbar style.
        NativeUiAppearance source = NativeUiAppearance.Default;
        // Every toolbar value except the first constructor argument is read from the default
        // toolbar style, so the copy matches the default apart from that one value.
        NativeToolbarStyle toolbars = source.getToolbars();
        float compactEdgeInsetDp = toolbars.getCompactEdgeInsetDp();
        float selectionEdgeInsetDp = toolbars.getSelectionEdgeInsetDp();
        float selectionTitleGapDp = toolbars.getSelectionTitleGapDp();
        NativeTypographyRole selectionTitleRole = toolbars.getSelectionTitleRole();
        float centeredHeightDp = toolbars.getCenteredHeightDp();
        float centeredPaddingDp = toolbars.getCenteredPaddingDp();
        float centeredTitleStartDp = toolbars.getCenteredTitleStartDp();
        NativeTypographyRole centeredTitleRole = toolbars.getCenteredTitleRole();
        NativeToolbarActionStyle action = toolbars.getAction();
        Integer grainSeed = toolbars.getGrainSeed();
        float alertOutlineAlpha = toolbars.getAlertOutlineAlpha();
        float hintAlpha = toolbars.getHintAlpha();
        int hintDurationMillis = toolbars.getHintDurationMillis();
        float selectionBackFade = toolbars.getSelectionBackFade();
        float selectionBackShrink = toolbars.getSelectionBackShrink();
        float leadingTitleGapDp = toolbars.getLeadingTitleGapDp();
        float leadingTitleGlyphDp = toolbars.getLeadingTitleGlyphDp();
        NativeTypographyRole leadingTitleRole = toolbars.getLeadingTitleRole();
        // Only the first argument differs from the default: it is fixed at 58 instead of being
        // read from the default style. Arguments are positional, so their order must match the
        // NativeToolbarStyle constructor. A field added to that class must also be copied here, or
        // it will not carry over.
        NativeToolbarStyle toolbarStyle = new NativeToolbarStyle(58.0f, compactEdgeInsetDp, selectionEdgeInsetDp, selectionTitleGapDp, selectionTitleRole, centeredHeightDp, centeredPaddingDp, centeredTitleStartDp, centeredTitleRole, action, grainSeed, alertOutlineAlpha, hintAlpha, hintDurationMillis, selectionBackFade, selectionBackShrink, leadingTitleGapDp, leadingTitleGlyphDp, leadingTitleRole);
        // The remaining appearance values, including the override fields, are passed through
        // unchanged from the default, so an override that is null there stays null in the copy.
        NativeColorSchemeResolver colorScheme = source.getColorScheme();
        NativeTypography typography = source.getTypography();
        NativeSettingsSelectorStyle settingsSelectorsOverride = source.getSettingsSelectorsOverride();
        NativeButtonRecipes buttonsOverride = source.getButtonsOverride();
        NativeOutlinedFieldRecipe outlinedFieldOverride = source.getOutlinedFieldOverride();
        NativePairedFieldRecipe pairedFields = source.getPairedFields();
        NativeJoinedFieldRecipe joinedFields = source.getJoinedFields();
        NativeModalRecipes modalsOverride = source.getModalsOverride();
        NativeAudioBlobAppearance audioBlob = source.getAudioBlob();
        NativeEditorVisualRecipe editorVisuals = source.getEditorVisuals();
        NativeCalibrationRecipe calibration = source.getCalibration();
        NativeQuickTilesRecipe quickTiles = source.getQuickTiles();
        NativeDurationWheelStyle durationWheel = source.getDurationWheel();
        NativeSpringFineSeekStyle springFineSeek = source.getSpringFineSeek();
        NativeDiscreteSliderStyle discreteSlider = source.getDiscreteSlider();
        NativeListDecorationStyle listDecorations = source.getListDecorations();
        NativeOnboardingFooterRecipe onboardingFooter = source.getOnboardingFooter();
        NativeBufferSegmentStyle bufferSegment = source.getBufferSegment();
        NativeReadoutTypography readoutTypographyOverride = source.getReadoutTypographyOverride();
        NativeCenteredStatusStyle statusContentOverride = source.getStatusContentOverride();
        NativeDetailCardStyle detailCards = source.getDetailCards();
        NativeGroupSurfaceRecipes groupSurfaces = source.getGroupSurfaces();
        NativeBackdropStyle backdrops = source.getBackdrops();
        NativeCaptureControlsStyle captureControls = source.getCaptureControls();
        NativeAnchoredDropdownStyle anchoredDropdown = source.getAnchoredDropdown();
        NativeScrollIndicatorStyle scrollIndicator = source.getScrollIndicator();
        // The rebuilt toolbar style sits in the position after joinedFields; every other argument
        // comes from the default in constructor order. Adding a field to NativeUiAppearance
        // therefore means extending this list.
        appearance = new NativeUiAppearance(colorScheme, typography, settingsSelectorsOverride, buttonsOverride, outlinedFieldOverride, pairedFields, joinedFields, toolbarStyle, modalsOverride, audioBlob, editorVisuals, calibration, quickTiles, durationWheel, springFineSeek, discreteSlider, listDecorations, onboardingFooter, bufferSegment, readoutTypographyOverride, statusContentOverride, detailCards, groupSurfaces, backdrops, captureControls, anchoredDropdown, scrollIndicator);
    }

    /**
     * Requires theme.appearance to be a NativeUiAppearance and theme.palette to be a non-null
     * NativeColorScheme, because both are cast and the palette is dereferenced. The background
     * color always comes from the appearance's resolved scheme, never from the palette.
     */
    public static NativeStatusBarAppearance statusBarAppearance(Context context, ReverbTheme theme) {
        NativeUiAppearance nativeUiAppearance = (NativeUiAppearance) theme.appearance;
        NativeStatusBarStyle style = nativeUiAppearance.getModals().statusBar;
        // The second argument is true here and in statusBarProtection, so both methods resolve the
        // scheme in the same way.
        NativeColorScheme resolveColorScheme = nativeUiAppearance.resolveColorScheme(context, true);
        NativeColorScheme nativeColorScheme = (NativeColorScheme) theme.palette;
        NativeSurfacePreset nativeSurfacePreset = nativeColorScheme.surfacePreset;
        // The palette's preset wins when present; the resolved scheme's preset is used only when
        // the palette has none.
        if (nativeSurfacePreset == null) {
            nativeSurfacePreset = resolveColorScheme.surfacePreset;
        }
        int i = resolveColorScheme.background;
        // With no preset from either source, the grain defaults to 1.0. For example, a null
        // palette preset and a null resolved preset give NativeStatusBarAppearance(1.0,
        // background).
        float f = nativeSurfacePreset != null ? nativeSurfacePreset.getBackgroundGrain() : 1.0f;
        return new NativeStatusBarAppearance(f, i);
    }

    /**
     * Uses the same derivation as statusBarAppearance, but starts from the static
     * appearance and uses only the resolved scheme's preset, with no theme palette to prefer. It
     * then calls createProtection on the result.
     */
    public static NativeStatusBarProtection statusBarProtection(Context context) {
        NativeUiAppearance nativeUiAppearance = appearance;
        NativeStatusBarStyle style = nativeUiAppearance.getModals().statusBar;
        NativeColorScheme resolveColorScheme = nativeUiAppearance.resolveColorScheme(context, true);
        NativeSurfacePreset nativeSurfacePreset = resolveColorScheme.surfacePreset;
        int i = resolveColorScheme.background;
        float f = nativeSurfacePreset != null ? nativeSurfacePreset.getBackgroundGrain() : 1.0f;
        return new NativeStatusBarAppearance(f, i).createProtection();
    }
}
