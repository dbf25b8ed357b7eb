/*
 * A pull-to-refresh indicator surface that paints a rounded pill or circle in its current paint
 * color and centers its children in a square capped at 16dp. Color changes go through a
 * ViewColorTransition rather than straight to the paint; the transition is given a callback bound
 * to publishColor. The stored drawing bounds follow each size change, and onDraw relies on them.
 */
package garravan.ui.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

import garravan.ui.animation.view.ViewColorTransition;

public final class NativePullRefreshSurface extends NativeRoundedClipLayout {
    public final ViewColorTransition motion;
    public final Paint paint;
    public float density;
    public NativePullRefreshIndicatorStyle style;
    public final RectF bounds = new RectF();

    public final int getColor() {
        return this.paint.getColor();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        // The corner radius is half the shorter side, so a 48x48 view draws a circle and a 120x48
        // view draws a pill with radius 24.
        float fMin = Math.min(getWidth(), getHeight()) / 2.0f;
        canvas.drawRoundRect(this.bounds, fMin, fMin, this.paint);
    }

    @Override // android.view.ViewGroup
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childCount = getChildCount();
        for (int i5 = 0; i5 < childCount; i5++) {
            View childAt = getChildAt(i5);
            // Each child is centered on both axes by rounding half of the leftover space.
            int iRoundToInt = MathKt.roundToInt((getWidth() - childAt.getMeasuredWidth()) / 2.0f);
            int iRoundToInt2 = MathKt.roundToInt((getHeight() - childAt.getMeasuredHeight()) / 2.0f);
            childAt.layout(iRoundToInt, iRoundToInt2, childAt.getMeasuredWidth() + iRoundToInt, childAt.getMeasuredHeight() + iRoundToInt2);
        }
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        this.style.getClass();
        // Children get an exact square whose side is the least
        // of the width, the height and 16dp; at density 3 that side is 48px unless the view is
        // smaller.
        int iMakeMeasureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(size, Math.min(size2, MathKt.roundToInt(16.0f * this.density))), View.MeasureSpec.EXACTLY);
        int childCount = getChildCount();
        for (int i3 = 0; i3 < childCount; i3++) {
            getChildAt(i3).measure(iMakeMeasureSpec, iMakeMeasureSpec);
        }
        // The surface takes the spec sizes as given, whatever their mode.
        setMeasuredDimension(size, size2);
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // onDraw draws into these stored bounds, so they must be reset on every size change.
        this.bounds.set(0.0f, 0.0f, w, h);
    }

    public final void setColor(int i) {
        // The color is handed to the transition as a target; getColor reads the paint, not this
        // target.
        this.motion.retarget(i);
    }

    public NativePullRefreshSurface(Context context, float f, NativePullRefreshIndicatorStyle nativePullRefreshIndicatorStyle, int i) {
        super(context, 6);
        nativePullRefreshIndicatorStyle.getClass();
        this.density = f;
        this.style = nativePullRefreshIndicatorStyle;
        // Paint flags 7 combine anti-aliasing, bitmap filtering and dithering.
        Paint paint = new Paint(7);
        paint.setColor(i);
        this.paint = paint;
        this.motion = new ViewColorTransition(this, new int[]{i}, (Function0) new NativeActionSheet$bind$1(0, this, NativePullRefreshSurface.class, "publishColor", "publishColor()V", 0, (byte) 28), null);
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
        // ViewGroups skip onDraw by default, so drawing has to be enabled for the rounded shape to
        // appear.
        setWillNotDraw(false);
        setOutlineAmbientShadowColor(-16777216);
        setOutlineSpotShadowColor(-16777216);
    }
}
