/*
 * LinearLayout subclass adding nothing beyond the Context constructor.
 */
package app.garravan.reverb;

import android.content.Context;
import android.widget.LinearLayout;

public final class BootResumeContentView extends LinearLayout {
    public BootResumeContentView(Context context) {
        super(context);
    }
}
