/*
 * Holds the state for morphing an icon outline towards a target shape. The path constructor
 * samples the target into contours, keeps the first one as the target, and aligns the source path
 * to it twice: once plain and once with 24. appendContour then adds one interpolated closed
 * contour to the shared path for a given progress. The other constructor stores a dropdown field,
 * a dropdown and related data in the same fields.
 */
package garravan.ui.components;

import android.graphics.Paint;
import android.graphics.Path;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

import garravan.ui.common.DropdownField;
import garravan.ui.reverb.ReverbIconDrawable;

public final class NativePathMorph {
    public final Object endpoint;
    public final Object targetContours;
    public final Serializable target;
    public final Object source;
    public final Object mirroredSource;
    public Object path;
    public Object paint;
    public boolean hasEndpointTint;
    public int endpointTint;

    public NativePathMorph(DropdownField endpoint, NativeAnchoredDropdown targetContours, String target, List source, LinkedHashMap mirroredSource, Object path) {
        this.endpoint = endpoint;
        this.targetContours = targetContours;
        this.target = target;
        this.source = source;
        this.mirroredSource = mirroredSource;
        this.path = path;
        // endpointTint is set from the layout direction of the dropdown field's native object.
        this.endpointTint = endpoint.getNative().getLayoutDirection();
        // In this form paint refers to the same object as path.
        this.paint = this.path;
    }

    public NativePathMorph(Path path, Path targetPath, ReverbIconDrawable reverbIconDrawable) {
        this.endpoint = reverbIconDrawable;
        this.targetContours = NativeChoicesKt.sampleContours(targetPath);
        // Uses the first sampled contour; CollectionsKt.first throws when the target produces no
        // contours.
        float[] firstContour = (float[]) CollectionsKt.first((List) this.targetContours);
        this.target = firstContour;
        this.source = NativeChoicesKt.alignedSource(path, firstContour, null);
        this.mirroredSource = NativeChoicesKt.alignedSource(path, firstContour, Float.valueOf(24.0f));
        this.path = new Path();
        this.paint = new Paint(1);
    }

    /**
     * Needs path to hold a Path, as set by the path constructor, and to to hold x,y pairs; when
     * from is given it must be at least as long as to.
     */
    public void appendContour(float progress, float[] from, float[] to) {
        Path path = (Path) this.path;

        // Interpolates each point from its start (or the icon centre, 12) towards its target.
        for (int i = 0; i < to.length; i += 2) {
            float mx = from == null ? 12.0f : from[i];
            float my = from == null ? 12.0f : from[i + 1];
            // Linear interpolation: with from null, a target point (20, 4) at progress 0.5 gives
            // (16, 8); progress 0 collapses every point to the centre.
            float x = (to[i] - mx) * progress + mx;
            float y = (to[i + 1] - my) * progress + my;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }

        // Closing joins the last interpolated point back to the first, so each call adds one
        // closed contour.
        path.close();
    }
}
