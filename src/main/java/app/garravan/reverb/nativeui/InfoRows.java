/*
 * Stacks InfoRow cards vertically at full width with a 10dp gap between consecutive rows. Only
 * rows in the items list are measured and placed, in list order, and onLayout reuses the heights
 * recorded by onMeasure. Children are not clipped to their bounds or to padding.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.RangeEndpointActionKt;

import java.util.ArrayList;

import kotlin.math.MathKt;

public final class InfoRows extends ViewGroup {
    public final ArrayList<InfoRow> items;
    public ReverbViewEnvironment environment;

    public InfoRows(Context context, ReverbViewEnvironment reverbViewEnvironment) {
        super(context);
        // Throws on a null environment before any field is set.
        reverbViewEnvironment.getClass();
        environment = reverbViewEnvironment;
        items = new ArrayList<>();
        setImportantForAccessibility(2);
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final void onLayout(boolean z, int i, int i2, int i3, int i4) {
        // The 10dp gap in pixels, e.g. 20 at density 2.
        int iRoundToInt = MathKt.roundToInt(environment.getTextDensity().density * 10.0f);
        ArrayList arrayList = items;
        int size2 = arrayList.size();
        int top = 0;
        for (int i6 = 0; i6 < size2; i6++) {
            Object obj = arrayList.get(i6);
            // A null entry in items throws here.
            obj.getClass();
            View view = (InfoRow) obj;
            if (i6 > 0) {
                top += iRoundToInt;
            }
            // Each row spans the full width and starts after the previous row plus the gap.
            view.layout(0, top, getWidth(), view.getMeasuredHeight() + top);
            top += view.getMeasuredHeight();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size2 = MeasureSpec.getSize(widthMeasureSpec);
        int iRoundToInt = MathKt.roundToInt(environment.getTextDensity().density * 10.0f);
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        // Mode 0 is UNSPECIFIED; only a bounded height limits each row.
        boolean z = mode != 0;
        ArrayList arrayList = items;
        int size3 = arrayList.size();
        int i4 = 0;
        for (int i5 = 0; i5 < size3; i5++) {
            Object obj = arrayList.get(i5);
            obj.getClass();
            View view = (InfoRow) obj;
            if (i5 > 0) {
                i4 += iRoundToInt;
            }
            // For example at density 2 with a 300px bound and rows of 100 and 120, the first row
            // is offered 300 and the second 300 − 120 = 180, giving a total of 240.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(Math.max(0, size2), View.MeasureSpec.EXACTLY),
                    z
                            ? RangeEndpointActionKt.infoAtMost(Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - i4))
                            : heightMeasureSpec);
            i4 += view.getMeasuredHeight();
        }
        setMeasuredDimension(View.resolveSize(size2, widthMeasureSpec), View.resolveSize(i4, heightMeasureSpec));
    }
}
