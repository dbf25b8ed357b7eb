/*
 * Builds AT_MOST or EXACTLY measure specs and clamps negative sizes to zero, so a shrinking space
 * never yields a negative spec size.
 */
package app.garravan.reverb.nativeui;

import android.view.View;

public abstract class ReverbLibraryPlayerControlsKt {
    public static final int libraryPlayerControlsAtMost(int size) {
        return View.MeasureSpec.makeMeasureSpec(Math.max(size, 0), View.MeasureSpec.AT_MOST);
    }

    public static final int libraryPlayerControlsExact(int size) {
        return View.MeasureSpec.makeMeasureSpec(Math.max(size, 0), View.MeasureSpec.EXACTLY);
    }
}
