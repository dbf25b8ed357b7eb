package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

import kotlin.jvm.JvmClassMappingKt;

/**
 * A row holding a Calibrate action and an optional Cancel action. Calibrate is measured to
 * exactly the width left after the Cancel slot.
 *
 * When [showCancel] is false the Cancel view is neither measured nor laid out.
 */
public final class CalibrationButtonRow extends ViewGroup {
    public final SettingsCalibrationActionView calibrate;
    public final SettingsCalibrationActionView cancel;
    public boolean showCancel;

    public CalibrationButtonRow(
            Context context,
            SettingsCalibrationActionView calibrate,
            SettingsCalibrationActionView cancel
    ) {
        super(context);
        this.calibrate = calibrate;
        this.cancel = cancel;
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);

        addView(calibrate);
        addView(cancel);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The full width is taken as given, whatever the mode.
        int totalWidth = MeasureSpec.getSize(widthMeasureSpec);

        int cancelWidth = 0;
        if (showCancel) {
            // Cancel is measured first because Calibrate gets only what Cancel leaves.
            cancel.measure(JvmClassMappingKt.atMost(totalWidth),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            cancelWidth = cancel.getMeasuredWidth();
        }
        // When Cancel is wider than the row, Calibrate is measured at zero width rather than a
        // negative one.
        int calibrateWidth = Math.max(0, totalWidth - cancelWidth);
        calibrate.measure(JvmClassMappingKt.exact(calibrateWidth),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // A hidden Cancel adds nothing to the row height.
        int height = Math.max(calibrate.getMeasuredHeight(),
                showCancel ? cancel.getMeasuredHeight() : 0);
        setMeasuredDimension(
                resolveSize(totalWidth, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec)
        );
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Calibrate sits at the start edge with Cancel after it; right-to-left layouts mirror this.
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        // In RTL Calibrate is placed against the right edge; children are top-aligned and not
        // centred vertically.
        int calibrateLeft = rtl ? getWidth() - calibrate.getMeasuredWidth() : 0;
        calibrate.layout(
                calibrateLeft,
                0,
                calibrateLeft + calibrate.getMeasuredWidth(),
                calibrate.getMeasuredHeight()
        );

        if (showCancel) {
            // In RTL Cancel is placed at the left edge, on the other side of Calibrate.
            int cancelLeft = rtl ? 0 : calibrate.getMeasuredWidth();
            cancel.layout(
                    cancelLeft,
                    0,
                    cancelLeft + cancel.getMeasuredWidth(),
                    cancel.getMeasuredHeight()
            );
        }
    }
}
