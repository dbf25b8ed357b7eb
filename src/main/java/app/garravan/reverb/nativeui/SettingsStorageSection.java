/*
 * Builds the storage settings block: a section title above a surface that holds the StorageBody
 * with path text and reset, choose and move actions. The constructor wires the callbacks into the
 * action views and ends with bind, the same call that pushes in later state or environment
 * changes. StorageBody reads state and dp from this object during its own passes, so both must be
 * current before layout. close releases the three action views.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import app.garravan.reverb.NativeSettingsSectionsExternalSyntheticLambda0;
import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;


import app.garravan.reverb.R;

import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

public final class SettingsStorageSection
extends ViewGroup
implements AutoCloseable {
    public final ParagraphView title;
    public final ReverbGroupLayout surface;
    public final SettingsStorageActionView move;
    public final SettingsStorageActionView choose;
    public final SettingsStorageActionView reset;
    public final ParagraphView path;
    public ReverbViewEnvironment environment;
    public SettingsStorageState state;

    public SettingsStorageSection(Context context, SettingsStorageState state, ReverbViewEnvironment environment, Function0 onAction, NativeSettingsSectionsExternalSyntheticLambda0 onReset, Function0 onChoose, Function0 onMove) {
        super(context);
        this.environment = environment;
        this.state = state;
        this.title = SettingsSectionLayoutsKt.settingsSectionTitle(context, R.string.storage_settings_title, this.environment);
        this.surface = new ReverbGroupLayout(context, 20.0f);
        this.path = this.environment.paragraph(context, state.getPathText(), ReverbTextRole.BODY_LARGE, this.environment.getPalette().onSurfaceVariant);
        ReverbViewEnvironment reverbViewEnvironment = this.environment;
        String string2 = context.getString(R.string.default_folder);
        // onReset arrives as a different lambda type and is cast to Function0 to match the other
        // actions.
        this.reset = new SettingsStorageActionView(context, reverbViewEnvironment, ReverbIcon.Reset, string2, onAction, (Function0) onReset);
        ReverbViewEnvironment reverbViewEnvironment2 = this.environment;
        String string3 = context.getString(R.string.choose_folder);
        this.choose = new SettingsStorageActionView(context, reverbViewEnvironment2, ReverbIcon.Folder, string3, onAction, onChoose);
        ReverbViewEnvironment reverbViewEnvironment3 = this.environment;
        String string4 = context.getString(R.string.move_recordings);
        // Move has no icon and passes null where the other two pass one.
        this.move = new SettingsStorageActionView(context, reverbViewEnvironment3, null, string4, onAction, onMove);
        SettingsStorageSection$StorageBody body = new SettingsStorageSection$StorageBody(this, context);
        // Value 2 keeps this container itself out of accessibility while its children stay
        // reachable.
        this.setImportantForAccessibility(2);
        body.addView(this.path);
        body.addView(this.reset);
        body.addView(this.choose);
        body.addView(this.move);
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        ReverbGroupLayout.LayoutParams contentParams = new ReverbGroupLayout.LayoutParams(-1, -2);
        this.surface.content.addView(body, contentParams);
        this.addView(this.title);
        this.addView(this.surface);
        this.bind(state, this.environment);
    }

    public final void bind(SettingsStorageState state, ReverbViewEnvironment environment) {
        this.state = state;
        this.environment = environment;
        SettingsSectionLayoutsKt.bindSectionTitle(this.title, this.environment);
        this.path.setText(state.getPathText());
        this.environment.bindParagraphStyle(this.path, ReverbTextRole.BODY_LARGE, this.environment.getPalette().onSurfaceVariant);
        this.surface.setPalette(this.environment.getPalette().surfaceContainerLow, this.environment.getPalette().getBorder());
        // 0 is VISIBLE and 8 is GONE, so reset shows only when a custom directory is set, matching
        // the row that StorageBody measures.
        this.reset.setVisibility(state.getHasCustomDirectory() ? 0 : 8);
        this.reset.bind(this.environment, true);
        this.choose.bind(this.environment, true);
        // Reset and choose always get true, while move gets true only when moving is possible and
        // settings are not being persisted.
        this.move.bind(this.environment, state.getCanMove() && !state.getSettingsPersisting());
        // This is needed because the path text, reset visibility and the body's row layout all
        // depend on the new state.
        this.requestLayout();
    }

    public final int dp(int value) {
        // The result is rounded to the nearest pixel using the environment's density, e.g. 10 at
        // density 2.625 gives 26.25 and so 26.
        return MathKt.roundToInt(value * this.environment.getTextDensity().density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // In RTL (direction 1) the title is mirrored so its right edge sits 16dp from the right.
        int contentStart = this.getLayoutDirection() == 1 ? this.getWidth() - this.dp(16) - this.title.getMeasuredWidth() : this.dp(16);
        this.title.layout(contentStart, this.dp(12), contentStart + this.title.getMeasuredWidth(), this.dp(12) + this.title.getMeasuredHeight());
        // The surface top is 12dp above the title, 12dp below it, plus 4dp; e.g. a 20px title at
        // density 1 puts it at 48.
        int top2 = this.dp(12) * 2 + this.title.getMeasuredHeight() + this.dp(4);
        this.surface.layout(this.dp(16), top2, this.getWidth() - this.dp(16), this.surface.getMeasuredHeight() + top2);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = Math.max(0, widthSize - this.dp(16) * 2);
        this.title.measure(NativeChoicesKt.atMost(contentWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        this.surface.measure(NativeChoicesKt.exact(contentWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        // Height adds 8dp where layout leaves only 4dp above the surface, so 4dp remains below it.
        int height = this.dp(12) * 2 + this.title.getMeasuredHeight() + this.dp(4) * 2 + this.surface.getMeasuredHeight();
        this.setMeasuredDimension(View.resolveSize(widthSize, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }

    @Override
    public final void close() {
        this.reset.close();
        this.choose.close();
        this.move.close();
    }
}
