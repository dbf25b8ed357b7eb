/*
 * Shows the theme setting as a single row: a title at the start and a segmented control filling
 * the rest. The constructor turns each AppThemeMode entry into a labelled segment with an icon and
 * passes the starting mode and both callbacks to the control. onMeasure stores rowHeight and gap
 * for onLayout to use.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.AppThemeMode;
import app.garravan.reverb.R;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import java.util.ArrayList;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

public final class SettingsThemeSection
extends ViewGroup
implements AutoCloseable {
    public final ParagraphView title;
    public final SettingsSegmentedControlView segments;
    /**
     * This is set only in the constructor, and dp and all measurements read it.
     */
    public ReverbViewEnvironment environment;
    public int rowHeight;
    public int gap;

    public SettingsThemeSection(Context context, AppThemeMode themeMode, ReverbViewEnvironment environment, Function0 onAction, Function1 onThemeSelect) {
        super(context);
        this.environment = environment;
        this.title = SettingsSectionLayoutsKt.settingsSectionTitle(context, R.string.theme_title, this.environment);
        EnumEntries modes = AppThemeMode.getEntries();
        // Initial capacity is the entry count when it is known, otherwise 10.
        ArrayList<SettingsSegment> segmentList = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(modes, 10));
        for (Object item : modes) {
            AppThemeMode mode = (AppThemeMode)item;
            String string2 = context.getString(mode.getLabelRes());
            // Icons follow the modes' declaration order: the first three map to ThemeSystem,
            // ThemeLight and ThemeDark, and any further mode would throw
            // NoWhenBranchMatchedException.
            ReverbIcon reverbIcon = switch (mode.ordinal()) {
                case 0 -> ReverbIcon.ThemeSystem;
                case 1 -> ReverbIcon.ThemeLight;
                case 2 -> ReverbIcon.ThemeDark;
                default -> {
                    throw new NoWhenBranchMatchedException();
                }
            };
            segmentList.add(new SettingsSegment(mode, string2, reverbIcon));
        }
        this.segments = new SettingsSegmentedControlView(context, segmentList, themeMode, this.environment, onAction, onThemeSelect);
        this.setImportantForAccessibility(2);
        this.addView(this.title);
        this.addView(this.segments);
    }

    public final int dp(int value) {
        return MathKt.roundToInt(value * this.environment.getTextDensity().density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children are offset vertically from the spare row height and a 12dp top inset;
        // segments start after the title width and the gap.
        SettingsSectionLayoutsKt.placeLogical(this, this.title, this.dp(16), FileProvider$$ExternalSyntheticOutline0.m(this.rowHeight - this.title.getMeasuredHeight(), 2.0F, this.dp(12)));
        SettingsSectionLayoutsKt.placeLogical(this, this.segments, this.dp(16) + this.title.getMeasuredWidth() + this.gap, FileProvider$$ExternalSyntheticOutline0.m(this.rowHeight - this.segments.getMeasuredHeight(), 2.0F, this.dp(12)));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, widthSize - this.dp(16) * 2);
        this.title.measure(NativeChoicesKt.atMost(contentWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        // The gap is 16dp but shrinks to whatever the title leaves. At width 360 and density 1 the
        // inner width is 328, so a 120 title gives gap 16 and segments 192, while a 320 title
        // gives gap 8 and segments 0.
        this.gap = Math.min(this.dp(16), Math.max(0, contentWidth - this.title.getMeasuredWidth()));
        this.segments.measure(NativeChoicesKt.exact(Math.max(0, contentWidth - this.title.getMeasuredWidth() - this.gap)), View.MeasureSpec.makeMeasureSpec(0, 0));
        this.rowHeight = Math.max(this.title.getMeasuredHeight(), this.segments.getMeasuredHeight());
        // Height is 36dp plus the row; with the row starting 12dp down, 24dp is left below it.
        this.setMeasuredDimension(View.resolveSize(widthSize, widthMeasureSpec), View.resolveSize(this.dp(12) * 2 + this.rowHeight + this.dp(12), heightMeasureSpec));
    }

    @Override
    public final void close() {
        this.segments.close();
    }
}
