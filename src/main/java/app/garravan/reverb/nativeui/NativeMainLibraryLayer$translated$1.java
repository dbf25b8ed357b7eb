/*
 * Plain container that takes exactly the size its parent's measure specs offer and lays out none
 * of its children itself, leaving their placement to the enclosing layer.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class NativeMainLibraryLayer$translated$1 extends ViewGroup {
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
    }

    public NativeMainLibraryLayer$translated$1(Context context) {
        super(context);
    }
}
