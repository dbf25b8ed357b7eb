/*
 * Builds a centered vertical status column of a progress spinner, an icon, a title and a detail
 * paragraph, and shows or hides them from a ReverbIncidentHistory. bind picks the visibility and
 * texts, then requests layout. onMeasure sizes each visible child inside a 28 dp inset with 10 dp
 * gaps, and onLayout stacks them in child order and centers the column. The spinner is dropped
 * from the accessibility children when its source node is absent.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.NativeSourceAccessibilityNode;
import garravan.ui.text.view.ParagraphView;

public final class IncidentsEmptyContent extends ViewGroup {
    public final IncidentsLoadingView loading;
    public final IncidentStatusIcon icon;
    public final ParagraphView title;
    public final ParagraphView detail;
    public final ReverbIncidentTexts texts;
    public ReverbIncidentHistory state;
    public IncidentsContentAppearance appearance;
    /**
     * Maps a child view to its source node; while null, every child stays in the accessibility
     * tree.
     */
    public Function1 sourceAccessibilityNode = null;

    public IncidentsEmptyContent(Context context, IncidentsContentAppearance appearance, ReverbIncidentTexts texts, MonotonicFrameClock clock, CoroutineScope scope, Function0 source) {
        super(context);
        appearance.getClass();
        this.appearance = appearance;
        this.texts = texts;
        // The spinner takes the primary palette color and a stroke width of 2.0.
        IncidentsLoadingView progress = new IncidentsLoadingView(context, appearance.card.palette.primary, clock, scope, source, 2.0f);
        progress.setScreenReaderFocusable(true);
        progress.bindSurfacePreset$app(this.appearance.card.palette.surfacePreset);
        this.loading = progress;
        this.icon = new IncidentStatusIcon(context, this.appearance.card.palette.onSurfaceVariant);
        this.title = new ParagraphView(context, this.appearance.titleMedium, this.appearance.card.density, this.appearance.card.fontResolver, this.appearance.card.palette.onSurface);
        this.detail = new ParagraphView(context, this.appearance.card.bodyMedium, this.appearance.card.density, this.appearance.card.fontResolver, this.appearance.card.palette.onSurfaceVariant);
        // Starts from a fresh history, so the view has a defined state before any caller binds.
        state = new ReverbIncidentHistory();
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Add order is both the on-screen order and the bit index used in onLayout: spinner, icon,
        // title, detail.
        addView(this.loading);
        addView(this.icon);
        addView(this.title);
        addView(this.detail);
        bind(this.state);
    }

    @Override
    public final void addChildrenForAccessibility(ArrayList outChildren) {
        outChildren.getClass();
        // Superclass children are gathered into a scratch list so they can be filtered before they
        // reach outChildren.
        ArrayList children = new ArrayList();
        super.addChildrenForAccessibility(children);
        Iterator iterator = children.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            View view = (View) next;
            // The progress view is left out while its source node reports it as absent.
            if (view == this.loading && this.sourceAccessibilityNode != null) {
                NativeSourceAccessibilityNode node = (NativeSourceAccessibilityNode) this.sourceAccessibilityNode.invoke(view);
                if (node != null && !node.present) {
                    continue;
                }
            }
            outChildren.add(next);
        }
    }

    public final void bind(ReverbIncidentHistory state) {
        state.getClass();
        List rows = state.getRows();
        this.state = state;
        boolean loading2 = state.getStatus() == ReverbIncidentLoadStatus.LOADING;
        this.loading.setVisibility(loading2 ? 0 : 8);
        // The icon takes the spinner's place and is shown exactly when the spinner is GONE.
        this.icon.setVisibility(this.loading.getVisibility() == 0 ? 8 : 0);
        // Empty needs both a mutable history and no rows; canMutate true with zero rows shows the
        // title, and canMutate false never does.
        boolean empty = state.getCanMutate() && rows.isEmpty();
        this.title.setVisibility(empty ? 0 : 8);
        // The detail is never hidden here. Outside the empty case it shows the loading text while
        // LOADING and the unavailable text otherwise, and the title keeps its old text while GONE.
        // A LOADING history that is also empty shows the spinner together with the empty texts.
        if (!state.getCanMutate() || !rows.isEmpty()) {
            this.detail.setText(loading2 ? this.texts.loading : this.texts.unavailable);
        } else {
            this.title.setText(this.texts.empty);
            this.detail.setText(this.texts.emptyDetail);
        }
        // A change in visibility alters which children are measured and stacked, so a new layout
        // pass is needed.
        requestLayout();
    }

    /**
     * Converts dp to pixels with the card density, rounded to an int; at density 2, dp(10) is 20
     * and dp(28) is 56.
     */
    public final int dp(float dp) {
        return MathKt.roundToInt(this.appearance.card.density.density * dp);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int visibleCount = 0;
        int aggregateHeight = 0;
        int width = 0;
        // Bit i is set when child i is not GONE.
        int visibleMask = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != 8) {
                // Only children 0 to 31 fit in the mask; this group holds four.
                visibleMask |= 1 << i;
                visibleCount++;
                aggregateHeight += childAt.getMeasuredHeight();
                width = Math.max(width, childAt.getMeasuredWidth());
            }
        }
        // Column height is the sum of the visible heights plus one 10 dp gap between each pair;
        // three children of 40, 60 and 80 px at density 2 give 180 + 2 * 20 = 220.
        int totalHeight = aggregateHeight + (Math.max(0, visibleCount - 1) * dp(10.0f));
        int pad = dp(28.0f);
        int areaWidth = Math.max(0, getWidth() - (pad * 2));
        // The column is centered horizontally inside the inset; when the content is wider than the
        // area, x falls to the left of the inset.
        int x = pad + MathKt.roundToInt(((float) (areaWidth - width)) / ((float) 2));
        // Vertical centering works the same way: a view height of 600 at density 2 gives an area
        // of 488, so a 220 px column starts at 56 + 134 = 190.
        int y = pad + MathKt.roundToInt(((float) (Math.max(0, getHeight() - (pad * 2)) - totalHeight)) / ((float) 2));
        int childCount2 = getChildCount();
        for (int i2 = 0; i2 < childCount2; i2++) {
            if (((1 << i2) & visibleMask) != 0) {
                View childAt2 = getChildAt(i2);
                // Each child is centered within the widest child's width.
                int left2 = x + MathKt.roundToInt(((float) (width - childAt2.getMeasuredWidth())) / ((float) 2));
                childAt2.layout(left2, y, childAt2.getMeasuredWidth() + left2, y + childAt2.getMeasuredHeight());
                // Advances past the child and one gap, matching the gap count used for
                // totalHeight.
                y = y + childAt2.getMeasuredHeight() + dp(10.0f);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The group always takes the full size from both specs, whatever their mode, and leaves
        // the centering to onLayout.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int maxWidth = Math.max(0, width - (dp(28.0f) * 2));
        int maxHeight = Math.max(0, height - (dp(28.0f) * 2));
        int contentHeight = 0;
        int visibleIndex = 0;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View childAt = getChildAt(i);
            if (childAt.getVisibility() != 8) {
                int nextVisibleIndex = visibleIndex + 1;
                // A gap is added only before the second and later visible children.
                if (visibleIndex > 0) {
                    contentHeight += dp(10.0f);
                }
                if (childAt == this.loading || childAt == this.icon) {
                    // The spinner and the icon are fixed squares of 28 and 34 dp, measured EXACTLY
                    // and shrunk to fit the remaining width and height.
                    int size = dp((float) (childAt == this.loading ? 28 : 34));
                    childAt.measure(View.MeasureSpec.makeMeasureSpec(Math.min(size, maxWidth), 1073741824), View.MeasureSpec.makeMeasureSpec(Math.min(size, Math.max(0, maxHeight - contentHeight)), 1073741824));
                } else {
                    // Paragraphs get AT_MOST the inset width and whatever height is left below the
                    // children above them.
                    childAt.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, Integer.MIN_VALUE), View.MeasureSpec.makeMeasureSpec(Math.max(0, maxHeight - contentHeight), Integer.MIN_VALUE));
                }
                contentHeight += childAt.getMeasuredHeight();
                visibleIndex = nextVisibleIndex;
            }
        }
        setMeasuredDimension(width, height);
    }
}
