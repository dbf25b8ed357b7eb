/*
 * Stacks two full-size children inside a NativeRoundedClipLayout with rounded clipping turned off:
 * a ReverbBrandMarkView, and above it a fit-center ImageView subclass that starts hidden. Both
 * children are removed from the accessibility tree and cannot take focus. The layout reports
 * itself as an ImageView, so a screen reader meets one image node rather than its parts. The
 * identity field starts as ReverbProductIdentity$Reverb.INSTANCE.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.widget.FrameLayout;
import android.widget.ImageView;

import garravan.ui.components.NativeRoundedClipLayout;

public final class ReverbIdentityMarkView extends NativeRoundedClipLayout {
    public ReverbProductIdentity$Reverb identity;
    public final ReverbIdentityMarkView$monochrome$1 monochrome;
    public final ReverbBrandMarkView reverb;

    public ReverbIdentityMarkView(Context context) {
        super(context, 6);
        this.reverb = new ReverbBrandMarkView(context, null);
        final ReverbIdentityMarkView$monochrome$1 imageView = new ReverbIdentityMarkView$monochrome$1(context);
        new Matrix();
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 8 is View.GONE, so this child takes no space and draws nothing until something makes it
        // visible.
        imageView.setVisibility(8);
        this.monochrome = imageView;
        this.identity = ReverbProductIdentity$Reverb.INSTANCE;
        setRoundedClippingEnabled(false);
        // 393216 is FOCUS_BLOCK_DESCENDANTS, so focus stops at this layout and never reaches
        // either child.
        setDescendantFocusability(393216);
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which leaves the outer layout as the only node a
        // screen reader sees.
        this.reverb.setImportantForAccessibility(2);
        imageView.setImportantForAccessibility(2);
        // -1 is MATCH_PARENT in both directions. The ImageView is added second, so it draws on top
        // of the brand mark.
        addView(this.reverb, new FrameLayout.LayoutParams(-1, -1));
        addView(imageView, new FrameLayout.LayoutParams(-1, -1));
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    @Override
    public CharSequence getAccessibilityClassName() {
        return "android.widget.ImageView";
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
