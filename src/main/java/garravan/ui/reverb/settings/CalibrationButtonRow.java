/*
 * Horizontal row holding the calibrate action view and the fit dial side by side. onMeasure sizes
 * the dial first, because calibrate gets whatever width the dial leaves. onLayout then places both
 * and mirrors their sides in right-to-left layouts. The row also records disallow-intercept
 * requests in its NativeAndroidInteropRequests before passing them up.
 */
package garravan.ui.reverb.settings;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import garravan.ui.components.NativeArcValueDial;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.input.NativeAndroidInteropHost;
import garravan.ui.input.NativeAndroidInteropRequests;

public final class CalibrationButtonRow extends ViewGroup implements NativeAndroidInteropHost {

    public final ReverbSettingsActionView calibrate;

    public final NativeArcValueDial fit;

    public final NativeAndroidInteropRequests nativeInteropRequests;

    public CalibrationButtonRow(
        @NonNull final Context context,
        @NonNull final ReverbSettingsActionView calibrate,
        @NonNull final NativeArcValueDial fit
    ) {
        super(context);
        this.nativeInteropRequests = new NativeAndroidInteropRequests();
        this.calibrate = calibrate;
        this.fit = fit;
        // Only the row itself is excluded from accessibility; its two children are still reported.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(calibrate);
        addView(fit);
    }

    @NonNull
    @Override
    public NativeAndroidInteropRequests getNativeInteropRequests() {
        return this.nativeInteropRequests;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(final boolean disallowIntercept) {
        // The request is recorded before the normal ViewGroup propagation to the parent.
        this.nativeInteropRequests.request(disallowIntercept);
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }

    @Override
    public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Example: a width of 900 passes 300 to NativeChoicesKt.atMost for the dial. If the dial
        // measures 240 wide, calibrate is measured at 660, and the row height is the taller
        // child's height resolved against heightMeasureSpec.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        this.fit.measure(
            NativeChoicesKt.atMost(width / 3),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        // Math.max keeps this width at zero or above if the dial reports wider than the row.
        final int calibrateWidth = Math.max(0, width - this.fit.getMeasuredWidth());
        this.calibrate.measure(
            NativeChoicesKt.exact(calibrateWidth),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        );
        setMeasuredDimension(
            View.resolveSize(width, widthMeasureSpec),
            View.resolveSize(Math.max(this.calibrate.getMeasuredHeight(), this.fit.getMeasuredHeight()), heightMeasureSpec)
        );
    }

    @Override
    public void onLayout(
        final boolean changed,
        final int left,
        final int top,
        final int right,
        final int bottom
    ) {
        final boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        final int calibrateLeft = rtl ? getWidth() - this.calibrate.getMeasuredWidth() : 0;
        // Calibrate is centred vertically, rounding down: a row height of 120 and a child height
        // of 81 give a top of 19. The dial stays top-aligned.
        final int calibrateTop = (getHeight() - this.calibrate.getMeasuredHeight()) / 2;
        this.calibrate.layout(
            calibrateLeft,
            calibrateTop,
            calibrateLeft + this.calibrate.getMeasuredWidth(),
            calibrateTop + this.calibrate.getMeasuredHeight()
        );
        // In left-to-right the dial is flush right and calibrate flush left; right-to-left swaps
        // them. Positions come from getWidth and getHeight rather than the left..bottom arguments,
        // because child coordinates are relative to this row.
        final int fitLeft = rtl ? 0 : getWidth() - this.fit.getMeasuredWidth();
        this.fit.layout(
            fitLeft,
            0,
            fitLeft + this.fit.getMeasuredWidth(),
            this.fit.getMeasuredHeight()
        );
    }
}
