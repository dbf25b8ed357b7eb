/*
 * A button-like view that centers one HomeGlyph and colors it by state. The color is onSurface
 * normally, the error color when marked destructive, and a faded onSurfaceVariant when disabled.
 * bind stores the state and click callback, then apply retargets the color transition, updates the
 * press indication color and reapplies the Y-axis flip from the current ReverbHomeFlipFrame.
 * Layout measures the glyph at up to 25 dp square, centers it, and calls apply again so the flip
 * pivots use the glyph's new size.
 */
package garravan.ui.reverb.home;

import android.content.Context;
import android.view.View;

import app.garravan.reverb.NativeCaptureContentView$$ExternalSyntheticLambda0;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function0;

import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.components.NativeCaptureControlsStyle;
import garravan.ui.components.NativeChoicesKt;
import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbTextSheetCloseCallback;
import garravan.ui.unit.DensityWithConverter;

public final class HomeAction extends HomeClickable {
    public final HomeGlyph glyph;
    public final ViewColorTransition colorMotion;
    /**
     * Chooses the error color in apply, but only while the view is enabled; the disabled color
     * takes precedence.
     */
    public boolean destructive;
    /**
     * Supplies the rotation degrees and depthScale that applyTransform reads. It starts as a fresh
     * frame and is replaced on every bind.
     */
    public ReverbHomeFlipFrame flip;

    public HomeAction(Context context, ReverbEnvironment environment,
            NativeCaptureContentView$$ExternalSyntheticLambda0 onClick, ReverbIcon icon, int labelRes) {
        super(context, environment, onClick, null, false);
        this.glyph = new HomeGlyph(context, environment, icon);
        // The transition starts from the palette's onSurface, the same color the glyph is first
        // tinted with; apply later moves it with retarget.
        this.colorMotion = new ViewColorTransition(this, new int[]{((NativeColorScheme) environment
                .theme.palette).onSurface}, new ReverbTextSheetCloseCallback(0, this,
                HomeAction.class, "publishInk", "publishInk()V", 0, (byte) 12), null);
        this.flip = new ReverbHomeFlipFrame();
        glyph.setContentDescription(context.getString(labelRes));
        // HomeGlyph marks itself not important for accessibility (2), so this overrides it with 1
        // to let screen readers announce the label.
        glyph.setImportantForAccessibility(1);
        addView(glyph);
    }

    @Override
    public final CharSequence getAccessibilityClassName() {
        return "android.widget.Button";
    }

    /**
     * Both arguments are checked for null through getClass, which throws NullPointerException.
     * apply runs last so it reads whatever enabled state bindClick leaves behind.
     */
    public final void bind(boolean enabled, boolean destructive, ReverbHomeFlipFrame flip, Function0 callback) {
        flip.getClass();
        callback.getClass();
        this.destructive = destructive;
        this.flip = flip;
        bindClick(enabled, callback);
        apply();
    }

    public final void apply() {
        NativeCaptureControlsStyle captureControls = ((NativeUiAppearance) getCurrentEnvironment()
                .theme.appearance).captureControls;
        NativeColorScheme palette = (NativeColorScheme) getCurrentEnvironment().theme.palette;
        boolean enabled = isEnabled();
        boolean destructive = this.destructive;
        captureControls.getClass();
        palette.getClass();
        int onSurface = palette.onSurface;
        // Disabled always wins: a disabled destructive action gets onSurfaceVariant at 0.28 alpha.
        // An enabled destructive one gets error, and any other enabled action gets onSurface.
        int[] colors = {!enabled ? NativeChoicesKt.srgbColorWithAlpha(0.28f, palette.onSurfaceVariant)
                : destructive ? palette.error : onSurface};
        ViewColorTransition viewColorTransition = this.colorMotion;
        viewColorTransition.retarget(colors);
        // When disabled, the press indication uses onSurface at 0.38 alpha rather than the glyph's
        // faded onSurfaceVariant.
        getIndication().updateColor(!isEnabled() ? NativeChoicesKt.srgbColorWithAlpha(0.38f, onSurface) : onSurface);
        // Running the transform here means every rebind or relayout also refreshes the flip.
        applyTransform();
    }

    public final void applyTransform() {
        float degrees = this.flip.degrees;
        View view = this.glyph;
        view.setRotationY(degrees);
        // Pivots at the glyph's center so the Y rotation flips it in place. The values depend on
        // the measured size, which is why onLayout calls apply.
        view.setPivotX(view.getWidth() * 0.5f);
        this.flip.getClass();
        view.setPivotY(view.getHeight() * 0.5f);
        view.setScaleY(this.flip.depthScale);
        ((NativeUiAppearance) getCurrentEnvironment().theme.appearance).captureControls.getClass();
        // Camera distance grows with both density factors. For example, density 2.0 at 320 dpi
        // gives 24 × 2 × 320 = 15360.
        view.setCameraDistance(24.0f * ((DensityWithConverter) getCurrentEnvironment().theme
                .density).density * getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size is offered, ignoring the measure mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        NativeCaptureControlsStyle captureControls = ((NativeUiAppearance) getCurrentEnvironment()
                .theme.appearance).captureControls;
        float density = ((DensityWithConverter) getCurrentEnvironment().theme.density).density;
        captureControls.getClass();
        // The glyph is a 25 dp square, clamped to the available space.
        int glyphSize = MathKt.roundToInt(25.0f * density);
        View view = this.glyph;
        // 1073741824 is MeasureSpec.EXACTLY, so the glyph gets exactly the clamped size in both
        // directions.
        view.measure(View.MeasureSpec.makeMeasureSpec(Math.min(glyphSize, width),
                        1073741824), View.MeasureSpec.makeMeasureSpec(Math.min(glyphSize,
                        height), 1073741824));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        View view = this.glyph;
        // Centers the glyph with rounding. For example, a 100 px view and a 75 px glyph give 12.5,
        // which rounds to 13.
        int glyphLeft = MathKt.roundToInt((getWidth() - view.getMeasuredWidth()) / 2.0f);
        int glyphTop = MathKt.roundToInt((getHeight() - view.getMeasuredHeight()) / 2.0f);
        view.layout(glyphLeft, glyphTop, view.getMeasuredWidth() + glyphLeft, view
                .getMeasuredHeight() + glyphTop);
        // Reapplied after layout so the pivots reflect the glyph's current width and height.
        apply();
    }
}
