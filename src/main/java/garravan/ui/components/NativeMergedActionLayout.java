/*
 * Lays out a non-empty list of action views inside one merged group surface. On each measure pass
 * it picks one of three arrangements: side by side at preferred widths, side by side sharing the
 * bounded width, or stacked at the widest action's width. onMeasure records per-action widths and
 * heights in the int arrays, writes the chosen sizes and divider flags into each action's group
 * layout params, then measures the surface, and onLayout only places that surface. Footer mode,
 * switched on by asActionFooter, adds bottom padding and drops the surface to the bottom
 * instead of centring it.
 */
package garravan.ui.components;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.math.MathKt;
import kotlin.collections.CollectionsKt;

import garravan.ui.common.DropdownGroupKt;
import garravan.ui.graphics.NoiseTextureFunction2;
import garravan.ui.input.phase.NativePointerLayerShape;

public class NativeMergedActionLayout extends ViewGroup implements NativePointerLayerShape {
    public final List actions;
    public final int[] assignedWidths;
    public final int[] childHeights;
    public final int[] minimumWidths;
    public boolean isActionFooter;
    public final int[] preferredWidths;
    public final ArrayList params;
    public final NativeGroupLayout surface;

    public NativeMergedActionLayout(Context context, List list, NativeColorScheme nativeColorScheme) {
        super(context);
        this.actions = list;
        Iterator it = list.iterator();
        while (it.hasNext()) {
            View view = (View) it.next();
            // Actions that implement NativeMergedActionChild are told to join before the surface
            // is built from them.
            NativeMergedActionChild nativeMergedActionChild = view instanceof NativeMergedActionChild ? (NativeMergedActionChild) view : null;
            if (nativeMergedActionChild != null) {
                nativeMergedActionChild.joinActionSurface();
            }
        }
        this.surface = DropdownGroupKt.mergedButtonGroup(context, 14.0f, list, new NoiseTextureFunction2((byte) 19));
        List list2 = this.actions;
        ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(list2, 10));
        Iterator it2 = list2.iterator();
        while (it2.hasNext()) {
            // The cast requires every action's layout params to be NativeGroupLayout.LayoutParams;
            // weight is zeroed so only the widths set in onMeasure size the actions.
            NativeGroupLayout.LayoutParams nativeGroupLayout$LayoutParams = (NativeGroupLayout.LayoutParams) ((View) it2.next()).getLayoutParams();
            nativeGroupLayout$LayoutParams.weight = 0.0f;
            arrayList.add(nativeGroupLayout$LayoutParams);
        }
        this.params = arrayList;
        this.preferredWidths = new int[this.actions.size()];
        this.minimumWidths = new int[this.actions.size()];
        this.childHeights = new int[this.actions.size()];
        this.assignedWidths = new int[this.actions.size()];
        // An empty action list fails here, after the arrays have already been allocated.
        if (!(!this.actions.isEmpty())) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            throw null;
        }
        setImportantForAccessibility(2);
        setClipChildren(true);
        setClipToPadding(true);
        addView(this.surface);
        bindPalette(nativeColorScheme);
    }

    public final void asActionFooter(float f) {
        // f is a density: NaN, infinities, zero and negatives are rejected, since NaN fails both
        // comparisons.
        if (!(Math.abs(f) <= Float.MAX_VALUE && f > 0.0f)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return;
        }
        if (!this.isActionFooter) {
            this.isActionFooter = true;
            requestLayout();
        }
        // Bottom padding is 6dp; with density 2.75 that is 16.5, rounded to 17px.
        int roundToInt = MathKt.roundToInt(f * 6.0f);
        if (getPaddingBottom() != roundToInt) {
            setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), roundToInt);
        }
    }

    public final void bindPalette(NativeColorScheme nativeColorScheme) {
        NativeGroupLayout nativeGroupLayout = this.surface;
        nativeGroupLayout.setSurfacePreset$app(nativeColorScheme.surfacePreset);
        nativeGroupLayout.setPalette(nativeColorScheme.surfaceContainerHigh, nativeColorScheme.getBorder());
    }

    @Override
    public final boolean containsPointerLayer(float f, float f2) {
        // The bottom padding strip never accepts pointers; elsewhere the point is shifted into the
        // surface's own coordinates before its visual shape is tested.
        if (f >= 0.0f && f2 >= 0.0f && f < getWidth() && f2 < getHeight() - getPaddingBottom()) {
            NativeGroupLayout nativeGroupLayout = this.surface;
            if (nativeGroupLayout.containsVisualPoint(f - nativeGroupLayout.getLeft(), f2 - nativeGroupLayout.getTop())) {
                return true;
            }
        }
        return false;
    }

    public final NativeGroupLayout getActionSurface() {
        return this.surface;
    }

    @Override // android.view.View
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.isActionFooter) {
            asActionFooter(getResources().getDisplayMetrics().density);
        }
    }

    @Override // android.view.ViewGroup, android.view.View
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        NativeGroupLayout nativeGroupLayout = this.surface;
        // In right-to-left layout the surface is pinned left, and right
        // otherwise.
        int width = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? 0 : getWidth() - nativeGroupLayout.getMeasuredWidth();
        int height = (getHeight() - getPaddingBottom()) - nativeGroupLayout.getMeasuredHeight();
        // Example: height 100, bottom padding 17 and a 60px surface leave 23px; outside footer
        // mode the surface starts at 11, in footer mode at 23, directly on the padding.
        if (!this.isActionFooter) {
            height /= 2;
        }
        // Clamped so a surface taller than the space starts at the top.
        if (height < 0) {
            height = 0;
        }
        nativeGroupLayout.layout(width, height, nativeGroupLayout.getMeasuredWidth() + width, nativeGroupLayout.getMeasuredHeight() + height);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Mode 0 is UNSPECIFIED; any other mode bounds the width or height by the spec size.
        boolean z = View.MeasureSpec.getMode(widthMeasureSpec) != 0;
        int size = View.MeasureSpec.getSize(widthMeasureSpec);
        boolean z2 = View.MeasureSpec.getMode(heightMeasureSpec) != 0;
        int size2 = View.MeasureSpec.getSize(heightMeasureSpec);
        int paddingBottom = size2 - getPaddingBottom();
        // Height left for the surface once the bottom padding is taken out, never below zero.
        int i3 = paddingBottom >= 0 ? paddingBottom : 0;
        List list = this.actions;
        int size3 = list.size();
        int i4 = 0;
        int i5 = 0;
        int i6 = 0;
        int i7 = 0;
        int i8 = 0;
        int i9 = 0;
        int[] iArr;
        int[] iArr2;
        while (true) {
            iArr = this.preferredWidths;
            iArr2 = this.minimumWidths;
            if (i4 >= size3) {
                break;
            }
            View view = (View) list.get(i4);
            // GONE actions are skipped in every pass.
            if (view.getVisibility() != View.GONE) {
                i8++;
                // The first pass measures each action through NativeChoicesKt.atMost of the
                // bounded width, or unspecified, to learn its preferred width.
                view.measure(z ? NativeChoicesKt.atMost(size) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                iArr[i4] = view.getMeasuredWidth();
                NativeMergedActionChild nativeMergedActionChild = view instanceof NativeMergedActionChild ? (NativeMergedActionChild) view : null;
                // Actions that don't implement NativeMergedActionChild default to a 48dp minimum.
                int roundToInt = nativeMergedActionChild != null ? nativeMergedActionChild.getActionMinimumWidthPx() : MathKt.roundToInt(getResources().getDisplayMetrics().density * 48.0f);
                iArr2[i4] = roundToInt;
                // Running totals: minimum widths, preferred widths, widest preferred width,
                // visible count and stacked height.
                i7 += roundToInt;
                i5 += view.getMeasuredWidth();
                i6 = Math.max(i6, view.getMeasuredWidth());
                i9 += view.getMeasuredHeight();
            }
            i4++;
        }
        // Actions that overflow the width share it when their minimum widths fit and the height is
        // constrained; otherwise they are stacked vertically at the widest action's width.
        boolean z3 = z && i5 > size;
        boolean z4 = z3 && z2 && i9 > i3 && i7 <= size;
        boolean z5 = z3 && !z4;
        if (z5) {
            // Stacked: the surface is as wide as the widest action.
            i5 = i6;
        } else if (z4) {
            i5 = size;
        }
        // Width left over once every visible action has its minimum; it is only used when sharing.
        int i10 = size - i7;
        int i11 = 0;
        for (int i12 = 0; i12 < size3; i12++) {
            View view2 = (View) list.get(i12);
            if (view2.getVisibility() != View.GONE) {
                int i13;
                if (z5) {
                    i13 = i5;
                } else if (z4) {
                    // Example: width 300, minimums 80, 80, 80 and spare 61. The first gets 80 +
                    // 61/3 = 100, leaving 41 over two; the second gets 80 + 20 = 100, leaving 21;
                    // the last gets 80 + 21 = 101, so integer remainders land on the last visible
                    // action.
                    i13 = iArr2[i12] + (i10 / i8);
                    // The rest of the spare width goes to the remaining actions.
                    i10 -= i13 - iArr2[i12];
                    i8--;
                } else {
                    i13 = iArr[i12];
                }
                this.assignedWidths[i12] = i13;
                // Each action is remeasured at its assigned width, and the tallest height is kept
                // for the row.
                view2.measure(NativeChoicesKt.exact(i13), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                this.childHeights[i12] = view2.getMeasuredHeight();
                i11 = Math.max(i11, view2.getMeasuredHeight());
            }
        }
        // When sharing still leaves the row taller than the available height, the actions are
        // remeasured stacked at the widest preferred width.
        if (z4 && i11 > i3) {
            int size4 = list.size();
            for (int i14 = 0; i14 < size4; i14++) {
                View view3 = (View) list.get(i14);
                if (view3.getVisibility() != View.GONE) {
                    this.assignedWidths[i14] = i6;
                    view3.measure(NativeChoicesKt.exact(i6), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    this.childHeights[i14] = view3.getMeasuredHeight();
                }
            }
            z5 = true;
            i5 = i6;
        }
        NativeGroupLayout nativeGroupLayout = this.surface;
        nativeGroupLayout.setRowOrientation(z5 ? 1 : 0);
        List list2 = this.actions;
        int size5 = list2.size();
        int i15 = 0;
        for (int i16 = 0; i16 < size5; i16++) {
            View view4 = (View) list2.get(i16);
            if (view4.getVisibility() != View.GONE) {
                int i17 = this.assignedWidths[i16];
                // Stacked actions keep their own heights; side-by-side actions all take the
                // tallest height so the row is even.
                int i18 = z5 ? this.childHeights[i16] : i11;
                NativeGroupLayout.LayoutParams nativeGroupLayout$LayoutParams = (NativeGroupLayout.LayoutParams) this.params.get(i16);
                // i15 counts visible actions only, so the first visible one never gets a divider;
                // after it, stacked actions get one on top and side-by-side ones at the start.
                boolean z6 = z5 && i15 > 0;
                boolean z7 = (z5 || i15 <= 0) ? false : true;
                i15++;
                // Params are written back only on change, since setLayoutParams requests a new
                // layout.
                if (nativeGroupLayout$LayoutParams.width != i17 || nativeGroupLayout$LayoutParams.height != i18 || nativeGroupLayout$LayoutParams.getDividerTop() != z6 || nativeGroupLayout$LayoutParams.getDividerStart() != z7) {
                    nativeGroupLayout$LayoutParams.width = i17;
                    nativeGroupLayout$LayoutParams.height = i18;
                    nativeGroupLayout$LayoutParams.setDividerTop(z6);
                    nativeGroupLayout$LayoutParams.setDividerStart(z7);
                    view4.setLayoutParams(nativeGroupLayout$LayoutParams);
                }
            }
        }
        // A bounded width is reported in full even when the surface is narrower; otherwise the
        // surface width is used.
        int i19 = z ? size : i5;
        nativeGroupLayout.measure(NativeChoicesKt.exact(i5), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The height is the surface plus the bottom padding, resolved against the height spec.
        setMeasuredDimension(View.resolveSize(i19, widthMeasureSpec), View.resolveSize(nativeGroupLayout.getMeasuredHeight() + getPaddingBottom(), heightMeasureSpec));
    }
}
