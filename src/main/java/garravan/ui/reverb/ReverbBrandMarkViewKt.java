/*
 * Builds the brand mark once, at class load. It creates two open paths and three layered stroke
 * entries, wraps them in a single MutatorMutex and stores it in reverbBrandArt.
 */
package garravan.ui.reverb;

import android.graphics.Path;

import java.util.List;

import kotlin.collections.CollectionsKt;

import garravan.ui.components.NativeLayeredMarkStroke;
import garravan.ui.foundation.MutatorMutex;

public abstract class ReverbBrandMarkViewKt {
    public static final MutatorMutex reverbBrandArt;

    static {
        // Two mark paths, drawn with three layered strokes.
        Path[] paths = new Path[2];
        Path path = new Path();
        paths[0] = path;
        path.moveTo(127.686f, 358.0f);
        path.lineTo(156.357f, 154.0f);
        path.lineTo(222.357f, 154.0f);
        path.cubicTo(272.357f, 154.0f, 301.859f, 186.0f, 295.676f, 230.0f);
        path.cubicTo(289.492f, 274.0f, 250.995f, 306.0f, 200.995f, 306.0f);
        // The bowl ends at (134.995, 306), which lies on the stem segment from (127.686, 358) to
        // (156.357, 154). At a quarter of the way up, x = 127.686 + 0.255 × 28.671 ≈ 134.995, so
        // the bowl meets the stem without closing the path.
        path.lineTo(134.995f, 306.0f);
        Path legPath = new Path();
        paths[1] = legPath;
        legPath.moveTo(196.995f, 306.0f);
        legPath.lineTo(281.686f, 358.0f);
        List pathList = CollectionsKt.listOf(paths);
        List strokeList = CollectionsKt.listOf(new NativeLayeredMarkStroke[]{new NativeLayeredMarkStroke(56.0f, 0.16f, true), new NativeLayeredMarkStroke(28.0f, 0.34f, true), new NativeLayeredMarkStroke(0.0f, 1.0f, false)});
        reverbBrandArt = new MutatorMutex(pathList, strokeList);
    }
}
