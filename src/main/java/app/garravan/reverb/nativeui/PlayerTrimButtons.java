/*
 * Places a cancel and a save trim action side by side against the end edge, both built with the
 * same source view, frame clock, scope and action. Measuring does cancel first, then gives save
 * the width left after cancel and an 8dp gap. Layout puts save flush with the end and cancel just
 * before it, mirrored in right-to-left layouts. The measured width is the spec's size, and the
 * height is that of the taller button.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;

public final class PlayerTrimButtons extends ViewGroup {
    public final PlayerTrimAction cancel;
    public final PlayerTrimAction save;
    public ReverbViewEnvironment environment;

    public PlayerTrimButtons(
            Context context,
            ReverbViewEnvironment environment,
            View sourceView,
            MonotonicFrameClock frames,
            CoroutineScope scope,
            Function0<Unit> action
    ) {
        super(context);
        this.environment = environment;
        cancel = new PlayerTrimAction(context, this.environment, sourceView, false, frames, scope, action);
        save = new PlayerTrimAction(context, this.environment, sourceView, true, frames, scope, action);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        addView(cancel);
        addView(save);
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int childWidthSpec = ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost(width);
        int childHeightSpec = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? heightSpec : ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost(View.MeasureSpec.getSize(heightSpec));
        cancel.measure(childWidthSpec, childHeightSpec);
        int gap = MathKt.roundToInt(8f * environment.getTextDensity().density);
        // The width left for save is floored at 0. Example: width 360px, cancel 120px and density
        // 2 (a 16px gap) leave 224px.
        int saveWidthSpec = ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost(Math.max(0, width - cancel.getMeasuredWidth() - gap));
        int saveHeightSpec = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? heightSpec : ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost(View.MeasureSpec.getSize(heightSpec));
        save.measure(saveWidthSpec, saveHeightSpec);
        setMeasuredDimension(
                width,
                View.resolveSize(Math.max(cancel.getMeasuredHeight(), save.getMeasuredHeight()), heightSpec)
        );
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Cancel's start is worked back from the end, using the same 8dp gap as onMeasure.
        // Example: width 360, cancel 120, gap 16 and save 150 put cancel at 74 and save at 210.
        place(cancel, getWidth() - cancel.getMeasuredWidth() - MathKt.roundToInt(8f * environment.getTextDensity().density) - save.getMeasuredWidth());
        place(save, getWidth() - save.getMeasuredWidth());
    }

    private void place(View child, int start) {
        // Starts are measured from the start edge and mirrored in RTL. Example: start 210 for a
        // 150px child in a 360px view gives left 0.
        int left = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? getWidth() - start - child.getMeasuredWidth() : start;
        int top = MathKt.roundToInt((getHeight() - child.getMeasuredHeight()) / 2f);
        child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }
}
