/*
 * Supplies the outline of an AboutSurfaceContentClip from the same Path that the clip uses for its
 * canvas clip, so outline and clip stay in step. The path is read on each getOutline call, so
 * changes to it show up once the outline is invalidated.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Outline;
import android.os.Build;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class AboutSurfaceContentClip$1 extends ViewOutlineProvider {
    public final AboutSurfaceContentClip clip;

    public AboutSurfaceContentClip$1(AboutSurfaceContentClip clip) {
        this.clip = clip;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        // setPath exists only from API 30 and accepts any path. Older releases fall back to
        // setConvexPath, which is meant for convex shapes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            outline.setPath(this.clip.shape);
        } else {
            outline.setConvexPath(this.clip.shape);
        }
    }
}
