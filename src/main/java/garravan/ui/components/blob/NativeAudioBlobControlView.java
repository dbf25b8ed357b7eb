/*
 * Hosts a full-size AudioReactiveBlobView renderer with a NativeAudioBlobReadout overlay centred
 * on top, and can draw a focus ring. onMeasure gives the renderer exactly the view's size and lets
 * the overlay be at most that size. onLayout derives the ring geometry and paint colors from style
 * and density, then places both children and passes the renderer, the readout background and the
 * alpha to the overlay. The renderer reports readout-appearance changes to the overlay's
 * setMaterialAppearance through a callback. Subclasses can switch the ring off through
 * getFocusDecorationEnabled.
 */
package garravan.ui.components.blob;

import app.garravan.reverb.ReverbService$$ExternalSyntheticApiModelOutline0;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import kotlin.Unit;
import kotlin.math.MathKt;


public abstract class NativeAudioBlobControlView extends ViewGroup {
    public final AudioReactiveBlobView renderer;
    public final NativeAudioBlobReadout overlay;
    public NativeAudioBlobStyle style;
    public float density;
    public final Paint focusHalo;
    public final Paint focusStroke;
    public boolean focusVisible;
    public float focusCenterX;
    public float focusCenterY;
    public float focusRadius;

    public NativeAudioBlobControlView(Context context, NativeAudioBlobReadout overlay, NativeAudioBlobStyle style, float density) {
        super(context);
        this.overlay = overlay;
        this.style = style;
        this.density = density;
        this.renderer = new AudioReactiveBlobView(context);
        Paint paint = new Paint(1);
        paint.setStyle(Paint.Style.STROKE);
        this.focusHalo = paint;
        Paint paint2 = new Paint(1);
        paint2.setStyle(Paint.Style.STROKE);
        this.focusStroke = paint2;
        // Lets children draw outside their own bounds and into the padding.
        setClipChildren(false);
        setClipToPadding(false);
        if (Build.VERSION.SDK_INT >= 29) {
            ReverbService$$ExternalSyntheticApiModelOutline0.m(this);
        }
        addView(this.renderer);
        addView(overlay);
        // Forwards each readout-appearance change from the renderer to
        // overlay.setMaterialAppearance with three boolean arguments.
        this.renderer.setOnReadoutAppearanceChanged((darkInk, transitioning, needsSupport) -> {
            overlay.setMaterialUsesDarkInk(darkInk);
            overlay.setMaterialTransitioning(transitioning);
            overlay.setMaterialNeedsSupport(needsSupport);
            // The support shade depends on the ink and the transition, and the ink on both.
            overlay.updateMaterialSupportShade();
            overlay.bindContent();
            return Unit.INSTANCE;
        });
    }

    public final AudioReactiveBlobView getRenderer() {
        return this.renderer;
    }

    public final void setFocusVisible(boolean visible) {
        // An unchanged value returns early, so no redraw is requested.
        if (this.focusVisible == visible) {
            return;
        }
        this.focusVisible = visible;
        invalidate();
    }

    public boolean getFocusDecorationEnabled() {
        return true;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.focusCenterX = getWidth() * 0.5f;
        this.focusCenterY = getHeight() * 0.5f;
        float it = Math.min(getWidth(), getHeight()) * 0.5f;
        // Example: a 200×120 view at density 2 gets radius 60 − 8 = 52. A negative result is
        // clamped to 0, and a radius of 0 turns the ring off.
        this.focusRadius = it - (4.0f * this.density);
        if (this.focusRadius < 0.0f) {
            this.focusRadius = 0.0f;
        }
        this.focusHalo.setStrokeWidth(4.0f * this.density);
        this.focusStroke.setStrokeWidth(2.0f * this.density);
        this.focusHalo.setColor(this.style.readoutBackground);
        this.focusStroke.setColor(this.style.focusInk);
        AudioReactiveBlobView view = this.renderer;
        view.layout(0, 0, getWidth(), getHeight());
        // Centres the overlay: a width of 200 with an overlay 90 wide gives left 55.
        int left2 = MathKt.roundToInt((getWidth() - this.overlay.getMeasuredWidth()) / 2.0f);
        int top2 = MathKt.roundToInt((getHeight() - this.overlay.getMeasuredHeight()) / 2.0f);
        this.overlay.layout(left2, top2, this.overlay.getMeasuredWidth() + left2, this.overlay.getMeasuredHeight() + top2);
        // Called last, after both children are laid out, with the current style background and
        // this view's alpha.
        this.overlay.updateMaterialGeometry$app(view, this.style.readoutBackground, getAlpha());
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children so the ring sits on top. The 4dp halo in the readout background
        // color sits under the 2dp stroke in focusInk.
        if (this.focusVisible && isFocused() && isEnabled() && isAttachedToWindow() && getFocusDecorationEnabled() && !(this.focusRadius <= 0.0f)) {
            canvas.drawCircle(this.focusCenterX, this.focusCenterY, this.focusRadius, this.focusHalo);
            canvas.drawCircle(this.focusCenterX, this.focusCenterY, this.focusRadius, this.focusStroke);
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size is the size in the specs, whatever their mode.
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        this.renderer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        // Under AT_MOST the overlay can grow up to the whole view and
        // is then centred in onLayout.
        this.overlay.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
    }
}
