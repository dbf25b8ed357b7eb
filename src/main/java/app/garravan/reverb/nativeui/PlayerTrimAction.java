/*
 * Wraps one trim action row (an icon or spinner followed by a label) in a ReverbGroupLayout
 * surface and centres that surface in an area at least 48dp on each side. The constructor builds
 * the surface and the row once. bind then restyles both from the current environment and, on the
 * save row, swaps between a glyph and a loading spinner depending on whether a save is running.
 * Touches anywhere in this view are shifted into the row's coordinates and handed to the row, so
 * the padding around the surface also reaches it.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.unit.DensityWithConverter;

public final class PlayerTrimAction extends ViewGroup {
    public final ReverbGroupLayout surface;
    public final PlayerTrimActionRow row;
    public final boolean savingAction;
    public ReverbViewEnvironment environment;

    public PlayerTrimAction(
            Context context,
            ReverbViewEnvironment environment,
            View sourceView,
            boolean savingAction,
            MonotonicFrameClock frames,
            CoroutineScope scope,
            Function0<Unit> action
    ) {
        super(context);
        this.environment = environment;
        this.savingAction = savingAction;
        surface = new ReverbGroupLayout(context, 14f);
        row = new PlayerTrimActionRow(context, this.environment, sourceView, savingAction, frames, scope, action);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        surface.content.addView(row, new ReverbGroupLayout.LayoutParams(-2, -2));
        addView(surface);
    }

    public void bind(
            ReverbViewEnvironment environment,
            String owner,
            boolean enabled,
            boolean saving,
            Function0<Unit> action
    ) {
        NativeColorScheme palette = environment.palette;
        DensityWithConverter textDensity = environment.textDensity;
        // The density is compared before the environment is replaced, because a change in text
        // density changes the 48dp minimum used in onMeasure and so needs a new layout pass.
        boolean densityChanged = this.environment.textDensity.density != textDensity.density;
        this.environment = environment;
        if (densityChanged) requestLayout();
        int primary = savingAction ? palette.secondaryContainer : palette.surfaceContainerHigh;
        surface.setPalette(primary, 0);
        // Whether this is the save row is read from the row itself, not from savingAction, and it
        // picks the icon, the content colour and the label.
        boolean save = row.save;
        // The row keeps its own environment reference, so its density is checked and relaid out on
        // its own.
        boolean rowDensityChanged = row.environment.textDensity.density != textDensity.density;
        row.environment = environment;
        if (rowDensityChanged) row.requestLayout();
        row.owner = owner;
        row.action = action;
        row.setEnabled(enabled);
        row.setFocusable(enabled);
        int content = save ? palette.onSecondaryContainer : palette.onSurface;
        if (save && saving) {
            // While saving, a loading spinner takes the place of the glyph.
            PlayerGlyph glyph = row.glyph;
            if (glyph != null) row.removeView(glyph);
            row.glyph = null;
            ReverbIncidentLoadingView spinner = row.spinner;
            // The spinner is created only when missing and is inserted at child index 0, the slot
            // the glyph otherwise takes.
            if (spinner == null) {
                spinner = new ReverbIncidentLoadingView(row.getContext(), content, row.frames,
                        row.scope, row.durationScale, 2f);
                row.addView(spinner, 0);
                row.spinner = spinner;
            }
            spinner.setColor(content);
        } else {
            ReverbIncidentLoadingView spinner = row.spinner;
            if (spinner != null) row.removeView(spinner);
            row.spinner = null;
            PlayerGlyph glyph = row.glyph;
            // A glyph is built only when none exists, and its icon (Save or Close) is fixed from
            // the save flag at that moment.
            if (glyph == null) {
                glyph = new PlayerGlyph(row.getContext(), environment,
                        save ? ReverbIcon.Save : ReverbIcon.Close);
                row.addView(glyph, 0);
                row.glyph = glyph;
            }
            glyph.bind(environment, content);
        }
        // The cancel text is used for the non-save row, and the save row shows the saving text
        // during a save. Example: save=true and saving=false selects trim_save_copy.
        String text = row.getContext()
                .getString(!save ? R.string.cancel : saving ? R.string.trim_saving : R.string.trim_save_copy);
        row.label.setText(text);
        environment.bindParagraphStyle(row.label, ReverbTextRole.LABEL_LARGE, content);
        row.indication.updateColor(content);
        // This runs last, after owner, action and the enabled state have been set on the row.
        row.bindInput$2();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A copy is offset so the caller's event keeps its coordinates, and finally recycles the
        // copy even if dispatch throws.
        MotionEvent local = MotionEvent.obtain(event);
        // Both offsets are subtracted to reach row-local coordinates. Example: a touch at (30,20),
        // with the surface at (4,4) and the row at (10,6), reaches the row at (16,10).
        local.offsetLocation(-surface.getLeft() - row.getLeft(), -surface.getTop() - row.getTop());
        try {
            return row.dispatchTouchEvent(local);
        } finally {
            local.recycle();
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        surface.measure(widthSpec, heightSpec);
        // The minimum applies to both dimensions. At density 2.0 it is 96px, so a 70x40 surface
        // still requests 96x96 before resolveSize applies the parent's spec.
        int minimum = MathKt.roundToInt(environment.textDensity.density * 48f);
        setMeasuredDimension(
                View.resolveSize(Math.max(minimum, surface.getMeasuredWidth()), widthSpec),
                View.resolveSize(Math.max(minimum, surface.getMeasuredHeight()), heightSpec)
        );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // If the surface is larger than this view, x and y go negative and it spills evenly on
        // both sides; setClipChildren(false) keeps it from being cut off.
        int x = MathKt.roundToInt((getWidth() - surface.getMeasuredWidth()) / 2f);
        int y = MathKt.roundToInt((getHeight() - surface.getMeasuredHeight()) / 2f);
        surface.layout(x, y, x + surface.getMeasuredWidth(), y + surface.getMeasuredHeight());
    }
}
