/*
 * Lays out a quick-tile editor panel: a theme selector capsule at the top, a cancel/save footer
 * pinned to the bottom, and the children between them stacked vertically. The between children are
 * three status texts, initially gone, and an optional duration wheel. onMeasure and onLayout both
 * rely on the child order: index 0 is the selector capsule, the last index is the footer, and
 * every child between them is stacked with a 4 dp gap. replaceWheelView inserts or removes the
 * wheel inside that middle range. Requests to disallow touch interception are recorded in
 * nativeInteropRequests before being passed on to the framework.
 */
package garravan.ui.reverb.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.ReverbService;

import java.util.List;

import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import garravan.ui.common.SegmentedSelector;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeDurationWheelView;
import garravan.ui.components.NativeMergedActionLayout;
import garravan.ui.components.NativeQuickTilesRecipe;
import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.NativeAndroidInteropRequests;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.view.ParagraphView;

public abstract class ReverbQuickTileEditor extends ViewGroup implements NativeAndroidInteropHost, AutoCloseable {
    public final ReverbThemeSelector selector;
    public final ParagraphView loading;
    public final ParagraphView warning;
    public final ParagraphView message;
    public final ReverbSettingsActionView cancel;
    public final ReverbSettingsActionView save;
    public final NativeMergedActionLayout footer;
    /**
     * Receives every disallow-intercept request made through this view; see
     * requestDisallowInterceptTouchEvent.
     */
    public final NativeAndroidInteropRequests nativeInteropRequests;
    public ReverbEnvironment environment;
    public boolean controlsEnabled;
    /**
     * The only child measured at a fixed height. It is null until replaceWheelView supplies one.
     */
    public View wheelView;
    
    public ReverbQuickTileEditor(final Context context, final ReverbEnvironment environment, final List list, final ReverbService.BufferSlot slot, final Function0 onInteraction, final Function1 onSelect, final Function0 onCancel, final Function0 onSave) {
        super(context);
        this.environment = environment;
        this.nativeInteropRequests = new NativeAndroidInteropRequests();
        final ReverbTheme theme = this.environment.theme;
        this.selector = new ReverbThemeSelector(context, theme, list, slot, theme.appearance, (Function0) new NoiseTileCacheLambda(this, onInteraction, (byte)14), onSelect);
        // All three status texts start with empty text and are hidden further down.
        this.loading = NativeChoicesKt.tileStatus(context, "", this.environment);
        this.warning = NativeChoicesKt.tileStatus(context, "", this.environment);
        this.message = NativeChoicesKt.tileStatus(context, "", this.environment);
        this.cancel = new ReverbSettingsActionView(context, this.environment, onInteraction, ReverbIcon.Close, null, null, onCancel, 112);
        this.save = new ReverbSettingsActionView(context, this.environment, onInteraction, ReverbIcon.Save, null, null, onSave, 112);
        // The footer merges cancel and save in that order and uses the environment's palette.
        final NativeMergedActionLayout footer = new NativeMergedActionLayout(context, CollectionsKt.listOf(new ReverbSettingsActionView[] { this.cancel, this.save }), this.environment.theme.palette);
        footer.asActionFooter(this.environment.theme.density.density);
        this.footer = footer;
        this.setImportantForAccessibility(2);
        // The add order fixes the child indices: 0 selector capsule, 1 loading, 2 warning, 3
        // message, 4 footer. Measuring and layout assume the selector is first and the footer is
        // last.
        this.addView(((SegmentedSelector) this.selector.row).getCapsule$app());
        this.addView(this.loading);
        this.addView(this.warning);
        this.addView(this.message);
        this.addView((View)this.footer);
        // The status texts are set to GONE, so they take no space and get no gap until they are
        // shown.
        this.loading.setVisibility(8);
        this.warning.setVisibility(8);
        this.message.setVisibility(8);
    }
    
    private final NativeQuickTilesRecipe getRecipe() {
        return this.environment.theme.appearance.getQuickTiles();
    }
    
    @Override
    public void close() throws Exception {
        this.selector.close();
        this.cancel.close();
        this.save.close();
    }
    
    /**
     * Rounds density-scaled pixels; at density 2.5, dp(8) is 20 and dp(4) is 10.
     */
    public final int dp(final int n) {
        return MathKt.roundToInt(n * this.environment.theme.density.density);
    }
    
    @Override
    public NativeAndroidInteropRequests getNativeInteropRequests() {
        return this.nativeInteropRequests;
    }
    
    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        this.getRecipe().getClass();
        // The getRecipe() calls act only as null checks; the 8 dp margin and 4 dp gap are fixed
        // values.
        final int dp = this.dp(8);
        this.getRecipe().getClass();
        final int dp2 = this.dp(4);
        final ReverbThemeSelector selector = this.selector;
        this.place(((SegmentedSelector) selector.row).getCapsule$app(), dp, dp);
        // y tracks the bottom of the stack so far, starting under the selector.
        int y = ((SegmentedSelector) selector.row).getCapsule$app().getMeasuredHeight() + dp;
        final int last = this.getChildCount() - 1;
        // children between the selector and the footer are stacked below each other
        for (int i = 1; i < last; ++i) {
            final View child = this.getChildAt(i);
            // Children that are GONE are skipped entirely, so they add no gap.
            if (child.getVisibility() != View.GONE) {
                final int childTop = y + dp2;
                this.place(child, dp, childTop);
                y = child.getMeasuredHeight() + childTop;
            }
        }
        // The footer is pinned to the bottom edge rather than placed after the stack. At density
        // 2, with a capsule of 80, one visible child of 40 and a footer of 100, the height is
        // 80+16+8+100+40+8 = 252. The child ends at 144 and the footer starts at 152, leaving a 4
        // dp gap.
        this.place((View)this.footer, dp, this.getHeight() - this.footer.getMeasuredHeight());
    }
    
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int size = View.MeasureSpec.getSize(widthMeasureSpec);
        this.getRecipe().getClass();
        final int dp = this.dp(8);
        this.getRecipe().getClass();
        final int dp2 = this.dp(4);
        final int n3 = size - dp * 2;
        int n4;
        // The content width is the total width minus an 8 dp margin on each side, floored at 0; at
        // density 2 a 20 px width gives 20 - 32, which becomes 0.
        if (n3 < 0) {
            n4 = 0;
        }
        else {
            n4 = n3;
        }
        final ReverbThemeSelector selector = this.selector;
        ((SegmentedSelector) selector.row).getCapsule$app().measure(NativeChoicesKt.exact(n4), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        this.footer.measure(NativeChoicesKt.exact(n4), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The starting height covers the top margin, the selector and one extra gap. That extra
        // gap becomes the space above the footer in onLayout.
        int height = ((SegmentedSelector) selector.row).getCapsule$app().getMeasuredHeight() + dp + dp2;
        height = this.footer.getMeasuredHeight() + height;
        final int last = this.getChildCount() - 1;
        for (int i = 1; i < last; ++i) {
            final View child = this.getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // The wheel is measured at the exact content width and a fixed 160 dp height; at
            // density 2 that is 320 px.
            if (child == this.wheelView) {
                final ReverbTheme theme = this.environment.theme;
                theme.appearance.getDurationWheel().getClass();
                final int wheelHeight = MathKt.roundToInt(160.0F * theme.density.density);
                child.measure(NativeChoicesKt.exact(n4), NativeChoicesKt.exact(wheelHeight));
            }
            else {
                // Other middle children may be at most the content width and choose their own
                // height.
                child.measure(NativeChoicesKt.atMost(n4), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            }
            height = child.getMeasuredHeight() + dp2 + height;
        }
        // resolveSize lets an exact or at-most parent constraint override the computed height.
        this.setMeasuredDimension(View.resolveSize(size, widthMeasureSpec), View.resolveSize(height, heightMeasureSpec));
    }
    
    /**
     * In a right-to-left layout x is measured from the right edge; with a width of 400, x of 16
     * and a child of width 100, left becomes 284.
     */
    public final void place(final View view, final int x, final int y) {
        int left = x;
        // mirror the horizontal position for right-to-left layouts
        if (this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            left = this.getWidth() - x - view.getMeasuredWidth();
        }
        view.layout(left, y, view.getMeasuredWidth() + left, view.getMeasuredHeight() + y);
    }
    
    /**
     * Passing the current wheel does nothing. Passing null removes the old wheel, and passing a
     * new one swaps it in at index 2, after the loading text. Because of that index, the wheel
     * always stays inside the stacked range and never displaces the selector or the footer.
     */
    public final void replaceWheelView(final NativeDurationWheelView nativeDurationWheelView) {
        final View wheelView = this.wheelView;
        if (wheelView != nativeDurationWheelView) {
            if (wheelView != null) {
                this.removeView(wheelView);
            }
            // The field is assigned before the null test, so passing null also clears it.
            if ((this.wheelView = nativeDurationWheelView) != null) {
                this.addView((View)nativeDurationWheelView, 2);
            }
        }
    }
    
    @Override
    public final void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // The request is recorded first and then forwarded, so the parent chain still receives it.
        this.getNativeInteropRequests().request(disallowIntercept);
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
