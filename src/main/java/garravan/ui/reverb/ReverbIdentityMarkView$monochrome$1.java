/*
 * An ImageView that sets FIT_CENTER scaling again after every size change, once the superclass has
 * handled the resize.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.widget.ImageView;

public final class ReverbIdentityMarkView$monochrome$1 extends ImageView {
    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        getDrawable();
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    public ReverbIdentityMarkView$monochrome$1(Context context) {
        super(context);
    }
}
