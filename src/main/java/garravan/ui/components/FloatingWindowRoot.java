/*
 * Measures and places a single content view inside a dialog window, fitting it to the window's
 * measure limits and, when a host view is attached, to the host's size. Space is reserved above
 * and below the content, and the content is centered in what remains. If a wrap-content window can
 * no longer fit the content, the window is switched to full size. onMeasure writes topPaintSpace
 * and bottomPaintSpace and onLayout reads them, so every layout depends on the measure pass before
 * it. FloatingWindowRoot$2 reads content and statusBarProtection to adjust insets while they
 * animate.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.activity.OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;


import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.reverb.ReverbAboutContentView;

public final class FloatingWindowRoot extends ViewGroup {
    public final Window dialogWindow;
    public final ReverbAboutContentView content;
    public final NativeStatusBarProtection statusBarProtection;
    public final View host;
    /**
     * Supplies the bottom space on each measure; may be null, which counts as zero.
     */
    public final Function0 exteriorBottomPaintSpace;
    /**
     * Called at the end of every measure in which the content is not GONE.
     */
    public final SheetRootLambda0 onContentMeasured;
    /**
     * Written in onMeasure and read in onLayout, so both paint spaces reflect the most recent
     * measure.
     */
    public int topPaintSpace;
    public int bottomPaintSpace;

    public FloatingWindowRoot(Context context, Window dialogWindow, ReverbAboutContentView content, NativeStatusBarProtection statusBarProtection, View host, Function0 exteriorBottomPaintSpace, SheetRootLambda0 onContentMeasured) {
        super(context);
        this.dialogWindow = dialogWindow;
        this.content = content;
        this.statusBarProtection = statusBarProtection;
        this.host = host;
        this.exteriorBottomPaintSpace = exteriorBottomPaintSpace;
        this.onContentMeasured = onContentMeasured;
        // Children are not clipped to this view's bounds, so content centered with a negative
        // offset stays visible past the edges.
        this.setClipChildren(false);
        this.setImportantForAccessibility(ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
        NativeChoicesKt.configureNativeFocusParking(this);
        this.addView(content);
        // The protection is drawn over the content, and FloatingWindowRoot$2 feeds it new insets
        // while an inset animation runs.
        this.setForeground(statusBarProtection);
        OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0 insetsListener = new OnBackPressedDispatcher$OnBackPressedEventInput$$ExternalSyntheticLambda0(this, (byte) 2);
        ViewCompat.setOnApplyWindowInsetsListener(this, insetsListener);
        ViewCompat.setWindowInsetsAnimationCallback(this, new FloatingWindowRoot$2(this));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int contentVisibility;
        int top;
        int min;
        int widthNeeded;
        int heightNeeded;
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        LayoutParams params = this.dialogWindow.getAttributes();
        int heightLimit = heightSize;
        // The extra pixel lets the content measure one pixel past the limit, and the overflow
        // check below compares against the unbumped heightLimit. For example, with a limit of 800 and
        // content that wants 801 or more with padding, 801 > 800 switches the window.
        if (heightMode == MeasureSpec.AT_MOST && params.height == LayoutParams.WRAP_CONTENT) {
            heightSize = heightLimit + 1;
        }
        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        // The height limit is the original spec size, or Integer.MAX_VALUE when unconstrained; it
        // caps both paint spaces.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            contentVisibility = Integer.MAX_VALUE;
        } else {
            contentVisibility = heightLimit;
        }
        this.topPaintSpace = RangesKt.coerceIn(0, 0, contentVisibility);
        Function0 exteriorBottomPaintSpace = this.exteriorBottomPaintSpace;
        if (exteriorBottomPaintSpace != null) {
            top = ((Number) exteriorBottomPaintSpace.invoke()).intValue();
        } else {
            top = 0;
        }
        // The bottom space is clamped between 0 and whatever height the top space leaves, so the
        // two together never pass the limit.
        this.bottomPaintSpace = RangesKt.coerceIn(top, 0, contentVisibility - this.topPaintSpace);
        int verticalPadding = this.getPaddingBottom() + this.getPaddingTop() + this.topPaintSpace + this.bottomPaintSpace;
        // The host's width and height, or 0 without a host, cap the content; top is reused here to
        // hold the host height.
        View view = this.host;
        if (view != null) {
            min = view.getWidth();
        } else {
            min = 0;
        }
        if (view != null) {
            top = view.getHeight();
        } else {
            top = 0;
        }
        // The spec is left untouched only when it is unspecified and there is no host size. For
        // example, an exact 1080 width with a 720 host and 32 of padding gives AT_MOST 688.
        if (widthMode != MeasureSpec.UNSPECIFIED || min > 0) {
            widthNeeded = widthMode == MeasureSpec.UNSPECIFIED ? min : widthSize;
            if (min > 0) {
                widthNeeded = Math.min(widthNeeded, min);
            }
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, widthNeeded - horizontalPadding), MeasureSpec.AT_MOST);
        }
        if (heightMode != MeasureSpec.UNSPECIFIED || top > 0) {
            heightNeeded = heightMode == MeasureSpec.UNSPECIFIED ? top : heightSize;
            if (top > 0) {
                heightNeeded = Math.min(heightNeeded, top);
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightNeeded - verticalPadding), MeasureSpec.AT_MOST);
        }
        View content = this.content;
        // A GONE child takes no room, so the root is only as big as its padding unless a size is
        // exact, and the overflow check and callback are skipped.
        if (content.getVisibility() == GONE) {
            if (widthMode != MeasureSpec.EXACTLY) {
                widthSize = horizontalPadding;
            }
            if (heightMode != MeasureSpec.EXACTLY) {
                heightLimit = verticalPadding;
            }
            this.setMeasuredDimension(widthSize, heightLimit);
            return;
        }
        content.measure(widthMeasureSpec, heightMeasureSpec);
        // Under AT_MOST the root hugs the content without going past the spec, EXACTLY takes the
        // spec as given, and UNSPECIFIED takes the content plus padding.
        if (widthMode != MeasureSpec.AT_MOST) {
            if (widthMode == MeasureSpec.EXACTLY) {
                widthNeeded = widthSize;
            } else {
                widthNeeded = horizontalPadding + content.getMeasuredWidth();
            }
        } else {
            widthNeeded = Math.min(widthSize, horizontalPadding + content.getMeasuredWidth());
        }
        // This uses heightLimit, not the bumped heightSize, so the measured height never goes past the real
        // limit.
        if (heightMode != MeasureSpec.AT_MOST) {
            if (heightMode == MeasureSpec.EXACTLY) {
                heightNeeded = heightLimit;
            } else {
                heightNeeded = verticalPadding + content.getMeasuredHeight();
            }
        } else {
            heightNeeded = Math.min(heightLimit, verticalPadding + content.getMeasuredHeight());
        }
        this.setMeasuredDimension(widthNeeded, heightNeeded);
        // A wrap-content window that can no longer fit the content is switched to match its parent
        if (content.getMeasuredHeight() + verticalPadding > heightLimit && params.height == LayoutParams.WRAP_CONTENT) {
            this.dialogWindow.addFlags(Integer.MIN_VALUE);
            this.dialogWindow.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        this.onContentMeasured.invoke();
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        View view = this.content;
        if (view.getVisibility() != GONE) {
            int availableWidth = this.getWidth() - view.getMeasuredWidth();
            // The content is centered in the padded width. For example, a width of 1080, content
            // of 688 and 16 of padding on each side give (392 - 32) / 2 + 16 = 196.
            int start = this.getPaddingLeft() + (availableWidth - this.getPaddingLeft() - this.getPaddingRight()) / 2;
            int top = this.getPaddingTop() + this.topPaintSpace;
            int availableHeight = this.getHeight() - view.getMeasuredHeight();
            // The content is centered between the top and bottom padding plus the paint spaces.
            // Content taller than this area gets a negative offset and overflows both edges
            // evenly.
            int fitTop = top + (availableHeight - this.getPaddingTop() - this.getPaddingBottom() - this.topPaintSpace - this.bottomPaintSpace) / 2;
            view.layout(start, fitTop, view.getMeasuredWidth() + start, view.getMeasuredHeight() + fitTop);
        }
    }
}
