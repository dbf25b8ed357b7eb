/*
 * Hosts the repository row in a tonal rounded group and restyles the row's parts from an
 * appearance. setAppearance first lets the row apply the appearance itself, then sets the icon
 * tint, title and label typography and colors, the title text and the indication color, so the
 * values set here win. The constructor adds the row before calling setAppearance, so the first
 * layout already sees a styled row.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.garravan.reverb.R;

import kotlin.ULong;

import garravan.ui.graphics.Color;
import garravan.ui.graphics.ColorKt;
import garravan.ui.text.TextStyle;
import garravan.ui.text.font.PlatformFontResolver;
import garravan.ui.unit.DensityWithConverter;

public final class AboutRepositoryCard extends ViewGroup {
    public final @NonNull ReverbGroupLayout group;
    public final @NonNull AboutRepositoryRow row;

    public AboutRepositoryCard(@NonNull Context context, @NonNull AboutContentAppearance appearance, @NonNull kotlin.jvm.functions.Function0<kotlin.Unit> onOpen) {
        super(context);
        group = new ReverbGroupLayout(context, 20.0f);
        row = new AboutRepositoryRow(context, appearance, onOpen);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        group.content.addView(row, new ReverbGroupLayout.LayoutParams(-1, -2));
        addView(group);
        // Styling happens after the row is attached to the group's content, so the requestLayout
        // at the end reaches a row that is in the hierarchy.
        setAppearance(appearance);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        group.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(group.getMeasuredWidth(), group.getMeasuredHeight());
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        group.layout(0, 0, getWidth(), getHeight());
    }

    public final void setAppearance(@NonNull AboutContentAppearance appearance) {
        var palette = appearance.getPalette();
        // The background uses the highest surface-container color through aboutTonalColor with
        // 6.0f.
        group.setPalette(
            ReverbAboutContentViewKt.aboutTonalColor(
                palette.surfaceContainerHighest,
                palette,
                6.0f
            ),
            0
        );
        row.setAppearance$app(appearance);
        var githubGlyph = row.getIcon$app();
        githubGlyph.icon.setTint(palette.onSurface);
        // The glyph draws the icon in onDraw, so it is redrawn for the new tint to show.
        githubGlyph.invalidate();
        var title = row.getTitle$app();
        TextStyle titleSmall = appearance.getTitleSmall();
        DensityWithConverter density = appearance.getDensity();
        PlatformFontResolver fontResolver = appearance.getFontResolver();
        title.setTypography(titleSmall, density, fontResolver);
        long titleColor = titleSmall.getColor();
        // An unspecified title color falls back to the repository content color.
        title.setTextColor(
            titleColor != garravan.ui.graphics.Matrix.Color(0f, 0f, 0f, 0f, garravan.ui.graphics.colorspace.ColorSpaces.Unspecified)
                ? ColorKt.toArgb_2YUtA_w(titleColor)
                : ReverbAboutRepositoryColorKt.reverbAboutRepositoryContentColor(palette)
        );
        var label = row.getLabel$app();
        label.setTypography(appearance.getBodySmall(), density, fontResolver);
        label.setTextColor(palette.onSurfaceVariant);
        String repositoryText = row.getContext().getResources().getString(R.string.github_repo);
        // The title text is reset from the github_repo resource on every appearance change.
        title.setText(repositoryText);
        // The indication color is the same repository content color that the title falls back to.
        row.getIndication$app().updateColor(ReverbAboutRepositoryColorKt.reverbAboutRepositoryContentColor(palette));
        // The new typography can change the row's height, so a fresh measure is requested.
        row.requestLayout();
    }
}
