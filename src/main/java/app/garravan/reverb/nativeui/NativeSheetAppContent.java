/*
 * Sheet content that stacks three views in one column, each inset 24 dp on both sides: a header
 * (large title plus close button), an optional body and an optional actions view. onMeasure walks
 * down the column and shrinks the space left for each child. It records where body and actions
 * start in topBody and topActions. onLayout only reads those offsets, so it relies on a measure
 * pass having run first. Body and actions are public fields assigned elsewhere; this class itself
 * only adds the header as a child.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.R;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import garravan.ui.graphics.NoiseDrawable;

public final class NativeSheetAppContent extends ViewGroup {
    public View actions;
    /**
     * Optional; when null it takes no space, but the gap before the actions is still reserved.
     */
    public View body;
    /**
     * Written by onMeasure and read by onLayout, so they hold the positions from the most recent
     * measure.
     */
    public int topActions;
    public int topBody;
    public ReverbViewEnvironment environment;
    public Function0 currentDismiss;
    public final ParagraphView titleView;
    public final ReverbStandardIconButtonView close;
    public final NativeSheetAppContent$Header header;

    public NativeSheetAppContent(Context context, ReverbViewEnvironment environment, String title, Function0 closeAction, Function0 currentDismiss) {
        super(context);
        this.environment = environment;
        this.currentDismiss = currentDismiss;
        this.titleView = environment.paragraph(context, title, ReverbTextRole.TITLE_LARGE, environment.getPalette().onSurface);
        this.close = new ReverbStandardIconButtonView(context, this.environment, closeAction, 40.0f);
        this.header = new NativeSheetAppContent$Header(context, this.titleView, this.close);
        setClipChildren(false);
        setClipToPadding(false);
        setImportantForAccessibility(2);
        setBackground(new NoiseDrawable(null, 0));
        addView(this.header);
        String closeLabel = context.getString(R.string.close);
        NativeColorScheme palette = this.environment.getPalette();
        this.close.bind(this.environment, ReverbIcon.Close, closeLabel, true, palette.onSurfaceVariant, palette.onSurface, currentDismiss);
    }

    private final float getDensity() {
        return this.environment.getTextDensity().density;
    }

    public final ReverbStandardIconButtonView getClose() {
        return this.close;
    }

    /**
     * 48 dp converted with the text density, e.g. 96 px at density 2.
     */
    public final float getMinimumTouchTargetPx() {
        return getDensity() * 48.0f;
    }

    public final ParagraphView getTitleView() {
        return this.titleView;
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Same 24 dp side inset as onMeasure, so each child, measured at full width minus twice
        // this inset, fits exactly between the two insets.
        int padding = MathKt.roundToInt(getDensity() * 24.0f);
        NativeSheetAppContent$Header header = this.header;
        header.layout(padding, 0, header.getMeasuredWidth() + padding, header.getMeasuredHeight());
        View body = this.body;
        if (body != null) {
            int bodyTop = this.topBody;
            body.layout(padding, bodyTop, body.getMeasuredWidth() + padding, bodyTop + body.getMeasuredHeight());
        }
        View actions = this.actions;
        if (actions != null) {
            int actionsTop = this.topActions;
            actions.layout(padding, actionsTop, actions.getMeasuredWidth() + padding, actionsTop + actions.getMeasuredHeight());
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int padding = MathKt.roundToInt(getDensity() * 24.0f);
        int contentWidth = Math.max(0, size - (padding * 2));
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        // The bottom inset is capped by the height size; when that size is 0, the inset, both gaps
        // and every child's height limit collapse to 0.
        int bottomPadding = Math.min(padding, heightSize);
        int availableHeight = Math.max(0, heightSize - bottomPadding);
        int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, 1073741824);
        int headerHeightSpec = View.MeasureSpec.makeMeasureSpec(availableHeight, Integer.MIN_VALUE);
        NativeSheetAppContent$Header header = this.header;
        header.measure(widthSpec, headerHeightSpec);
        int remainingAfterHeader = availableHeight - header.getMeasuredHeight();
        // Example at density 2 with 1080 x 2000: the padding is 48, the content width is 984 and
        // the available height is 1952. A 112 px header leaves 1840, and the 24 px gap puts the
        // body at 136.
        int headerGap = Math.min(MathKt.roundToInt(getDensity() * 12.0f), remainingAfterHeader);
        int y = header.getMeasuredHeight() + headerGap;
        int remaining = remainingAfterHeader - headerGap;
        this.topBody = y;
        View body = this.body;
        if (body != null) {
            body.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(remaining, Integer.MIN_VALUE));
            y += body.getMeasuredHeight();
            remaining -= body.getMeasuredHeight();
        }
        // Continuing: a 600 px body ends at 736 and leaves 1216. The 40 px gap puts the actions at
        // 776 and offers them up to 1176.
        int bodyGap = Math.min(MathKt.roundToInt(getDensity() * 20.0f), remaining);
        int actionsTop = y + bodyGap;
        remaining -= bodyGap;
        this.topActions = actionsTop;
        View actions = this.actions;
        if (actions != null) {
            actions.measure(View.MeasureSpec.makeMeasureSpec(contentWidth, 1073741824), View.MeasureSpec.makeMeasureSpec(remaining, Integer.MIN_VALUE));
            actionsTop += actions.getMeasuredHeight();
        }
        // Requests the bottom inset plus the end of the last view, e.g. 48 + 776 + 96 = 920,
        // resolved against the spec so an exact height still wins.
        setMeasuredDimension(size, View.resolveSize(bottomPadding + actionsTop, heightMeasureSpec));
    }
}
