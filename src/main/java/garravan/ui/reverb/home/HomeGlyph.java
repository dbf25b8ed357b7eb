/*
 * A view that draws one icon in one of three modes, fixed at construction by classId. Mode 0 draws
 * a themed ReverbIconDrawable, mode 1 a bitmap tinted through a SRC_IN filter, and mode 2 a
 * drawable from a NativeAudioBlobIcons set. The shared Object fields hold different types in each
 * mode, so every callback switches on classId before casting. Lifecycle callbacks forward
 * visibility, bounds and layout direction to whichever drawables the mode owns, then invalidate so
 * the next draw picks them up.
 */
package garravan.ui.reverb.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import garravan.ui.components.NativeColorScheme;
import garravan.ui.components.blob.NativeAudioBlobIcons;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbIcon;
import garravan.ui.reverb.ReverbIconDrawable;
import garravan.ui.unit.DensityWithConverter;

public final class HomeGlyph extends View {
    /**
     * Holds the ReverbEnvironment in mode 0, the Bitmap in mode 1 and the NativeAudioBlobIcons set
     * in mode 2.
     */
    public Object environment;
    /**
     * In mode 0 this is the onSurface color, reused when setEnvironment rebuilds the drawable. In
     * mode 1 it is the color-filter color; mode 2 leaves it unset.
     */
    public int tint;
    /**
     * Holds the ReverbIconDrawable in mode 0 and a reusable destination Rect in mode 1; mode 2
     * leaves it null.
     */
    public Object drawable;
    /**
     * Holds the ReverbIcon in mode 0, the Paint in mode 1, and in mode 2 the drawable actually
     * drawn, which starts as the ready icon.
     */
    public Object icon;
    // 0: themed icon, 1: tinted bitmap, 2: cached blob icons
    public final byte classId;

    public HomeGlyph(Context context, ReverbEnvironment environment, ReverbIcon icon) {
        super(context);
        this.classId = (byte) 0;
        environment.getClass();
        icon.getClass();
        this.environment = environment;
        this.icon = icon;
        int onSurface = ((NativeColorScheme) environment.theme.palette).onSurface;
        this.tint = onSurface;
        // Built for the environment's density and tinted with onSurface.
        this.drawable = new ReverbIconDrawable((ReverbIcon) this.icon,
                ((DensityWithConverter) ((ReverbEnvironment) this.environment).theme.density).density, onSurface);
        // 2 means not important for accessibility, so a containing view such as HomeAction
        // supplies the label.
        setImportantForAccessibility(2);
    }

    public HomeGlyph(Context context, NativeAudioBlobIcons nativeAudioBlobIcons) {
        super(context);
        this.classId = (byte) 2;
        this.environment = nativeAudioBlobIcons;
        this.icon = nativeAudioBlobIcons.ready;
        setImportantForAccessibility(1);
    }

    public HomeGlyph(Context context, Bitmap bitmap, int tint) {
        super(context);
        this.classId = (byte) 1;
        this.environment = bitmap;
        // Flag 7 combines anti-aliasing, bitmap filtering and dithering, which smooths scaling
        // when the bitmap is stretched in onDraw.
        Paint paint = new Paint(7);
        this.icon = paint;
        this.drawable = new Rect();
        this.tint = tint;
        setImportantForAccessibility(2);
        // SRC_IN keeps the bitmap's alpha but replaces its colors with the tint, so the bitmap
        // acts as a mask.
        paint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
    }

    @Override
    public void onDetachedFromWindow() {
        switch (this.classId) {
            case 0:
                ((ReverbIconDrawable) this.drawable).setVisible(false, false);
                invalidate();
                super.onDetachedFromWindow();
                return;
            case 2:
                // Hides all three blob drawables, not only the one currently drawn.
                updateCachedIconVisibility(false);
                super.onDetachedFromWindow();
                return;
            default:
                super.onDetachedFromWindow();
                return;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.getClass();
        switch (this.classId) {
            case 0:
                ((ReverbIconDrawable) this.drawable).draw(canvas);
                break;
            case 1:
                Rect rect = (Rect) this.drawable;
                // The one Rect is refilled on every draw, so mode 1 needs no size handling. A null
                // source draws the whole bitmap stretched to the view, without keeping its aspect
                // ratio.
                rect.set(0, 0, getWidth(), getHeight());
                canvas.drawBitmap((Bitmap) this.environment, (Rect) null, rect,
                        (Paint) this.icon);
                break;
            default:
                ((Drawable) this.icon).draw(canvas);
                break;
        }
    }

    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        switch (this.classId) {
            case 0:
                super.onRtlPropertiesChanged(layoutDirection);
                ((ReverbIconDrawable) this.drawable).setLayoutDirection(layoutDirection);
                invalidate();
                break;
            default:
                super.onRtlPropertiesChanged(layoutDirection);
                break;
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        switch (this.classId) {
            case 0:
                ((ReverbIconDrawable) this.drawable).setBounds(0, 0, w, h);
                break;
            case 2:
                ((Drawable) this.icon).setBounds(0, 0, w, h);
                break;
            default:
                super.onSizeChanged(w, h, oldw, oldh);
                break;
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        switch (this.classId) {
            case 0:
                super.onVisibilityAggregated(isVisible);
                ((ReverbIconDrawable) this.drawable).setVisible(isVisible, false);
                invalidate();
                break;
            case 2:
                super.onVisibilityAggregated(isVisible);
                updateCachedIconVisibility(isVisible);
                break;
            default:
                super.onVisibilityAggregated(isVisible);
                break;
        }
    }

    /**
     * Only valid in mode 0, since it casts the stored environment to ReverbEnvironment and the
     * drawable to ReverbIconDrawable; other modes throw ClassCastException.
     */
    public void setEnvironment(ReverbEnvironment environment) {
        DensityWithConverter density = (DensityWithConverter) environment.theme.density;
        // The icon drawable is rebuilt only when the density changes.
        if (density.density != ((DensityWithConverter) ((ReverbEnvironment) this.environment).theme.density).density) {
            this.drawable = new ReverbIconDrawable((ReverbIcon) this.icon, density.density,
                    this.tint);
        }
        this.environment = environment;
        ((ReverbIconDrawable) this.drawable).setBounds(0, 0, getWidth(), getHeight());
        ((ReverbIconDrawable) this.drawable).setLayoutDirection(getLayoutDirection());
        invalidate();
    }

    /**
     * Only valid in mode 2, where environment holds the blob icon set.
     */
    public void updateCachedIconVisibility(boolean isVisible) {
        NativeAudioBlobIcons nativeAudioBlobIcons = (NativeAudioBlobIcons) this.environment;
        nativeAudioBlobIcons.ready.setVisible(isVisible, false);
        nativeAudioBlobIcons.active.setVisible(isVisible, false);
        nativeAudioBlobIcons.filled.setVisible(isVisible, false);
        invalidate();
    }
}
