/*
 * Wraps a CalibrationActionSurface in a ViewGroup that sizes and centers it as a progress-capable
 * action button. Measuring enforces a 48dp minimum. When stable labels are given, it measures each
 * one through a hidden sizing paragraph so the button height does not jump when the label changes.
 * bind swaps the visual environment and refreshes the icon, typography and colors. bindProgress
 * clamps the progress value and restarts the fill only when running begins.
 */
package garravan.ui.components;

import androidx.core.util.Pools;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;

import java.util.List;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import garravan.ui.components.input.StringsKtExternalSyntheticLambda0;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbTheme;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public class NativeProgressActionView extends ViewGroup implements NativeMergedActionChild, AutoCloseable {
    /**
     * Off-screen paragraph used only to measure the stable labels; it is null when the stable
     * label list is empty, and onMeasure then skips label measuring.
     */
    public final ParagraphView sizingLabel;
    public final List stableLabels;
    public final boolean progressSurface;
    public final CalibrationActionSurface visual;
    public NativeSettingsVisualEnvironment environment;
    /**
     * True when a leading icon source was supplied, so label measuring reserves the icon size and
     * the gap after it.
     */
    public boolean reserveStableIcon;

    public final ParagraphView getTextView() {
        return this.visual.getLabel();
    }

    public int getActionMinimumWidthPx() {
        // The minimum is the larger of the surface's own minimum and 48dp; at density 2.0 that
        // floor is round(96.0)=96px.
        int actionMinimumWidthPx = this.visual.getActionMinimumWidthPx();
        ReverbEnvironment reverbEnvironment = (ReverbEnvironment) this.environment;
        reverbEnvironment.theme.appearance.getCalibration().getClass();
        return Math.max(actionMinimumWidthPx, MathKt.roundToInt(48.0f * reverbEnvironment.theme.density.density));
    }

    public final void joinActionSurface() {
        this.visual.joinActionSurface();
    }

    @Override // android.view.ViewGroup
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view = this.visual;
        // Centers the surface; with a width of 200 and a measured width of 150, the left edge is
        // round(25.0)=25.
        int width = MathKt.roundToInt((getWidth() - view.getMeasuredWidth()) / 2.0f);
        int height = MathKt.roundToInt((getHeight() - view.getMeasuredHeight()) / 2.0f);
        view.layout(width, height, view.getMeasuredWidth() + width, view.getMeasuredHeight() + height);
    }

    @Override // android.view.View
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View view = this.visual;
        // The surface is measured first with the parent's specs, because its measured size feeds
        // the final size chosen below.
        view.measure(widthMeasureSpec, heightMeasureSpec);
        ReverbEnvironment reverbEnvironment = (ReverbEnvironment) this.environment;
        reverbEnvironment.theme.appearance.getCalibration().getClass();
        int iRoundToInt = MathKt.roundToInt(48.0f * reverbEnvironment.theme.density.density);
        // Tallest height needed by any of the stable labels, at least the minimum size
        int heightPx = iRoundToInt;
        ParagraphView paragraphView = this.sizingLabel;
        if (paragraphView != null) {
            ReverbTheme reverbTheme = ((ReverbEnvironment) this.environment).theme;
            paragraphView.setTypography(reverbTheme.appearance.getTypography().getButtonLabelStyle(), reverbTheme.density, (Pools.SimplePool) reverbTheme.fontResolver);
            ReverbTheme reverbTheme2 = ((ReverbEnvironment) this.environment).theme;
            NativeMaterialButtonStyle nativeMaterialButtonStyle = reverbTheme2.appearance.getCalibration().actionSurface;
            float f = reverbTheme2.density.density;
            int iRoundToInt2 = this.reserveStableIcon ? MathKt.roundToInt(nativeMaterialButtonStyle.getIconSizeDp() * f) : 0;
            int iRoundToInt3 = this.reserveStableIcon ? MathKt.roundToInt(nativeMaterialButtonStyle.getIconGapDp() * f) : 0;
            int iRoundToInt4 = MathKt.roundToInt(nativeMaterialButtonStyle.getHorizontalPaddingDp() * f) * 2;
            // The label width is the parent size minus both horizontal paddings, the reserved icon
            // and the gap, clamped at 0. For example, 300px minus 64px padding, 36px icon and 16px
            // gap leaves at most 184px. An UNSPECIFIED (mode 0) parent leaves the label
            // unconstrained.
            int iAtMost = View.MeasureSpec.getMode(widthMeasureSpec) != 0 ? NativeChoicesKt.atMost(Math.max(View.MeasureSpec.getSize(widthMeasureSpec) - iRoundToInt4 - iRoundToInt2 - iRoundToInt3, 0)) : View.MeasureSpec.makeMeasureSpec(0, 0);
            int iRoundToInt5 = MathKt.roundToInt(nativeMaterialButtonStyle.getVerticalPaddingDp() * f) * 2;
            // Each label in turn becomes the text of the sizing paragraph. The tallest result,
            // never less than the reserved icon height and with the vertical padding of both sides
            // added, raises the height floor.
            for (Object label : this.stableLabels) {
                paragraphView.setText((String) label);
                paragraphView.measure(iAtMost, View.MeasureSpec.makeMeasureSpec(0, 0));
                heightPx = Math.max(heightPx, Math.max(iRoundToInt2, paragraphView.getMeasuredHeight()) + iRoundToInt5);
            }
        }
        // resolveSize applies the parent's spec to these desired sizes: EXACTLY replaces them and
        // AT_MOST caps them.
        int size = View.resolveSize(Math.max(iRoundToInt, view.getMeasuredWidth()), widthMeasureSpec);
        int size2 = View.resolveSize(Math.max(heightPx, view.getMeasuredHeight()), heightMeasureSpec);
        // A progress surface is measured again to fill the final size exactly; any other surface
        // keeps its own size and is centered in onLayout.
        if (this.progressSurface) {
            view.measure(NativeChoicesKt.exact(size), NativeChoicesKt.exact(size2));
        }
        setMeasuredDimension(size, size2);
    }

    public final void setActionDescription(String str) {
        this.visual.setContentDescription(str);
    }

    public final void bind(String str, boolean z, NativeSettingsVisualEnvironment nativeSettingsVisualEnvironment) {
        str.getClass();
        nativeSettingsVisualEnvironment.getClass();
        // Stored first, because onMeasure and getActionMinimumWidthPx read density and typography
        // from this environment.
        this.environment = nativeSettingsVisualEnvironment;
        CalibrationActionSurface calibrationActionSurface = this.visual;
        float oldDensity = ((ReverbEnvironment) calibrationActionSurface.environment).theme.density.density;
        ReverbTheme reverbTheme = ((ReverbEnvironment) nativeSettingsVisualEnvironment).theme;
        DensityWithConverter densityWithConverter = reverbTheme.density;
        // The old density is read from the surface before its environment is replaced; the icon is
        // rebound only when the density changed.
        boolean z2 = oldDensity == densityWithConverter.density;
        calibrationActionSurface.environment = nativeSettingsVisualEnvironment;
        if (!z2) {
            calibrationActionSurface.bindIcon();
        }
        calibrationActionSurface.bindTypography(((ReverbEnvironment) calibrationActionSurface.environment).theme.appearance.getTypography().getButtonLabelStyle(), densityWithConverter, (Pools.SimplePool) reverbTheme.fontResolver);
        calibrationActionSurface.bindColors(str, z);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        this.visual.close();
    }

    public final void setLeadingActionIcon(Drawable drawable) {
        this.visual.setLeadingIcon(drawable);
    }

    public NativeProgressActionView(Context context, NativeSettingsVisualEnvironment nativeSettingsVisualEnvironment, Function0 function0, StringsKtExternalSyntheticLambda0 leadingIconSource, List list, boolean z, Function0 function02, Function0 function03) {
        super(context);
        nativeSettingsVisualEnvironment.getClass();
        list.getClass();
        this.stableLabels = list;
        this.progressSurface = z;
        this.environment = nativeSettingsVisualEnvironment;
        this.visual = new CalibrationActionSurface(context, nativeSettingsVisualEnvironment, function0, (Function2) leadingIconSource, z, function02, function03);
        if (!list.isEmpty()) {
            ReverbTheme reverbTheme = ((ReverbEnvironment) nativeSettingsVisualEnvironment).theme;
            this.sizingLabel = new ParagraphView(context, reverbTheme.appearance.getTypography().getButtonLabelStyle(), reverbTheme.density, (Pools.SimplePool) reverbTheme.fontResolver, reverbTheme.palette.primary);
        } else {
            this.sizingLabel = null;
        }
        // Marks this wrapper as not important for accessibility (2), leaving the inner surface as
        // the view that accessibility services look at.
        setImportantForAccessibility(2);
        // Clipping is turned off so the surface can draw beyond this wrapper's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        addView(this.visual);
        this.reserveStableIcon = leadingIconSource != null;
    }

    public final void bindProgress(Float f, boolean z) {
        CalibrationActionSurface calibrationActionSurface = this.visual;
        Float fCoerceIn = null;
        // True only when running goes from false to true, so repeated running updates do not reset
        // the fill.
        boolean z2 = z && !calibrationActionSurface.running;
        if (f != null) {
            calibrationActionSurface.getClass();
            // Non-finite values fail this check (NaN, infinities) and are dropped; finite ones are
            // clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.0.
            if (!(Math.abs(f.floatValue()) <= Float.MAX_VALUE)) {
                f = null;
            }
            if (f != null) {
                fCoerceIn = RangesKt.coerceIn(f.floatValue(), 0.0f, 1.0f);
            }
        }
        calibrationActionSurface.progress = fCoerceIn;
        calibrationActionSurface.running = z;
        if (z2) {
            // On a fresh start the running motion is stopped, the fill snaps to empty and the held
            // opacity is set to 0.7, all before updateMotion runs.
            calibrationActionSurface.stopMotion();
            calibrationActionSurface.fill.snapTo(0.0f);
            calibrationActionSurface.heldOpacity = 0.7f;
        }
        calibrationActionSurface.updateMotion();
        calibrationActionSurface.bindColors(calibrationActionSurface.getLabel().getText(), calibrationActionSurface.isEnabled());
        // The state description is set only while running and is cleared to null otherwise.
        ViewCompat.setStateDescription(calibrationActionSurface, z ? calibrationActionSurface.progressDescription() : null);
        calibrationActionSurface.invalidate();
    }
}
