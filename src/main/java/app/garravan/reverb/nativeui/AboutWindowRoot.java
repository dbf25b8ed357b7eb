/*
 * Root view of the about dialog window, holding one ReverbAboutContentView centred inside its
 * padding. Measuring hands the content an AT_MOST budget of the space minus padding. When a
 * wrap-content window cannot fit the content, the window switches to full screen with system bar
 * backgrounds. The onContentMeasured callback then runs after each measure of visible content. Two
 * listeners built in the constructor subtract the margin around the content from the window
 * insets, both for static insets and during inset animations. Both read the content's current
 * bounds, so they depend on layout having placed it first.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsAnimationCompat;

public final class AboutWindowRoot extends ViewGroup {
    public final Window dialogWindow;
    public final ReverbAboutContentView content;
    /**
     * Invoked at the end of every onMeasure in which the content is not GONE.
     */
    public final kotlin.jvm.functions.Function0<kotlin.Unit> onContentMeasured;

    public AboutWindowRoot(Context context, Window dialogWindow, ReverbAboutContentView content,
                           kotlin.jvm.functions.Function0<kotlin.Unit> onContentMeasured) {
        super(context);
        this.dialogWindow = dialogWindow;
        this.content = content;
        this.onContentMeasured = onContentMeasured;
        setClipChildren(false);
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO.
        setImportantForAccessibility(2);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setDefaultFocusHighlightEnabled(false);
        addView(content);
        AboutWindowRoot$$ExternalSyntheticLambda0 insetsListener = new AboutWindowRoot$$ExternalSyntheticLambda0(this);
        ViewCompat.setOnApplyWindowInsetsListener(this, insetsListener);
        ViewCompat.setWindowInsetsAnimationCallback(this, new AboutWindowRoot$2(this));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ReverbAboutContentView child = this.content;
        if (child.getVisibility() == 8) {
        } else {
            int childLeft = this.getPaddingLeft() + (this.getWidth() - this.content.getMeasuredWidth()
                    - this.getPaddingLeft() - this.getPaddingRight()) / 2;
            int childTop = this.getPaddingTop() + (this.getHeight() - this.content.getMeasuredHeight()
                    - this.getPaddingTop() - this.getPaddingBottom()) / 2;
            child.layout(childLeft, childTop,
                    childLeft + this.content.getMeasuredWidth(), childTop + this.content.getMeasuredHeight());
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        Window window = this.dialogWindow;
        // A wrap-content window measures its content against one extra pixel.
        int heightLimit = availableHeight;
        // Value -2 is WRAP_CONTENT. The extra pixel lets content that wants more room measure one
        // pixel taller than fits. The overflow check further down can only see an overflow that
        // way. For example, with 800 available and no padding, content wanting 1000 measures to
        // 801. Since 801 is more than 800, the window goes full screen.
        if (heightMode == MeasureSpec.AT_MOST && window.getAttributes().height == -2) {
            ++heightLimit;
        }

        int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
        int verticalPadding = this.getPaddingTop() + this.getPaddingBottom();
        int contentWidthSpec = widthMeasureSpec;
        int contentHeightSpec = heightMeasureSpec;
        if (widthMode != MeasureSpec.UNSPECIFIED) {
            contentWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availableWidth - horizontalPadding), MeasureSpec.AT_MOST);
        }

        if (heightMode != MeasureSpec.UNSPECIFIED) {
            contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightLimit - verticalPadding), MeasureSpec.AT_MOST);
        }

        ReverbAboutContentView child = this.content;
        if (child.getVisibility() == 8) {
            // A gone child contributes nothing, so non-exact sizes fall back to the padding alone.
            this.setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? availableWidth : horizontalPadding,
                    heightMode == MeasureSpec.EXACTLY ? availableHeight : verticalPadding);
        } else {
            child.measure(contentWidthSpec, contentHeightSpec);
            int measuredWidth;
            // EXACTLY takes the given size and UNSPECIFIED takes the child plus padding. AT_MOST
            // is capped at the available size below, which also drops the extra pixel granted
            // above.
            if (widthMode != MeasureSpec.AT_MOST) {
                measuredWidth = widthMode == MeasureSpec.EXACTLY ? availableWidth : child.getMeasuredWidth() + horizontalPadding;
            } else {
                measuredWidth = Math.min(availableWidth, child.getMeasuredWidth() + horizontalPadding);
            }

            int measuredHeight;
            if (heightMode != MeasureSpec.AT_MOST) {
                measuredHeight = heightMode == MeasureSpec.EXACTLY ? availableHeight : child.getMeasuredHeight() + verticalPadding;
            } else {
                measuredHeight = Math.min(availableHeight, child.getMeasuredHeight() + verticalPadding);
            }

            this.setMeasuredDimension(measuredWidth, measuredHeight);
            if (child.getMeasuredHeight() + verticalPadding > availableHeight
                    && window.getAttributes().height == -2) {
                // Integer.MIN_VALUE is FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS. After this runs, the
                // window layout is MATCH_PARENT (-1) in both directions, so later measures skip
                // this branch.
                window.addFlags(Integer.MIN_VALUE);
                window.setLayout(-1, -1);
            }

            this.onContentMeasured.invoke();
        }
    }
}
