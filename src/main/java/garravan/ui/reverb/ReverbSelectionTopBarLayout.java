/*
 * Lays out a selection-mode top bar with one start action, a title paragraph and a group of end
 * actions. onMeasure gives the start action a square slot, the end group one slot per end action
 * and the title whatever width is left after insets and a gap. onLayout first places the children
 * in a row from the start edge. It then moves the start action and the end group so each action's
 * visual sits at a fixed position near its edge, and shifts the title by the same horizontal
 * amount as the start action. Every touch that reaches the bar is consumed.
 */
package garravan.ui.reverb;

import static kotlin.math.MathKt.roundToInt;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import java.util.List;

import kotlin.collections.CollectionsKt;

import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeGroupLayout;
import garravan.ui.components.NativeTopBarAction;
import garravan.ui.components.NativeTopBarLayout;
import garravan.ui.text.view.ParagraphView;

public class ReverbSelectionTopBarLayout extends NativeTopBarLayout {
    public final ReverbToolbarActionView startAction;

    public final ParagraphView titleView;

    public final NativeGroupLayout endGroup;

    /**
     * Fixed at construction from the list size; onMeasure sizes the end group from this count.
     */
    public final int endSlots;

    public final ReverbToolbarActionView start;

    public final ParagraphView title;

    public final NativeGroupLayout end;

    public final List<? extends View> endActions;

    /**
     * Scratch rectangle that alignAction overwrites on every call instead of allocating a new one.
     */
    public final Rect actionBounds;

    public ReverbSelectionTopBarLayout(
            @NonNull Context context,
            @NonNull ReverbToolbarActionView startAction,
            @NonNull ParagraphView titleView,
            @NonNull NativeGroupLayout endGroup,
            @NonNull List<? extends View> endActions
    ) {
        super(context, ReverbDesign.appearance.getToolbars());
        this.startAction = startAction;
        this.titleView = titleView;
        this.endGroup = endGroup;
        this.endSlots = endActions.size();
        addView(startAction);
        addView(titleView);
        addView(endGroup);
        this.start = startAction;
        this.title = titleView;
        this.end = endGroup;
        this.endActions = endActions;
        this.actionBounds = new Rect();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Children need their row positions first, because alignAction reads their laid-out bounds
        // to compute each shift.
        layoutSelection(changed, left, top, right, bottom);
        int actionSize = roundToInt(46.0F * getTouchDensity());
        int inset = roundToInt(getToolbarStyle().getCompactEdgeInsetDp() * getTouchDensity());
        int visualOffset = NativeChoicesKt.nativeMinimumInteractiveVisualOffset(
                actionSize,
                roundToInt(48.0F * getTouchDensity())
        );
        int startX = getLeftInsetPx() + inset + visualOffset;
        // With a width of 1000, no system insets, an inset of 12 and a visual offset of 0 at
        // density 3, actionSize is 138, so startX is 12 and endX is 1000 - 12 - 138 = 850.
        int endX = getWidth() - getRightInsetPx() - inset - actionSize + visualOffset;
        // Centres the action box vertically; for example, a height of 168 and an actionSize of 138
        // give 15 before the visual offset is added.
        int top2 = visualOffset + roundToInt((getHeight() - actionSize) / 2f);
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // In right-to-left layouts the start action takes the right-hand position and the end
        // actions take the left-hand one.
        int startActionLeft = rtl ? endX : startX;
        int startActionDelta = alignAction(start, start, startActionLeft, top2, actionSize);
        // Moves the title by the same amount, so the gap that layoutSelection left between the
        // start action and the title is kept.
        title.offsetLeftAndRight(startActionDelta);
        if (end.getVisibility() != View.GONE) {
            // The whole end group is shifted so that its last action lands on the edge position;
            // with no end actions, nothing moves.
            View lastEndAction = CollectionsKt.lastOrNull(endActions);
            if (lastEndAction != null) {
                int endActionLeft = rtl ? startX : endX;
                alignAction(end, lastEndAction, endActionLeft, top2, actionSize);
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Always resolves to 48dp, so measured slots are wider than the 46dp box that onLayout
        // aligns to.
        int actionSize = roundToInt(Math.max(
                46.0F,
                48.0F
        ) * getTouchDensity());
        boolean hasEnd = endGroup.getVisibility() != View.GONE;
        // An end group that is gone takes no width.
        int endWidth = hasEnd ? endSlots * actionSize : 0;
        int inset = roundToInt(getToolbarStyle().getSelectionEdgeInsetDp() * getTouchDensity());
        // Example at density 3 with no system insets: a width of 1080, an inset of 12, an
        // actionSize of 144 and two end slots (288) leave 1080 - 24 - 144 - 288 = 624 for the
        // title before the gap is taken off.
        int titleAvailable = width - getLeftInsetPx() - getRightInsetPx()
                - inset * 2 - actionSize - endWidth;
        // Clamped so that a very narrow bar gives the title zero width rather than a negative
        // size.
        int titleWidth = Math.max(
                0,
                titleAvailable - roundToInt(getToolbarStyle().getSelectionTitleGapDp() * getTouchDensity())
        );
        int height = getToolbarStyle().compactHeightPx(getTouchDensity());
        int actionSpec = MeasureSpec.makeMeasureSpec(actionSize, MeasureSpec.EXACTLY);
        startAction.measure(actionSpec, actionSpec);
        if (hasEnd) {
            endGroup.measure(MeasureSpec.makeMeasureSpec(endWidth, MeasureSpec.EXACTLY), actionSpec);
        }
        // The title may be shorter than the bar but never taller.
        titleView.measure(
                MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        );
        // The height comes from the toolbar style and is limited by the parent's spec.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    public void layoutSelection(
            boolean changed,
            int left,
            int top,
            int right,
            int bottom
    ) {
        int gap = roundToInt(getToolbarStyle().getSelectionTitleGapDp() * getTouchDensity());
        int edge = roundToInt(getToolbarStyle().getSelectionEdgeInsetDp() * getTouchDensity());
        // The cursor is a distance from the start edge; the title starts one gap after the start
        // action, and the end group starts directly after the title.
        int cursor = place(startAction, edge);
        cursor = place(titleView, cursor + gap);
        if (endGroup.getVisibility() != View.GONE) {
            place(endGroup, cursor);
        }
    }

    // Shifts the parent so the action's visual lands on the target position; returns the horizontal shift.
    public int alignAction(
            ViewGroup parent,
            View child,
            int targetLeft,
            int targetTop,
            int safeDiameter
    ) {
        // Aligns by the action's visual when it exposes one, and otherwise by the child itself.
        View targetPadding = child instanceof NativeTopBarAction action
                ? action.getVisual()
                : child;
        if (targetPadding == null) {
            targetPadding = child;
        }
        int childWidth = targetPadding.getWidth();
        int childHeight = targetPadding.getHeight();
        Rect bounds = this.actionBounds;
        bounds.set(0, 0, childWidth, childHeight);
        // Converts the visual's bounds into this layout's coordinates so they can be compared with
        // the target.
        offsetDescendantRectToMyCoords(targetPadding, bounds);
        int size = roundToInt(getTouchDensity() * 23.0F);
        int extents = roundToInt((safeDiameter - size) / 2f);
        // Offset of a 23dp square centred in the visual, minus half the space between that square
        // and safeDiameter; at density 2, a 96-wide visual with a safeDiameter of 92 gives (96 -
        // 46) / 2 - 23 = 2.
        int visualOffsetLeft = roundToInt((targetPadding.getWidth() - size) / 2f) - extents;
        int visualOffsetTop = roundToInt((targetPadding.getHeight() - size) / 2f) - extents;
        int deltaX = targetLeft - bounds.left - visualOffsetLeft;
        int deltaY = targetTop - bounds.top - visualOffsetTop;
        // Only the horizontal shift is returned, since the caller reapplies just that shift to the
        // title.
        parent.offsetLeftAndRight(deltaX);
        parent.offsetTopAndBottom(deltaY);
        return deltaX;
    }

    public int place(View view, int edge) {
        // Mirrors the start-edge offset in right-to-left layouts: a width of 1000, a right inset
        // of 0, an edge of 12 and a 138-wide view give a left of 850.
        int targetLeft = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? getWidth() - getRightInsetPx() - edge - view.getMeasuredWidth()
                : getLeftInsetPx() + edge;
        int targetTop = roundToInt((getHeight() - view.getMeasuredHeight()) / 2f);
        view.layout(
                targetLeft,
                targetTop,
                targetLeft + view.getMeasuredWidth(),
                targetTop + view.getMeasuredHeight()
        );
        // Returns the start-edge distance of this view's far side, which becomes the next cursor.
        return edge + view.getMeasuredWidth();
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning true consumes every touch, so it is not handed back up to parent views.
        return true;
    }
}
