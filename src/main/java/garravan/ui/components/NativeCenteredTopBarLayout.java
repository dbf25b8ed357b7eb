/*
 * Lays out three child views in one toolbar row. onMeasure sets an edge padding for the navigation
 * and action children and measures them first. The title then gets whatever width lies between
 * their padded bands. Padding, band widths and the logical bar height are stored in fields that
 * onLayout reads back without measuring again, so layout always uses the last measure pass. Layout
 * centers the title across the whole width and nudges it to clear the bands. It mirrors every
 * horizontal position for right-to-left and records the direction it used, so a later direction
 * change triggers a fresh layout.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

/**
 * Toolbar layout that places the navigation and action views in padded bands at either edge and
 * centers the title across the full width, shifting it only as far as needed to clear those bands.
 */
public final class NativeCenteredTopBarLayout extends ViewGroup {

    /**
     * Pixels per dp, read by dp() and by the style's compact height; assigning it does not request
     * layout on its own.
     */
    public float density;
    public final View navigationView;
    public final View titleView;
    public final View actionView;
    public NativeToolbarStyle toolbarStyle;
    /**
     * The constructor sets this to true and it is final, so the compact edge inset, compact bar
     * height and compact vertical centering of the side children are selected.
     */
    public final boolean useCompactActions;

    /**
     * Set in onMeasure to the larger of the style height and the title's measured height; it can
     * exceed the final view height when the parent constrains it.
     */
    public int logicalHeight;

    /**
     * Navigation band: the edge padding, and the child width plus that padding capped at the
     * measured width; both come from onMeasure.
     */
    public int navigationPadding;
    public int navigationWrapperWidth;

    /**
     * Title band: padding applied on both sides, and the padded title width capped at the space
     * left between the side bands.
     */
    public int titlePadding;
    public int titleWrapperWidth;

    /**
     * Action band, built like the navigation band, with its padding on the outer edge.
     */
    public int actionPadding;
    public int actionWrapperWidth;

    /**
     * When true, compact side children are measured at a fixed 48dp height with widths that follow
     * their content, instead of as a fixed 46dp square.
     */
    public boolean measureCompactActionsNaturally;

    public NativeCenteredTopBarLayout(Context context, float density, View navigationView, View titleView,
            View actionView, NativeToolbarStyle toolbarStyle) {
        super(context);
        this.density = density;
        this.navigationView = navigationView;
        this.titleView = titleView;
        this.actionView = actionView;
        this.toolbarStyle = toolbarStyle;
        useCompactActions = true;
        // Only the layout itself is left out of accessibility; its children are still reported
        // individually.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Children are not clipped to their own bounds or to padding; draw() still clips
        // everything to this view's rectangle.
        setClipChildren(false);
        setClipToPadding(false);
        // Children are added as navigation, title, action, so the action child draws last and sits
        // over the others where they overlap.
        addView(getNavigation());
        addView(getTitle());
        addView(getDone());
    }

    /** Clips drawing to the view's own bounds. */
    @Override
    public final void draw(Canvas canvas) {
        // Restoring to the saved count in finally keeps the clip from leaking into later drawing
        // on the same canvas, even if drawing throws.
        int checkpoint = canvas.save();
        try {
            canvas.clipRect(0, 0, getWidth(), getHeight());
            super.draw(canvas);
        } finally {
            canvas.restoreToCount(checkpoint);
        }
    }

    private final View getNavigation() {
        return navigationView;
    }

    private final View getTitle() {
        return titleView;
    }

    private final View getDone() {
        return actionView;
    }

    public final boolean getMeasureCompactActionsNaturally() {
        return measureCompactActionsNaturally;
    }

    public final void setMeasureCompactActionsNaturally(boolean measureCompactActionsNaturally) {
        // An unchanged value returns early with no layout pass; a real change switches the
        // measuring branch, so layout is requested.
        if (this.measureCompactActionsNaturally == measureCompactActionsNaturally) {
            return;
        }
        this.measureCompactActionsNaturally = measureCompactActionsNaturally;
        requestLayout();
    }

    public final View getNavigationView() {
        return navigationView;
    }

    public final View getTitleView() {
        return titleView;
    }

    public final View getActionView() {
        return actionView;
    }

    /**
     * Direction used by the last onLayout; before any layout it is 0, the left-to-right constant.
     */
    public int laidOutDirection;

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // A new pass is needed only when the direction differs from the one last laid out, because
        // every horizontal position is mirrored from it.
        if (layoutDirection != laidOutDirection) {
            requestLayout();
        }
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        // Recording the direction first lets onRtlPropertiesChanged compare against the direction
        // this pass actually used.
        laidOutDirection = getLayoutDirection();
        boolean rtl = laidOutDirection == View.LAYOUT_DIRECTION_RTL;
        int availableWidth = getWidth();
        int availableHeight = logicalHeight;

        // Wrapper widths were computed in onMeasure and are reused here without re-measuring.
        int navigationWrapper = navigationWrapperWidth;
        int doneWrapper = actionWrapperWidth;

        // Left-to-right, the navigation band starts at 0 and the action band ends at the right
        // edge; with width 1080 and an action band of 150, the action band starts at 930, or at 0
        // when mirrored.
        int navHorizontalOffset = rtl ? availableWidth - navigationWrapper : 0;
        int doneHorizontalOffset = availableWidth - doneWrapper;
        if (rtl) {
            doneHorizontalOffset = availableWidth - doneHorizontalOffset - doneWrapper;
        }

        // Each child is centered vertically within the logical toolbar height.
        int navVerticalOffset = (availableHeight - getNavigation().getMeasuredHeight()) / 2;
        int titleVerticalOffset = (availableHeight - getTitle().getMeasuredHeight()) / 2;
        int doneVerticalOffset = (availableHeight - getDone().getMeasuredHeight()) / 2;
        // The logical toolbar itself is centered within the view's actual height.
        int verticalInset = (getHeight() - logicalHeight) / 2;

        // Center the title block in the full width; if it starts before the start floor, push it
        // to the floor, otherwise pull it back so it ends before the done wrapper band.
        int minStart = Math.max(dp(toolbarStyle.getCenteredTitleStartDp()), navigationWrapper);
        int titleHorizontalOffset = MathKt.roundToInt(0.5f * (availableWidth - titleWrapperWidth));
        if (titleHorizontalOffset < minStart) {
            titleHorizontalOffset += minStart - titleHorizontalOffset;
        } else {
            int endLimit = titleHorizontalOffset + titleWrapperWidth;
            int maxEnd = availableWidth - doneWrapper;
            if (endLimit > maxEnd) {
                titleHorizontalOffset += maxEnd - endLimit;
            }
        }
        // Mirroring comes after clamping, so the floor and end limit count from the leading and
        // trailing edges in either direction; 280 becomes 1080 - 280 - 400 = 400.
        if (rtl) {
            titleHorizontalOffset = availableWidth - titleHorizontalOffset - titleWrapperWidth;
        }

        int navigationLeftOffset = navHorizontalOffset;
        int titleLeftOffset = titleHorizontalOffset;
        int doneLeftOffset = doneHorizontalOffset;

        // Compact actions are centered vertically within the compact bar height, clamped to the view height.
        int naturalBarHeight = Math.min(getHeight(), toolbarStyle.compactHeightPx(density));

        // The child sits inside its band at the padding from the outer edge: at navigationPadding
        // left-to-right, and at width minus child width minus padding right-to-left.
        int navChildLeft = navigationLeftOffset
                + (rtl ? navigationWrapperWidth - getNavigation().getMeasuredWidth() - navigationPadding
                : navigationPadding);
        int navChildTop;
        if (useCompactActions) {
            // Compact side children are centered in naturalBarHeight from the view's top, without
            // verticalInset, so they stay on the compact bar even when a tall title makes
            // logicalHeight larger.
            navChildTop = MathKt.roundToInt((naturalBarHeight - getNavigation().getMeasuredHeight()) / 2f);
        } else {
            navChildTop = navVerticalOffset + verticalInset;
        }
        getNavigation().layout(
                navChildLeft,
                navChildTop,
                navChildLeft + getNavigation().getMeasuredWidth(),
                navChildTop + getNavigation().getMeasuredHeight());

        // The title child starts titlePadding inside its band, measured from the leading edge.
        int titleChildLeft = titleLeftOffset
                + (rtl ? titleWrapperWidth - getTitle().getMeasuredWidth() - titlePadding : titlePadding);
        int titleChildTop = titleVerticalOffset + verticalInset;
        getTitle().layout(
                titleChildLeft,
                titleChildTop,
                titleChildLeft + getTitle().getMeasuredWidth(),
                titleChildTop + getTitle().getMeasuredHeight());

        // The action band keeps its padding on the outer edge: left-to-right the child starts at
        // the band start, and right-to-left it starts actionPadding from the left edge.
        int doneChildLeft = doneLeftOffset
                + (rtl ? actionWrapperWidth - getDone().getMeasuredWidth()
                : 0);
        int doneChildTop;
        if (useCompactActions) {
            doneChildTop = MathKt.roundToInt((naturalBarHeight - getDone().getMeasuredHeight()) / 2f);
        } else {
            doneChildTop = verticalInset + doneVerticalOffset;
        }
        getDone().layout(
                doneChildLeft,
                doneChildTop,
                doneChildLeft + getDone().getMeasuredWidth(),
                doneChildTop + getDone().getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is taken as given whatever the spec mode, and becomes the measured width.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // An unspecified height becomes Integer.MAX_VALUE as a marker and is turned back into an
        // unspecified spec for the children; any other height bounds them with AT_MOST.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : MeasureSpec.getSize(heightMeasureSpec);
        int heightSpec = height == Integer.MAX_VALUE
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);

        float edgeDp = useCompactActions ? toolbarStyle.getCompactEdgeInsetDp() : toolbarStyle.getCenteredPaddingDp();
        // Both side paddings must be set before measuring, since the width limits below subtract
        // them; at density 3 an inset of 16dp gives 48px.
        navigationPadding = dp(edgeDp);
        actionPadding = dp(edgeDp);

        if (useCompactActions && measureCompactActionsNaturally) {
            // Fixed-height touch target; widths follow the children's content.
            int iconSpec = MeasureSpec.makeMeasureSpec(dp(Math.max(46f, 48f)), MeasureSpec.EXACTLY);
            getNavigation().measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, width - navigationPadding - actionPadding),
                            MeasureSpec.AT_MOST),
                    iconSpec);
            // The action child is measured after the navigation child because its limit subtracts
            // the navigation width; width 1080, paddings of 48 and a 144-wide navigation child
            // leave up to 840px.
            getDone().measure(
                    MeasureSpec.makeMeasureSpec(
                            Math.max(0, width - navigationPadding - getNavigation().getMeasuredWidth() - actionPadding),
                            MeasureSpec.AT_MOST),
                    iconSpec);
        } else if (useCompactActions) {
            // Square fixed-size touch target.
            int iconSpec = MeasureSpec.makeMeasureSpec(dp(46f), MeasureSpec.EXACTLY);
            getNavigation().measure(iconSpec, iconSpec);
            getDone().measure(iconSpec, iconSpec);
        } else {
            getNavigation().measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - navigationPadding), MeasureSpec.AT_MOST),
                    heightSpec);
            getDone().measure(
                    MeasureSpec.makeMeasureSpec(Math.max(0, width - actionPadding), MeasureSpec.AT_MOST),
                    heightSpec);
        }

        // Each wrapper is the child's measured width plus its edge padding, capped at the available width.
        navigationWrapperWidth = Math.min(width, getNavigation().getMeasuredWidth() + navigationPadding);
        actionWrapperWidth = Math.min(width, getDone().getMeasuredWidth() + actionPadding);

        // Title padding does not depend on the compact flag and counts twice, once per side.
        titlePadding = dp(toolbarStyle.getCenteredPaddingDp());

        // titleAvailable: the width of the band between the two wrapper bands.
        int titleAvailable = Math.max(0, width - navigationWrapperWidth - actionWrapperWidth);

        // With titleAvailable 780 and titlePadding 48 the title may use at most 684px, and a 300px
        // title gives a band of 396.
        getTitle().measure(
                MeasureSpec.makeMeasureSpec(
                        Math.max(0, titleAvailable - titlePadding * 2),
                        MeasureSpec.AT_MOST),
                heightSpec);
        // Title wrapper = measured title + its symmetric horizontal padding.
        titleWrapperWidth = Math.min(titleAvailable, getTitle().getMeasuredWidth() + titlePadding * 2);

        // The bar height comes from the style, but a taller title raises logicalHeight;
        // resolveSize then uses an exact parent height, caps at an AT_MOST limit, or keeps
        // logicalHeight when unspecified.
        int resolvedHeight = useCompactActions
                ? toolbarStyle.compactHeightPx(density)
                : dp(toolbarStyle.getCenteredHeightDp());
        logicalHeight = Math.max(resolvedHeight, getTitle().getMeasuredHeight());
        setMeasuredDimension(width, View.resolveSize(logicalHeight, heightMeasureSpec));
    }

    /**
     * Scales by density and passes the result through roundToInt, so at density 3, 46dp becomes
     * 138px.
     */
    public final int dp(float value) {
        return MathKt.roundToInt(value * density);
    }
}
