/*
 * The leading cell of a recording row. It prefers 72x68dp, centres a disc group of up to 44dp, and
 * stretches the merged-row accessibility role view over the whole cell. The icon, disc colour and
 * icon colour start from the environment's palette and density. When a content view is set, it
 * replaces the icon inside the disc and is the only semantic child reported.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.math.MathKt;
import garravan.ui.reverb.ReverbIconDrawable;

public final class RecordingRowLeading extends RecordingRowInputTarget {
    public ReverbViewEnvironment environment;
    public final RecordingDiscGroup disc;
    public final Paint paint;
    public View content;
    public ReverbIconDrawable icon;
    public int discColor;
    public int iconColor;

    public RecordingRowLeading(Context context, ReverbViewEnvironment environment) {
        super(context);
        this.environment = environment;
        // Flag value 7 combines anti-aliasing, bitmap filtering and dithering.
        this.paint = new Paint(7);
        this.icon = new ReverbIconDrawable(ReverbIcon.AudioFile, environment.getTextDensity().density, environment.getPalette().onSurface);
        this.discColor = environment.getPalette().surfaceContainerHigh;
        this.iconColor = environment.getPalette().onSurface;
        // The disc reads environment, paint, icon, discColor and content back through this object
        // when it measures, lays out, outlines and draws.
        this.disc = new RecordingDiscGroup(context, this);
        addView(disc);
    }

    /**
     * Scales dp by the text density and rounds to the nearest pixel. For example, 44dp at density
     * 2.625 gives 115.5, which rounds to 116.
     */
    public final int dpToPx(int dp) {
        return MathKt.roundToInt((float)dp * environment.getTextDensity().density);
    }

    @Override
    public final List semanticChildren() {
        View content = this.content;
        if (content != null) {
            return CollectionsKt.listOf(content);
        }
        return EmptyList.INSTANCE;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int outerSizePx = dpToPx(72);
        // resolveSize keeps the preferred 72dp by 68dp unless the parent's specs limit it. The
        // disc is then capped at 44dp or the resulting size, whichever is smaller.
        setMeasuredDimension(resolveSize(outerSizePx, widthMeasureSpec), resolveSize(dpToPx(68), heightMeasureSpec));
        int discWidth = Math.min(dpToPx(44), getMeasuredWidth());
        int discHeight = Math.min(dpToPx(44), getMeasuredHeight());
        int discWidthSpec = View.MeasureSpec.makeMeasureSpec(discWidth, 1073741824);
        int discHeightSpec = View.MeasureSpec.makeMeasureSpec(discHeight, 1073741824);
        disc.measure(discWidthSpec, discHeightSpec);
        // The role view is measured to EXACTLY the cell's size here and laid out over the full
        // cell in onLayout.
        getMergedRowAccessibility().getRoleView$app().measure(View.MeasureSpec.makeMeasureSpec(getMeasuredWidth(), 1073741824), View.MeasureSpec.makeMeasureSpec(getMeasuredHeight(), 1073741824));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int discSize = disc.getMeasuredWidth();
        int discHeight = disc.getMeasuredHeight();
        // The disc is centred with rounding. For example, a width of 189 with a disc of 116 gives
        // round(73 / 2) = 37.
        int discLeft = MathKt.roundToInt(((float)(getWidth() - discSize)) / (float)2.0f);
        int discTop = MathKt.roundToInt(((float)(getHeight() - discHeight)) / (float)2.0f);
        disc.layout(discLeft, discTop, discLeft + discSize, discTop + discHeight);
        getMergedRowAccessibility().getRoleView$app().layout(0, 0, getWidth(), getHeight());
    }
}
