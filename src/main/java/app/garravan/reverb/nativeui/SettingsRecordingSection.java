/*
 * Builds the recording settings block: a title above a grouped list supplied by choices. The
 * constructor appends the compression view, an inset around the note, the silence view and the
 * notification view into the group's content in that order, each with a top divider except the
 * note inset. Measuring and layout share a 16 dp horizontal margin and 12 dp spacing above and
 * below the title, so the two methods must change together.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import java.util.Objects;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.math.MathKt;

public final class SettingsRecordingSection extends ViewGroup {
    public final ParagraphView title;
    public final SettingsAudioChoicesSection choices;
    public final SettingsInsetView warning;
    public ReverbViewEnvironment environment;

    public SettingsRecordingSection(
            Context context,
            SettingsAudioChoicesSection choices,
            SettingsOutputCompressionView compression,
            ParagraphView note,
            SettingsSilenceView silence,
            SettingsNotificationSaveView notification,
            ReverbViewEnvironment environment
    ) {
        super(context);
        this.environment = Objects.requireNonNull(environment);
        this.choices = choices;
        // The title is created here, while the compression, silence and notification views are
        // supplied by the caller.
        title = SettingsSectionLayoutsKt.settingsSectionTitle(context, R.string.recording_settings_title, this.environment);
        // Wraps the note with padding of 14, 8, 14, 8 as passed to the inset view.
        warning = new SettingsInsetView(
                context,
                note,
                14,
                8,
                14,
                8,
                this.environment
        );
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(title);
        // The group must be attached before rows are added to its content.
        addView(choices.getView());
        ReverbGroupLayout choicesView = choices.getView();
        ReverbGroupLayout.LayoutParams params = new ReverbGroupLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        // Only this row and the silence and notification rows set a divider; the warning inset
        // directly below compression is added without one.
        params.dividerTop = true;
        choicesView.content.addView(compression, params);
        choicesView = choices.getView();
        params = new ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        choicesView.content.addView(warning, params);
        choicesView = choices.getView();
        params = new ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.dividerTop = true;
        choicesView.content.addView(silence, params);
        choicesView = choices.getView();
        params = new ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.dividerTop = true;
        choicesView.content.addView(notification, params);
    }

    public final int dp(int value) {
        // Converts with the environment's current density and rounds to the nearest pixel, e.g. 16
        // at density 2.75 gives 44.
        return MathKt.roundToInt(value * environment.textDensity.density);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        SettingsSectionLayoutsKt.placeLogical(this, title, dp(16), dp(12));
        // The group starts below the title plus two 12 dp gaps, e.g. a 40 px title at density 2
        // places it at y = 88.
        int y = title.getMeasuredHeight() + (dp(12) * 2);
        choices.getView().layout(dp(16), y, getWidth() - dp(16), y + choices.getView().getMeasuredHeight());
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Clamped so a view narrower than both margins measures its children at zero width instead
        // of a negative size; a 20 px width at density 2 would otherwise give -44.
        int groupWidth = width - (dp(16) * 2);
        if (groupWidth < 0) {
            groupWidth = 0;
        }
        title.measure(JvmClassMappingKt.atMost(groupWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        // The group is forced to exactly fill the space between the margins, while the title may
        // be narrower.
        choices.getView().measure(JvmClassMappingKt.exact(groupWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        // The requested height repeats the offset used in onLayout: title height, two 12 dp gaps,
        // then the group's height.
        setMeasuredDimension(
                View.resolveSize(width, widthMeasureSpec),
                View.resolveSize(
                        title.getMeasuredHeight() + (dp(12) * 2) + choices.getView().getMeasuredHeight(),
                        heightMeasureSpec
                )
        );
    }
}
