/*
 * Builds the recording settings section: a title placed above a grouped card taken from choices.
 * The constructor fills the card's content with these rows in order: output compression, a warning
 * frame, silence, notification saving and an optional extra view. It then binds the initial
 * presentation. bind updates the title text, shows or hides the compression warning, and reapplies
 * typography, colors and the warning padding for the given theme. Measuring and layout use a 16 dp
 * side margin, 12 dp above the title and 12 dp between the title and the card.
 */
package garravan.ui.reverb.settings;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


import app.garravan.reverb.nativeui.SettingsNotificationSaveView;
import app.garravan.reverb.nativeui.SettingsSilenceView;

import kotlin.math.MathKt;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.components.NativeRecordingSectionLayout;
import garravan.ui.components.NativeSettingsSelectorStyle;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.reverb.ReverbDesign;
import garravan.ui.reverb.ReverbTextSurfaceSampler;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class ReverbRecordingSettingsView extends ViewGroup {
    /**
     * Its group view is a direct child of this view and hosts all the setting rows.
     */
    public final ReverbAudioChoices choices;
    public final NativeRecordingSectionLayout geometry;
    public final ParagraphView title;
    public final FrameLayout warning;
    public final ParagraphView warningText;
    /**
     * Read once from ReverbDesign rather than from the theme, so a theme passed to bind changes
     * density, fonts and colors but not these styles.
     */
    public final NativeUiAppearance appearance;
    public ReverbTheme theme;

    public ReverbRecordingSettingsView(final Context context, final ReverbAudioChoices choices, final ReverbOutputCompressionView reverbOutputCompressionView, final SettingsSilenceView settingsSilenceView, final SettingsNotificationSaveView settingsNotificationSaveView, final View view, final ReverbRecordingPresentation reverbRecordingPresentation, final ReverbTheme theme) {
        super(context);
        this.choices = choices;
        this.theme = theme;
        this.appearance = ReverbDesign.appearance;
        final NativeSettingsSelectorStyle settingsSelectors = this.appearance.getSettingsSelectors();
        this.geometry = settingsSelectors.recordingSection;
        // The title uses the section title style in the palette's onSurface color; the warning
        // text below uses BODY_SMALL in the error color.
        this.title = new ParagraphView(context, settingsSelectors.sectionTitle, this.theme.density, (Pools.SimplePool) this.theme.fontResolver, this.theme.palette.onSurface);
        final ParagraphView warningText = new ParagraphView(context, this.appearance.getTypography().get(NativeTypographyRole.BODY_SMALL), this.theme.density, (Pools.SimplePool) this.theme.fontResolver, this.theme.palette.error);
        (this.warning = new FrameLayout(context)).setImportantForAccessibility(2);
        this.warningText = warningText;
        // The text wraps its content and sits at the frame's start-top corner.
        this.warning.addView((View)warningText, new FrameLayout.LayoutParams(-2, -2, 8388659));
        this.setImportantForAccessibility(2);
        this.title.setPaintedTextSurface(new ReverbTextSurfaceSampler(this, (byte)2));
        this.addView((View)this.title);
        final NativeGroupLayout nativeGroupLayout = (NativeGroupLayout) choices.group;
        this.addView(nativeGroupLayout);
        nativeGroupLayout.getClass();
        // Every row except the warning gets a divider above it, so nothing separates the warning
        // from the compression row above it.
        nativeGroupLayout.getContent$app().addView((View)reverbOutputCompressionView, groupedRow(true));
        nativeGroupLayout.getContent$app().addView((View)this.warning, groupedRow(false));
        nativeGroupLayout.getContent$app().addView((View)settingsSilenceView, groupedRow(true));
        nativeGroupLayout.getContent$app().addView((View)settingsNotificationSaveView, groupedRow(true));
        if (view != null) {
            nativeGroupLayout.getContent$app().addView(view, groupedRow(true));
        }
        // Binding here fills the title and warning right away, so a new view never shows empty
        // text.
        this.bind(reverbRecordingPresentation, this.theme);
    }

    /**
     * Rows fill the group's width and wrap their height; the flag controls only the divider above
     * the row.
     */
    public static NativeGroupLayout.LayoutParams groupedRow(final boolean dividerTop) {
        final NativeGroupLayout.LayoutParams nativeGroupLayout$LayoutParams = new NativeGroupLayout.LayoutParams(-1, -2);
        nativeGroupLayout$LayoutParams.setDividerTop(dividerTop);
        return nativeGroupLayout$LayoutParams;
    }

    public final void bind(final ReverbRecordingPresentation reverbRecordingPresentation, final ReverbTheme theme) {
        // getClass() works as a null check before the stored theme is replaced.
        theme.getClass();
        this.theme = theme;
        final DensityWithConverter density = theme.density;
        final Pools.SimplePool fontResolver = (Pools.SimplePool) theme.fontResolver;
        final NativeColorScheme palette = theme.palette;
        this.title.setText(reverbRecordingPresentation.getTitle());
        this.title.setTypography(this.appearance.getSettingsSelectors().sectionTitle, density, fontResolver);
        this.title.animateTextColor(palette.onSurface);
        final String compressionWarning = reverbRecordingPresentation.getCompressionWarning();
        int visibility;
        // A null warning hides the frame (GONE); any warning string makes it VISIBLE.
        if ((visibility = (compressionWarning == null) ? 1 : 0) != 0) {
            visibility = 8;
        }
        else {
            visibility = 0;
        }
        this.warning.setVisibility(visibility);
        String text = compressionWarning;
        // A null warning clears the text, so an earlier warning does not linger in the hidden
        // frame.
        if (compressionWarning == null) {
            text = "";
        }
        this.warningText.setText(text);
        this.warningText.setTypography(this.appearance.getTypography().get(NativeTypographyRole.BODY_SMALL), density, fontResolver);
        this.warningText.animateTextColor(palette.error);
        this.geometry.getClass();
        // The warning gets 14 dp horizontal and 8 dp vertical padding; at density 3 that is 42 and
        // 24 px.
        final int dp = this.dp(14);
        final int dp2 = this.dp(8);
        this.warning.setPadding(dp, dp2, dp, dp2);
    }

    public final int dp(final int n) {
        // Uses the density of the most recently bound theme, so all sizes follow bind.
        return MathKt.roundToInt(n * this.theme.density.density);
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        this.geometry.getClass();
        // The 16 dp side margin and 12 dp top offset must match the values used in onMeasure.
        final int dp = this.dp(16);
        final int titleTop = this.dp(12);
        final int layoutDirection = this.getLayoutDirection();
        final ParagraphView title = this.title;
        final int titleLeft;
        // the title sits at the start edge, mirrored for right-to-left layouts
        if (layoutDirection == 1) {
            titleLeft = this.getWidth() - dp - title.getMeasuredWidth();
        }
        else {
            titleLeft = dp;
        }
        title.layout(titleLeft, titleTop, title.getMeasuredWidth() + titleLeft, title.getMeasuredHeight() + titleTop);
        final int titleBottom = title.getMeasuredHeight() + titleTop;
        // The card starts 12 dp below the title and spans the width between both margins, so it
        // needs no right-to-left mirroring.
        final int groupTop = this.dp(12) + titleBottom;
        final NativeGroupLayout group = (NativeGroupLayout) this.choices.group;
        group.layout(dp, groupTop, this.getWidth() - dp, group.getMeasuredHeight() + groupTop);
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int size = View.MeasureSpec.getSize(widthMeasureSpec);
        this.geometry.getClass();
        // The content width is the total width minus both margins, floored at 0.
        final int n3 = size - this.dp(16) * 2;
        int n4;
        if (n3 < 0) {
            n4 = 0;
        }
        else {
            n4 = n3;
        }
        final int makeMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        // The title may be at most the content width, while the group is forced to exactly that
        // width; both choose their own height.
        this.title.measure(View.MeasureSpec.makeMeasureSpec(n4, Integer.MIN_VALUE), makeMeasureSpec);
        final NativeGroupLayout group = (NativeGroupLayout) this.choices.group;
        group.measure(View.MeasureSpec.makeMeasureSpec(n4, 1073741824), makeMeasureSpec);
        final int n5 = this.dp(12);
        final int titleBottom = this.title.getMeasuredHeight() + n5;
        final int groupTop = this.dp(12) + titleBottom;
        // The height is 12 dp + title + 12 dp + group, with no bottom padding; at density 2, a
        // title of 40 and a group of 300 give 24+40+24+300 = 388.
        final int height = group.getMeasuredHeight() + groupTop;
        this.setMeasuredDimension(View.resolveSize(size, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }
}
