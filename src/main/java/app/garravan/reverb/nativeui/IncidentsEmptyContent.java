/*
 * Shows the centered placeholder for the incident list: a loading indicator or a status icon, then
 * a title and a detail line, chosen by bind from the load status and row count of an
 * IncidentHistoryUiState. The constructor builds the four children from the appearance's palette
 * and text styles, then binds a fresh state so the view is consistent before its first pass.
 * onMeasure sizes the visible children in order against the padded box, and onLayout stacks them
 * as one column centered both ways. addChildrenForAccessibility hides the loading child whenever
 * the sourceAccessibilityNode lookup reports its node as not present.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.IncidentHistoryLoadStatus;
import app.garravan.reverb.IncidentHistoryPresentation;
import app.garravan.reverb.IncidentHistoryUiState;
import app.garravan.reverb.R;
import app.garravan.reverb.SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final class IncidentsEmptyContent extends ViewGroup {

    public final IncidentsLoadingView loading;
    public final IncidentStatusIcon icon;
    public final ParagraphView title;
    public final ParagraphView detail;
    public IncidentsContentAppearance appearance;
    public IncidentHistoryUiState state;
    /**
     * Optional lookup from a child view to its accessibility node; while it is null, every child
     * is reported to accessibility.
     */
    public Function1 sourceAccessibilityNode;

    public IncidentsEmptyContent(
            Context context,
            IncidentsContentAppearance appearance,
            MonotonicFrameClock frameClock,
            CoroutineScope backgroundScope,
            QuickTileOptionRow$$ExternalSyntheticLambda1 animationsEnabled
    ) {
        super(context);
        this.appearance = appearance;
        loading = new IncidentsLoadingView(context, this.appearance.card.palette.primary, frameClock, backgroundScope, animationsEnabled, 2.0f);
        // The loading child can take screen reader focus by itself, because the container opts out
        // of accessibility below.
        loading.setScreenReaderFocusable(true);
        icon = new IncidentStatusIcon(context, this.appearance.card.palette.onSurfaceVariant);
        title = new ParagraphView(
                context,
                this.appearance.titleMedium,
                this.appearance.card.density,
                this.appearance.card.fontResolver,
                this.appearance.card.palette.onSurface
        );
        detail = new ParagraphView(
                context,
                this.appearance.card.bodyMedium,
                this.appearance.card.density,
                this.appearance.card.fontResolver,
                this.appearance.card.palette.onSurfaceVariant
        );
        state = new IncidentHistoryUiState();
        // The container itself is not important for accessibility, so services reach the children
        // directly.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Add order matters: both onMeasure and onLayout walk children by index, so the column
        // reads loading, icon, title, detail from top to bottom.
        addView(loading);
        addView(icon);
        addView(title);
        addView(detail);
        // Binding the default state sets the child visibilities before the first measure.
        bind(state);
    }

    public final void bind(IncidentHistoryUiState state) {
        // A null state is rejected before any field changes.
        if (state == null) throw new NullPointerException("Parameter specified as non-null is null: method app.garravan.reverb.nativeui.IncidentsEmptyContent.bind, parameter state");
        IncidentHistoryPresentation history = state.history;
        this.state = state;
        IncidentHistoryLoadStatus status = state.status;
        IncidentHistoryLoadStatus loadingStatus = IncidentHistoryLoadStatus.LOADING;
        loading.setVisibility(status == loadingStatus ? VISIBLE : GONE);
        // Exactly one of loading and icon is visible: the icon shows whenever loading is gone, so
        // READY and every status other than LOADING show the icon.
        icon.setVisibility(loading.getVisibility() == VISIBLE
                ? GONE
                : VISIBLE);
        // The title shows only for READY with no rows; every other case leaves only the detail
        // line under the icon or spinner.
        title.setVisibility(status == IncidentHistoryLoadStatus.READY && history.rows.isEmpty()
                ? VISIBLE
                : GONE);
        // For example, READY with an empty row list sets both empty texts, LOADING sets the
        // loading text on detail, and any other case, including READY with rows, sets the
        // unavailable text; the title keeps its old text there but is hidden.
        if (status == IncidentHistoryLoadStatus.READY && history.rows.isEmpty()) {
            String emptyTitle = getContext().getString(R.string.incidents_empty);
            title.setText(emptyTitle);
            String emptyDetail = getContext().getString(R.string.incidents_empty_detail);
            detail.setText(emptyDetail);
        } else {
            String statusText = getContext().getString(status == loadingStatus
                    ? R.string.incidents_loading
                    : R.string.incidents_unavailable);
            detail.setText(statusText);
        }
        // Visibility and text changes alter child sizes, so a new measure and layout pass is
        // requested.
        requestLayout();
    }

    /**
     * Scales by the card density and rounds to the nearest pixel, e.g. density 2.75 times 10 gives
     * 27.5, which rounds to 28.
     */
    public final int dp(float f) {
        return MathKt.roundToInt(appearance.card.density.density * f);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        int contentHeight = 0;
        int contentWidth = 0;
        // Bit i is set when child i takes part in the layout.
        int visibilityMask = 0;
        int visibleCount = 0;
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != GONE) {
                visibilityMask |= 1 << i;
                visibleCount++;
                contentHeight += childAt.getMeasuredHeight();
                contentWidth = Math.max(contentWidth, childAt.getMeasuredWidth());
            }
        }
        // Child heights plus a 10dp gap between consecutive visible children, e.g. at density 2
        // with heights 68, 40 and 60 this is 20 × 2 + 168 = 208.
        int totalHeight = dp(10.0f) * Math.max(0, visibleCount - 1) + contentHeight;
        int padding = dp(28.0f);
        int contentLeft = SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0.m(
                Math.max(0, getWidth() - padding * 2) - contentWidth, 2.0F, padding);
        int childTop = SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0.m(
                Math.max(0, getHeight() - padding * 2) - totalHeight, 2.0F, padding);
        int childCount2 = getChildCount();
        // Only children recorded in the mask are placed, matching the ones counted in totalHeight;
        // each is centered within the widest child's width, and childTop advances by its height
        // plus the same 10dp gap.
        for (int i = 0; i < childCount2; i++) {
            if ((visibilityMask & (1 << i)) != 0) {
                View child = getChildAt(i);
                int childLeft = SettingsBackgroundWarningView$Row$$ExternalSyntheticOutline0.m(
                        contentWidth - child.getMeasuredWidth(), 2.0F, contentLeft);
                child.layout(childLeft, childTop, child.getMeasuredWidth() + childLeft, child.getMeasuredHeight() + childTop);
                childTop = dp(10.0f) + child.getMeasuredHeight() + childTop;
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int size2 = MeasureSpec.getSize(heightMeasureSpec);
        // 28dp of padding on each side, e.g. a 400px width at density 2 leaves maxWidth 400 − 112
        // = 288.
        int padding = dp(28.0f) * 2;
        int maxWidth = Math.max(0, size - padding);
        int maxHeight = Math.max(0, size2 - padding);
        int childCount = getChildCount();
        int visibleCount = 0;
        int usedHeight = 0;
        // usedHeight collects gaps and earlier heights, so each later child is offered only the
        // height that remains, floored at zero.
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (!(childAt.getVisibility() == GONE)) {
                visibleCount++;
                if (visibleCount > 1) {
                    usedHeight += dp(10.0f);
                }
                if (childAt == loading || childAt == icon) {
                    // Loading is a 28dp square and the icon 34dp, both exact but capped by the
                    // width and the remaining height; at density 2 the icon is 68px unless less
                    // room is left.
                    int iconSize = dp(childAt == loading ? 28.0f : 34.0f);
                    childAt.measure(
                            MeasureSpec.makeMeasureSpec(Math.min(iconSize, maxWidth), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(Math.min(iconSize, Math.max(0, maxHeight - usedHeight)), MeasureSpec.EXACTLY)
                    );
                } else {
                    // Text children wrap within the padded width and may take at most the
                    // remaining height.
                    childAt.measure(
                            MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(Math.max(0, maxHeight - usedHeight), MeasureSpec.AT_MOST)
                    );
                }
                usedHeight += childAt.getMeasuredHeight();
            }
        }
        // Both spec sizes are taken as given whatever their mode, so the content never sizes this
        // view.
        setMeasuredDimension(size, size2);
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList arrayList) {
        if (arrayList == null) {
            throw new NullPointerException("Parameter specified as non-null is null: method app.garravan.reverb.nativeui.IncidentsEmptyContent.addChildrenForAccessibility, parameter outChildren");
        }
        // Children are gathered by the superclass into a scratch list, then copied across with the
        // loading view filtered out.
        ArrayList<View> children = new ArrayList<>();
        super.addChildrenForAccessibility(children);
        Iterator<View> it = children.iterator();
        while (it.hasNext()) {
            View view = it.next();
            // The loading view is dropped only when the lookup returns a node whose present flag
            // is false; a null node keeps it.
            if (view == loading && sourceAccessibilityNode != null) {
                NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) sourceAccessibilityNode.invoke(view);
                if (node != null && !node.present) {
                    continue;
                }
            }
            arrayList.add(view);
        }
    }
}
