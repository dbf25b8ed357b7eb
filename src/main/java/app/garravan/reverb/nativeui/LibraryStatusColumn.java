/*
 * Shows one library status in a vertically centered column: a loading indicator, a failure message
 * with a retry action, or an empty-library symbol, picked once by the mode given to the
 * constructor. The constructor creates only that mode's children, adds them in a fixed order and
 * calls bind to apply colors, text and the retry callback; bind can run again later to restyle
 * them. onMeasure stacks the children and stores their total height in childrenHeight, which
 * onLayout uses to center the stack, so each layout depends on the measure pass before it.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;

public final class LibraryStatusColumn extends ViewGroup {
    public ReverbViewEnvironment environment;
    public final ReverbIncidentLoadingView loading;
    public final ParagraphView failure;
    public final ReverbLibraryTextAction retryButton;
    public final LibraryEmptySymbol empty;
    /**
     * Sum of the children's measured heights from the latest onMeasure, read by onLayout to center
     * the stack vertically.
     */
    public int childrenHeight;

    public LibraryStatusColumn(
            final Context context,
            ReverbViewEnvironment environment,
            final LibraryBodyMode mode,
            final View anchor,
            final MonotonicFrameClock frameClock,
            final CoroutineScope animationScope,
            final Function0<Unit> restartAction,
            final PermissionContent$$ExternalSyntheticLambda1 retryAction
    ) {
        super(context);
        this.environment = environment;
        // Only one mode's children are built: LOADING makes the spinner, FAILED makes the failure
        // paragraph and retry button, EMPTY makes the symbol; any other mode, null included,
        // leaves all four null and the column empty.
        loading = mode == LibraryBodyMode.LOADING
                ? new ReverbIncidentLoadingView(context, environment.palette.primary, frameClock, animationScope, restartAction, 4f)
                : null;
        failure = mode == LibraryBodyMode.FAILED
                ? this.environment.paragraph(
                        context,
                        context.getString(R.string.recordings_refresh_failed),
                        ReverbTextRole.BODY_MEDIUM,
                        this.environment.palette.onSurfaceVariant
                )
                : null;
        retryButton = mode == LibraryBodyMode.FAILED ? new ReverbLibraryTextAction(context, this.environment, anchor) : null;
        empty = mode == LibraryBodyMode.EMPTY ? new LibraryEmptySymbol(context, this.environment) : null;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        // Add order is the top-to-bottom order used by onLayout, so the retry button sits below
        // the failure text.
        if (loading != null) addView(loading);
        if (failure != null) addView(failure);
        if (retryButton != null) addView(retryButton);
        if (empty != null) addView(empty);
        // Applies the initial colors, the retry label and the retry callback, the same work a
        // later call to bind does.
        bind(this.environment, retryAction);
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList<View> outChildren) {
        int before = outChildren.size();
        super.addChildrenForAccessibility(outChildren);
        // Filtering runs only when super appended entries, the failure paragraph exists and its
        // accessibility node is not present yet.
        if (before == outChildren.size() || failure == null || failure.isAccessibilityNodePresent$app()) return;

        // Hide the failure paragraph from accessibility until its node is present.
        for (int index = outChildren.size() - 1; index >= before; index--) {
            // The loop walks backward over only the entries super just appended, so a removal
            // never shifts an index still to be checked and earlier entries stay untouched.
            if (outChildren.get(index) == failure) {
                outChildren.remove(index);
            }
        }
    }

    /**
     * Stores the new environment and reapplies its palette to whichever children exist: primary
     * for the spinner and retry button, onSurfaceVariant for the failure text; requestLayout makes
     * the column measure again after restyling.
     */
    public final void bind(ReverbViewEnvironment environment, Function0<Unit> retryAction) {
        NativeColorScheme palette = environment.palette;
        int primary = palette.primary;
        this.environment = environment;
        if (loading != null) { loading.setColor(primary); }
        if (failure != null) { environment.bindParagraphStyle(failure, ReverbTextRole.BODY_MEDIUM, palette.onSurfaceVariant); }
        if (retryButton != null) {
            retryButton.bind(environment, getContext().getString(R.string.library_retry), primary, retryAction);
        }
        if (empty != null) { empty.bind(environment); }
        requestLayout();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Height 300 and childrenHeight 100 give y = 100; children taller than the column make y
        // negative, so the stack overflows equally at top and bottom.
        int y = MathKt.roundToInt((getHeight() - childrenHeight) / 2f);
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            // Width 360 and an 80-wide child give x = 140; a child wider than the column gets a
            // negative x.
            int x = MathKt.roundToInt((getWidth() - child.getMeasuredWidth()) / 2f);
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight();
        }
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        boolean boundedHeight = MeasureSpec.getMode(heightSpec) != MeasureSpec.UNSPECIFIED;
        int availableHeight = MeasureSpec.getSize(heightSpec);
        childrenHeight = 0;
        int count = getChildCount();
        for (int index = 0; index < count; index++) {
            View child = getChildAt(index);
            Integer target = null;
            // Spinner and symbol get square targets of 40dp and 84dp scaled by density; other
            // children size themselves.
            if (child == loading) target = MathKt.roundToInt(40f * environment.textDensity.density);
            if (child == empty) target = MathKt.roundToInt(84f * environment.textDensity.density);
            // Height still free below the children measured so far, never negative.
            int remaining = Math.max(0, availableHeight - childrenHeight);
            // Fixed-size children get exactly min(width, target): at density 2 the spinner target
            // is 80, and a 60-pixel-wide column shrinks it to 60.
            int childWidth = target == null
                    ? MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
                    : MeasureSpec.makeMeasureSpec(Math.min(width, target), MeasureSpec.EXACTLY);
            // With a bounded height the target is cut to the remaining space, so a later child can
            // be measured at zero height.
            int childHeight = target != null
                    ? MeasureSpec.makeMeasureSpec(boundedHeight ? Math.min(target, remaining) : target, MeasureSpec.EXACTLY)
                    : boundedHeight
                            ? MeasureSpec.makeMeasureSpec(remaining, MeasureSpec.AT_MOST)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidth, childHeight);
            childrenHeight += child.getMeasuredHeight();
        }
        // resolveSize lets an exact parent spec override the summed height; onLayout then centers
        // within that imposed height.
        setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(childrenHeight, heightSpec));
    }
}
