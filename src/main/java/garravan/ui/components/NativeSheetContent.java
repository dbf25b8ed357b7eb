/*
 * A sheet's content view that stacks a header wrapping the title, an optional body, optional
 * merged actions and an optional overflow footer. onMeasure walks down the stack, sizing each part
 * against the height left and recording where each starts in topHeader, topBody and topActions;
 * onLayout only places children at those offsets, so it depends on a preceding measure pass. The
 * style's density and recipe supply every padding and gap.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.reverb.WaveformContainer;
import garravan.ui.text.view.ParagraphView;

public final class NativeSheetContent extends ViewGroup {
    public NativeMergedActionLayout actions;
    public View body;
    public final WaveformContainer header;
    public final ParagraphView titleView;
    public NativeActionSheetStyle style;
    public View overflowFooter;
    public int measuredNonFooterHeight;
    public int topHeader;
    public int topBody;
    public int topActions;

    public NativeSheetContent(Context context, final NativeActionSheetStyle style, String title, final kotlin.jvm.functions.Function0<kotlin.Unit> onAction, final kotlin.jvm.functions.Function0<kotlin.Unit> onDismiss) {
        super(context);
        this.style = style;
        ParagraphView paragraphView = new ParagraphView(context, style.getTitleStyle(), style.getTextDensity(), style.getSharedFontResolver(), style.getPalette().title);
        paragraphView.setText(title);
        this.titleView = paragraphView;
        this.header = new WaveformContainer(context, this.titleView);
        setClipChildren(false);
        setClipToPadding(false);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so this container is not reported itself; turning
        // off child clipping lets children draw past its bounds.
        setImportantForAccessibility(2);
        addView(this.header);
        NativeModalTextSurface.INSTANCE.bindTree(this.titleView);
    }

    public final NativeStandardIconButtonView getClose() {
        return null;
    }

    public final ParagraphView getTitleView() {
        return this.titleView;
    }

    public final int getMeasuredNonFooterHeight() {
        return this.measuredNonFooterHeight;
    }

    public final void setOverflowFooter(View footer) {
        // Removing the old footer first keeps only one footer in the view tree; passing null just
        // clears it.
        View previous = this.overflowFooter;
        if (previous != null) {
            removeView(previous);
        }
        this.overflowFooter = footer;
        if (footer != null) {
            addView(footer);
        }
    }

    private final float getDensity() {
        return this.style.getTextDensity().density;
    }

    public final float getMinimumTouchTargetPx() {
        // 48 dp in pixels; at density 2.5 that is 120 px.
        return 48.0f * getDensity();
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        // Side padding is taken from both edges: with 16 dp at density 2, a 400 px width leaves
        // 400 - 2 × 32 = 336 px.
        int contentWidth = Math.max(0, size - MathKt.roundToInt(this.style.getRecipe().getHorizontalPaddingDp() * getDensity()) * 2);
        boolean heightBounded = View.MeasureSpec.getMode(heightMeasureSpec) != 0;
        // An unspecified height (mode 0) makes the height unbounded, with Integer.MAX_VALUE as the
        // budget.
        int availableHeight = heightBounded ? View.MeasureSpec.getSize(heightMeasureSpec) : Integer.MAX_VALUE;
        boolean bodyOnly = this.body != null && this.actions == null;
        NativeMergedActionLayout mergedActions = this.actions;
        // No bottom padding for a lone body or when the actions act as a footer.
        int bottomPadding = !bodyOnly && (mergedActions == null || !mergedActions.isActionFooter) ? Math.min(MathKt.roundToInt(this.style.getRecipe().getBottomPaddingDp() * getDensity()), availableHeight) : 0;
        // Bottom padding is reserved first and capped by the available height, and top padding is
        // then clamped to what is left; a 100 px bound with 150 px of bottom padding leaves 0 for
        // everything else.
        int remaining = Math.max(0, availableHeight - bottomPadding);
        int topPadding = RangesKt.coerceIn(MathKt.roundToInt(this.style.getRecipe().getTopPaddingDp() * getDensity()), 0, remaining);
        this.topHeader = topPadding;
        remaining -= topPadding;
        // Header, body and actions all get exactly
        // contentWidth, and AT_MOST the remaining height when bounded, otherwise UNSPECIFIED.
        int contentWidthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
        int headerHeightSpec = heightBounded ? View.MeasureSpec.makeMeasureSpec(remaining, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        WaveformContainer headerView = this.header;
        headerView.measure(contentWidthSpec, headerHeightSpec);
        int measuredHeight = headerView.getMeasuredHeight() + topPadding;
        remaining -= headerView.getMeasuredHeight();
        // Each gap is capped at the remaining height, so gaps shrink before children are squeezed.
        int bodyGap = Math.min(MathKt.roundToInt(this.style.getRecipe().getBodyGapDp() * getDensity()), remaining);
        measuredHeight += bodyGap;
        remaining -= bodyGap;
        this.topBody = measuredHeight;
        View view = this.body;
        if (view != null) {
            view.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), heightBounded ? View.MeasureSpec.makeMeasureSpec(remaining, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            measuredHeight += view.getMeasuredHeight();
            remaining -= view.getMeasuredHeight();
        }
        // A lone body gets no actions gap; topActions is recorded even without actions because the
        // footer is placed from it.
        int actionsGap = bodyOnly ? 0 : Math.min(MathKt.roundToInt(this.style.getRecipe().getActionsGapDp() * getDensity()), remaining);
        measuredHeight += actionsGap;
        remaining -= actionsGap;
        this.topActions = measuredHeight;
        NativeMergedActionLayout actionLayout = this.actions;
        if (actionLayout != null) {
            actionLayout.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY), heightBounded ? View.MeasureSpec.makeMeasureSpec(remaining, View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            measuredHeight += actionLayout.getMeasuredHeight();
        }
        // Height without the footer, bottom padding included, as returned by
        // getMeasuredNonFooterHeight.
        this.measuredNonFooterHeight = measuredHeight + bottomPadding;
        View footer = this.overflowFooter;
        if (footer != null) {
            // The footer spans the full width, outside the side padding, and is measured with no
            // height limit, so the remaining budget does not constrain it.
            footer.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            measuredHeight += footer.getMeasuredHeight();
        }
        // resolveSize keeps the total within an AT_MOST bound and returns the given size for
        // EXACTLY.
        setMeasuredDimension(size, View.resolveSize(measuredHeight + bottomPadding, heightMeasureSpec));
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int roundToInt = MathKt.roundToInt(this.style.getRecipe().getHorizontalPaddingDp() * getDensity());
        WaveformContainer headerView = this.header;
        headerView.layout(roundToInt, this.topHeader, roundToInt + headerView.getMeasuredWidth(), this.topHeader + headerView.getMeasuredHeight());
        View view = this.body;
        if (view != null) {
            view.layout(roundToInt, this.topBody, roundToInt + view.getMeasuredWidth(), this.topBody + view.getMeasuredHeight());
        }
        NativeMergedActionLayout actionLayout = this.actions;
        if (actionLayout != null) {
            actionLayout.layout(roundToInt, this.topActions, roundToInt + actionLayout.getMeasuredWidth(), this.topActions + actionLayout.getMeasuredHeight());
        }
        View footer = this.overflowFooter;
        if (footer != null) {
            // The footer starts at topActions and covers the whole width, not the padded content
            // width.
            footer.layout(0, this.topActions, getWidth(), this.topActions + footer.getMeasuredHeight());
        }
    }
}
