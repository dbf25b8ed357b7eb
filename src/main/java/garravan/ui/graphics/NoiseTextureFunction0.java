/*
 * Each instance runs one fixed branch, chosen by id. Id 0 builds the grain bitmap band by band
 * from a fixed xorshift start, so the result is deterministic; NoiseTexture passes this generator
 * to every NoiseTileCache it creates. Id 12 retires the current tile, on the main looper only: it
 * swaps in a fresh cache and clears shared state under the NoiseTexture lock, then strips shaders
 * from live drawables outside that lock. The remaining ids return constants or fresh objects, or
 * build filled Paths inside a 24-unit box, mostly from relative moves and cubic curves.
 */
package garravan.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.os.Looper;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.ExceptionsKt;
import kotlin.ranges.RangesKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.IntProgression;

import garravan.ui.animation.core.AnimationVector1D;

/**
 * Zero-argument lambdas selected by [id]: id 0 generates the 1024 px grain tile, id 12 retires
 * the current tile on the UI thread, and most others build icon [Path]s.
 */
public final class NoiseTextureFunction0 implements Function0 {
    /**
     * Fixed at construction; any value without a matching case builds the default path.
     */
    public final byte id;

    public NoiseTextureFunction0(byte id) {
        this.id = id;
    }

    /**
     * Every call redoes the work: id 0 allocates a new bitmap and each path id a new Path, so
     * callers own whatever they receive.
     */
    public final Object invoke() {
        switch (this.id) {
            case 0:
                // 1024 × 1024 ARGB_8888 needs 4 MiB of pixel memory (1024 · 1024 · 4 bytes).
                Bitmap bitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
                // getClass() only dereferences the result, failing fast with a
                // NullPointerException if it is null.
                bitmap.getClass();
                try {
                    // Density 0 is Bitmap.DENSITY_NONE, so the tile is drawn at its pixel size and
                    // is not rescaled for screen density.
                    bitmap.setDensity(0);
                    // The tile is filled in bands of 16 rows.
                    int[] pixels = new int[16384];
                    // The rows run 0, 16, ..., 1008, which is 64 bands; the 16-row buffer is 64
                    // KiB of ints, reused for every band instead of a 4 MiB whole-tile array.
                    IntProgression rows = RangesKt.step(RangesKt.until(0, 1024), 16);
                    // last is the final value actually reached (1008), not the exclusive bound
                    // 1024; the row == last exit below relies on that.
                    int row = rows.getFirst();
                    int last = rows.getLast();
                    int step = rows.getStep();
                    // Guards against an empty progression; with these constants it is never empty.
                    if ((step > 0 && row <= last) || (step < 0 && last <= row)) {
                        // state lives outside the band loop, so the random sequence runs on across
                        // bands and the whole tile is one stream from a fixed start, giving the
                        // same bitmap on every run.
                        int state = 1380275778;
                        while (true) {
                            int index = 0;
                            while (index < 16384) {
                                // xorshift32 step
                                int mixed = state ^ (state << 13);
                                // The unsigned shift keeps the sign bit from smearing into the
                                // mix.
                                int shifted = mixed ^ (mixed >>> 17);
                                state = shifted ^ (shifted << 5);
                                // Dropping the top bit makes state non-negative, so % 26 yields
                                // 0..25; whether the level is at least 13 picks the colour, and
                                // level % 13 sets the opacity.
                                int level = (state >>> 1) % 26;
                                // White for levels 13..25 and black for 0..12, with alpha 5..17
                                // out of 255: level 20 gives 0x0CFFFFFF (white, alpha 12) and
                                // level 3 gives 0x08000000 (black, alpha 8); << binds tighter than
                                // |, so alpha lands in the top byte.
                                pixels[index] = ((level >= 13) ? 16777215 : 0) | ((level % 13) + 5) << 24;
                                index++;
                            }
                            // Stride 1024 equals the band width; the buffer fills rows
                            // row..row+15.
                            bitmap.setPixels(pixels, 0, 1024, 0, row, 1024, 16);
                            // Leaves on the last band rather than stepping past it, so row never
                            // exceeds 1008.
                            if (row == last) {
                                break;
                            }
                            row += step;
                        }
                    }
                    // Returned without copying; whoever invokes id 0 owns this bitmap.
                    return bitmap;
                } catch (Throwable e) {
                    try {
                        // Frees the partly filled pixel memory before the failure leaves; an error
                        // from recycle is attached as suppressed, so the original throwable is the
                        // one rethrown.
                        bitmap.recycle();
                    } catch (Throwable suppressed) {
                        ExceptionsKt.addSuppressed(e, suppressed);
                    }
                    throw e;
                }
            // Ids 1, 5, 10 and 11 only return Unit; ids 2 and 7 return the shared empty list.
            case 1:
                return Unit.INSTANCE;
            case 2:
                return EmptyList.INSTANCE;
            case 3:
                // A triangle with rounded corners: its flat edge lies on x = 8 from y ≈ 6.8 to
                // 17.2, and its point faces right near x 17.7..18.3, y ≈ 12. The r* calls measure
                // from the current point, so rLineTo(0, 10.36) from (8, 6.82) reaches (8, 17.18).
                Path path = new Path();
                // WINDING fills where the signed count of crossings is non-zero, so an inner
                // subpath leaves a hole only if it runs the other way round from the outline
                // around it.
                path.setFillType(Path.FillType.WINDING);
                path.moveTo(8.0f, 6.82f);
                path.rLineTo(0.0f, 10.36f);
                path.rCubicTo(0.0f, 0.79f, 0.87f, 1.27f, 1.54f, 0.84f);
                path.rLineTo(8.14f, -5.18f);
                path.rCubicTo(0.62f, -0.39f, 0.62f, -1.29f, 0.0f, -1.69f);
                path.lineTo(9.54f, 5.98f);
                path.cubicTo(8.87f, 5.55f, 8.0f, 6.03f, 8.0f, 6.82f);
                path.close();
                return path;
            case 4:
                // Two bars with corner radius 2, at x 6..10 and x 14..18, each spanning y 5..19.
                Path path2 = new Path();
                path2.setFillType(Path.FillType.WINDING);
                path2.moveTo(8.0f, 19.0f);
                path2.rCubicTo(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f);
                // lineTo is absolute: it runs straight up the right edge of the first bar to (10,
                // 7).
                path2.lineTo(10.0f, 7.0f);
                path2.rCubicTo(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f);
                path2.rCubicTo(-1.1000004f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f);
                path2.rLineTo(0.0f, 10.0f);
                path2.rCubicTo(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f);
                path2.close();
                // The second bar starts at its top-left corner and is traced down, round the
                // bottom and back up; closing the first bar beforehand means no joining edge is
                // drawn.
                path2.moveTo(14.0f, 7.0f);
                path2.rLineTo(0.0f, 10.0f);
                path2.rCubicTo(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f);
                path2.rCubicTo(1.1000004f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f);
                path2.lineTo(18.0f, 7.0f);
                path2.rCubicTo(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f);
                path2.rCubicTo(-1.1000004f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f);
                path2.close();
                return path2;
            case 5:
                return Unit.INSTANCE;
            case 6:
                return "";
            case 7:
                return EmptyList.INSTANCE;
            case 8:
                // Ids 8 and 9 build a new zero vector on every call rather than sharing one
                // instance.
                return new AnimationVector1D(0.0f);
            case 9:
                return new AnimationVector1D(0.0f);
            case 10:
                return Unit.INSTANCE;
            case 11:
                return Unit.INSTANCE;
            case 12:
                NoiseTexture noiseTexture = NoiseTexture.INSTANCE;
                // Checked before any lock is taken, so a call from the wrong thread changes
                // nothing.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    // Off the main looper the message goes to
                    // DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1, and the
                    // method returns null with all state untouched.
                    DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Grain retirement requires the UI thread");
                    return null;
                }
                ArrayList alive;
                // Same lock order as NoiseTexture.prepare: the NoiseTexture monitor first, then
                // the cache's.
                synchronized (noiseTexture) {
                    NoiseTileCache noiseTileCache = NoiseTexture.tile;
                    synchronized (noiseTileCache) {
                        // retired makes prepare refuse to start a worker for this cache, and
                        // clearing terminal stops the cache from handing out its bitmap.
                        noiseTileCache.setRetired(true);
                        noiseTileCache.setTerminal(null);
                    }
                    // The fresh cache is not started here; the next observe or prepare starts its
                    // worker.
                    NoiseTexture.tile = new NoiseTileCache(new NoiseTextureFunction0((byte) 0));
                    // Both cached shaders wrap the old bitmap, so they are dropped with it; shader
                    // rebuilds them from the new tile.
                    NoiseTexture.backgroundShader = null;
                    NoiseTexture.topBarShader = null;
                    // Queued drawables are dropped, not carried over to the new cache.
                    NoiseTexture.pending.clear();
                    ArrayList drawables = NoiseTexture.drawables;
                    // Function2 id 26 matches cleared references, so only live drawables are left
                    // to copy out.
                    CollectionsKt.removeAll(drawables, new NoiseTextureFunction2((byte) 26));
                    alive = new ArrayList();
                    for (int index = 0; index < drawables.size(); index++) {
                        NoiseDrawable noiseDrawable = (NoiseDrawable) ((WeakReference) drawables.get(index)).get();
                        if (noiseDrawable != null) {
                            alive.add(noiseDrawable);
                        }
                    }
                }
                // Runs outside the lock, so invalidation callbacks from the drawables never run
                // while the NoiseTexture monitor is held.
                for (int index = 0; index < alive.size(); index++) {
                    NoiseDrawable noiseDrawable2 = (NoiseDrawable) alive.get(index);
                    // Removes the old tile's shader from the paint, so it stops drawing from the
                    // retired bitmap.
                    noiseDrawable2.getNoisePaint$app().setShader(null);
                    noiseDrawable2.invalidateSelf();
                }
                return Unit.INSTANCE;
            case 13:
                // A rim of alternating straight runs and short curves around (12, 12), reaching x
                // 2.4..21.6 and y 2..22, followed by a second subpath: a circle of radius 3.5
                // centred on (12.04, 12).
                Path path3 = new Path();
                path3.setFillType(Path.FillType.WINDING);
                path3.moveTo(19.5f, 12.0f);
                path3.rCubicTo(0.0f, -0.23f, -0.01f, -0.45f, -0.03f, -0.68f);
                path3.rLineTo(1.86f, -1.41f);
                path3.rCubicTo(0.4f, -0.3f, 0.51f, -0.86f, 0.26f, -1.3f);
                path3.rLineTo(-1.87f, -3.23f);
                path3.rCubicTo(-0.25f, -0.44f, -0.79f, -0.62f, -1.25f, -0.42f);
                path3.rLineTo(-2.15f, 0.91f);
                path3.rCubicTo(-0.37f, -0.26f, -0.76f, -0.49f, -1.17f, -0.68f);
                path3.rLineTo(-0.29f, -2.31f);
                path3.cubicTo(14.8f, 2.38f, 14.37f, 2.0f, 13.87f, 2.0f);
                path3.rLineTo(-3.73f, 0.0f);
                path3.cubicTo(9.63f, 2.0f, 9.2f, 2.38f, 9.14f, 2.88f);
                path3.lineTo(8.85f, 5.19f);
                path3.rCubicTo(-0.41f, 0.19f, -0.8f, 0.42f, -1.17f, 0.68f);
                path3.lineTo(5.53f, 4.96f);
                path3.rCubicTo(-0.46f, -0.2f, -1.0f, -0.02f, -1.25f, 0.42f);
                path3.lineTo(2.41f, 8.62f);
                path3.rCubicTo(-0.25f, 0.44f, -0.14f, 0.99f, 0.26f, 1.3f);
                path3.rLineTo(1.86f, 1.41f);
                path3.cubicTo(4.51f, 11.55f, 4.5f, 11.77f, 4.5f, 12.0f);
                path3.rCubicTo(0.0f, 0.22999954f, 0.01f, 0.45f, 0.03f, 0.68f);
                path3.rLineTo(-1.86f, 1.41f);
                path3.rCubicTo(-0.4f, 0.3f, -0.51f, 0.86f, -0.26f, 1.3f);
                path3.rLineTo(1.87f, 3.23f);
                path3.rCubicTo(0.25f, 0.44f, 0.79f, 0.62f, 1.25f, 0.42f);
                path3.rLineTo(2.15f, -0.91f);
                path3.rCubicTo(0.37f, 0.26f, 0.76f, 0.49f, 1.17f, 0.68f);
                path3.rLineTo(0.29f, 2.31f);
                path3.cubicTo(9.2f, 21.62f, 9.63f, 22.0f, 10.13f, 22.0f);
                path3.rLineTo(3.73f, 0.0f);
                path3.rCubicTo(0.5f, 0.0f, 0.93f, -0.38f, 0.99f, -0.88f);
                path3.rLineTo(0.29f, -2.31f);
                path3.rCubicTo(0.41f, -0.19f, 0.8f, -0.42f, 1.17f, -0.68f);
                path3.rLineTo(2.15f, 0.91f);
                path3.rCubicTo(0.46f, 0.2f, 1.0f, 0.02f, 1.25f, -0.42f);
                path3.rLineTo(1.87f, -3.23f);
                path3.rCubicTo(0.25f, -0.44f, 0.14f, -0.99f, -0.26f, -1.3f);
                path3.rLineTo(-1.86f, -1.41f);
                path3.cubicTo(19.49f, 12.45f, 19.5f, 12.23f, 19.5f, 12.0f);
                path3.close();
                // This circle runs opposite to the rim, so under WINDING its inside cancels to
                // zero and stays empty.
                path3.moveTo(12.04f, 15.5f);
                path3.rCubicTo(-1.93f, 0.0f, -3.5f, -1.57f, -3.5f, -3.5f);
                path3.rCubicTo(0.0f, -1.9300003f, 1.57f, -3.5f, 3.5f, -3.5f);
                path3.rCubicTo(1.9300003f, 0.0f, 3.5f, 1.57f, 3.5f, 3.5f);
                path3.cubicTo(15.54f, 13.93f, 13.97f, 15.5f, 12.04f, 15.5f);
                path3.close();
                return path3;
            case 14:
                // Five rounded vertical bars, each 2 wide, centred on x 4, 8, 12, 16 and 20, with
                // heights 4, 12, 20, 12 and 4, all centred on y 12.
                Path path4 = new Path();
                path4.setFillType(Path.FillType.WINDING);
                path4.moveTo(8.0f, 18.0f);
                path4.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path4.lineTo(9.0f, 7.0f);
                path4.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path4.rCubicTo(-0.5500002f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path4.rLineTo(0.0f, 10.0f);
                path4.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path4.close();
                // The tallest bar starts at its bottom middle, (12, 22); each bar is closed before
                // the next moveTo, so no connecting edge is drawn.
                path4.moveTo(12.0f, 22.0f);
                path4.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path4.lineTo(13.0f, 3.0f);
                path4.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path4.rCubicTo(-0.5500002f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path4.rLineTo(0.0f, 18.0f);
                path4.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path4.close();
                path4.moveTo(4.0f, 14.0f);
                path4.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path4.rLineTo(0.0f, -2.0f);
                path4.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path4.rCubicTo(-0.5500002f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path4.rLineTo(0.0f, 2.0f);
                path4.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path4.close();
                path4.moveTo(16.0f, 18.0f);
                path4.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path4.lineTo(17.0f, 7.0f);
                path4.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path4.rCubicTo(-0.54999924f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path4.rLineTo(0.0f, 10.0f);
                path4.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path4.close();
                path4.moveTo(19.0f, 11.0f);
                path4.rLineTo(0.0f, 2.0f);
                path4.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path4.rCubicTo(0.54999924f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path4.rLineTo(0.0f, -2.0f);
                path4.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path4.rCubicTo(-0.54999924f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path4.close();
                return path4;
            case 15:
                // A triangle with rounded corners, its base along y = 21 from x 4.47 to 19.53 and
                // its apex near (12, 4), holding two inner subpaths: a rounded bar at x 11..13, y
                // 10..14, and a square at x 11..13, y 16..18.
                Path path5 = new Path();
                path5.setFillType(Path.FillType.WINDING);
                path5.moveTo(4.47f, 21.0f);
                path5.rLineTo(15.06f, 0.0f);
                path5.rCubicTo(1.54f, 0.0f, 2.5f, -1.67f, 1.73f, -3.0f);
                path5.lineTo(13.73f, 4.99f);
                path5.rCubicTo(-0.77f, -1.33f, -2.69f, -1.33f, -3.46f, 0.0f);
                path5.lineTo(2.74f, 18.0f);
                path5.rCubicTo(-0.77f, 1.33f, 0.19f, 3.0f, 1.73f, 3.0f);
                path5.close();
                // Both inner shapes run opposite to the triangle, so WINDING leaves them unfilled.
                path5.moveTo(12.0f, 14.0f);
                path5.rCubicTo(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f);
                path5.rLineTo(0.0f, -2.0f);
                path5.rCubicTo(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f);
                path5.rCubicTo(0.5500002f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
                path5.rLineTo(0.0f, 2.0f);
                path5.rCubicTo(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f);
                path5.close();
                path5.moveTo(13.0f, 18.0f);
                path5.rLineTo(-2.0f, 0.0f);
                path5.rLineTo(0.0f, -2.0f);
                path5.rLineTo(2.0f, 0.0f);
                path5.rLineTo(0.0f, 2.0f);
                path5.close();
                return path5;
            case 16:
                // A closed band on the ring between radius 6 and 8 around (12, 12), turning
                // through the upper right, with an arrowhead at the top whose tip points left to
                // about (8.35, 5).
                Path path6 = new Path();
                path6.setFillType(Path.FillType.WINDING);
                path6.moveTo(12.0f, 4.0f);
                path6.lineTo(12.0f, 2.21f);
                path6.rCubicTo(0.0f, -0.45f, -0.54f, -0.67f, -0.85f, -0.35f);
                path6.rLineTo(-2.8f, 2.79f);
                path6.rCubicTo(-0.2f, 0.2f, -0.2f, 0.51f, 0.0f, 0.71f);
                path6.rLineTo(2.79f, 2.79f);
                path6.rCubicTo(0.32f, 0.31f, 0.86f, 0.09f, 0.86f, -0.36f);
                path6.lineTo(12.0f, 6.0f);
                path6.rCubicTo(3.31f, 0.0f, 6.0f, 2.69f, 6.0f, 6.0f);
                path6.rCubicTo(0.0f, 0.79f, -0.15f, 1.56f, -0.44f, 2.25f);
                path6.rCubicTo(-0.15f, 0.36f, -0.04f, 0.77f, 0.23f, 1.04f);
                path6.rCubicTo(0.51f, 0.51f, 1.37f, 0.33f, 1.64f, -0.34f);
                path6.rCubicTo(0.37f, -0.91f, 0.57f, -1.91f, 0.57f, -2.95f);
                path6.rCubicTo(0.0f, -4.42f, -3.58f, -8.0f, -8.0f, -8.0f);
                path6.close();
                // The second band mirrors the first through (12, 12): its head sits at the bottom,
                // pointing right to about (15.64, 19).
                path6.moveTo(12.0f, 18.0f);
                path6.rCubicTo(-3.31f, 0.0f, -6.0f, -2.69f, -6.0f, -6.0f);
                path6.rCubicTo(0.0f, -0.79f, 0.15f, -1.56f, 0.44f, -2.25f);
                path6.rCubicTo(0.15f, -0.36f, 0.04f, -0.77f, -0.23f, -1.04f);
                path6.rCubicTo(-0.51f, -0.51f, -1.37f, -0.33f, -1.64f, 0.34f);
                path6.cubicTo(4.2f, 9.96f, 4.0f, 10.96f, 4.0f, 12.0f);
                path6.rCubicTo(0.0f, 4.42f, 3.58f, 8.0f, 8.0f, 8.0f);
                path6.rLineTo(0.0f, 1.79f);
                path6.rCubicTo(0.0f, 0.45f, 0.54f, 0.67f, 0.85f, 0.35f);
                path6.rLineTo(2.79f, -2.79f);
                path6.rCubicTo(0.2f, -0.2f, 0.2f, -0.51f, 0.0f, -0.71f);
                path6.rLineTo(-2.79f, -2.79f);
                path6.rCubicTo(-0.31f, -0.31f, -0.85f, -0.09f, -0.85f, 0.36f);
                path6.lineTo(12.0f, 18.0f);
                path6.close();
                return path6;
            case 17:
                // One band of a ring around (12, 13), inner radius 6 and outer 8, running down the
                // right side from an arrowhead at the top that points left to x ≈ 8.35, and ending
                // near (13, 19.7).
                Path path7 = new Path();
                path7.setFillType(Path.FillType.WINDING);
                path7.moveTo(12.0f, 5.0f);
                path7.lineTo(12.0f, 3.21f);
                path7.rCubicTo(0.0f, -0.45f, -0.54f, -0.67f, -0.85f, -0.35f);
                path7.lineTo(8.35f, 5.65f);
                path7.rCubicTo(-0.2f, 0.2f, -0.2f, 0.51f, 0.0f, 0.71f);
                path7.rLineTo(2.79f, 2.79f);
                path7.cubicTo(11.46f, 9.46f, 12.0f, 9.24f, 12.0f, 8.79f);
                path7.lineTo(12.0f, 7.0f);
                path7.rCubicTo(3.31f, 0.0f, 6.0f, 2.69f, 6.0f, 6.0f);
                path7.rCubicTo(0.0f, 2.72f, -1.83f, 5.02f, -4.31f, 5.75f);
                path7.cubicTo(13.27f, 18.87f, 13.0f, 19.27f, 13.0f, 19.7f);
                // rLineTo(0, 0) adds no length; the outline carries on from the same point.
                path7.rLineTo(0.0f, 0.0f);
                path7.rCubicTo(0.0f, 0.65f, 0.62f, 1.16f, 1.25f, 0.97f);
                path7.cubicTo(17.57f, 19.7f, 20.0f, 16.64f, 20.0f, 13.0f);
                path7.cubicTo(20.0f, 8.58f, 16.42f, 5.0f, 12.0f, 5.0f);
                path7.close();
                return path7;
            case 18:
                // The left-hand counterpart of id 17: a band of the same ring around (12, 13),
                // from the upper left near (5.6, 8.2) down to (11, 19.7), with no arrowhead.
                Path path8 = new Path();
                path8.setFillType(Path.FillType.WINDING);
                path8.moveTo(6.0f, 13.0f);
                path8.rCubicTo(0.0f, -1.34f, 0.44f, -2.58f, 1.19f, -3.59f);
                path8.rCubicTo(0.3f, -0.4f, 0.26f, -0.95f, -0.09f, -1.31f);
                path8.rLineTo(0.0f, 0.0f);
                path8.cubicTo(6.68f, 7.68f, 5.96f, 7.72f, 5.6f, 8.2f);
                path8.cubicTo(4.6f, 9.54f, 4.0f, 11.2f, 4.0f, 13.0f);
                path8.rCubicTo(0.0f, 3.64f, 2.43f, 6.7f, 5.75f, 7.67f);
                path8.cubicTo(10.38f, 20.86f, 11.0f, 20.35f, 11.0f, 19.7f);
                path8.rLineTo(0.0f, 0.0f);
                path8.rCubicTo(0.0f, -0.43f, -0.27f, -0.83f, -0.69f, -0.95f);
                path8.cubicTo(7.83f, 18.02f, 6.0f, 15.72f, 6.0f, 13.0f);
                path8.close();
                return path8;
            case 19:
                // One outline covering x 2..22, y 4..20 with rounded corners. Its top edge sits at
                // y 4 for x 4..9.17, steps down through a curve and a 45° line to y 6 at x 12,
                // then runs along y 6 to the right.
                Path path9 = new Path();
                path9.setFillType(Path.FillType.WINDING);
                path9.moveTo(10.59f, 4.59f);
                path9.cubicTo(10.21f, 4.21f, 9.7f, 4.0f, 9.17f, 4.0f);
                path9.lineTo(4.0f, 4.0f);
                path9.rCubicTo(-1.1f, 0.0f, -1.99f, 0.9f, -1.99f, 2.0f);
                path9.lineTo(2.0f, 18.0f);
                path9.rCubicTo(0.0f, 1.1f, 0.9f, 2.0f, 2.0f, 2.0f);
                path9.rLineTo(16.0f, 0.0f);
                path9.rCubicTo(1.1f, 0.0f, 2.0f, -0.9f, 2.0f, -2.0f);
                path9.lineTo(22.0f, 8.0f);
                path9.rCubicTo(0.0f, -1.1f, -0.9f, -2.0f, -2.0f, -2.0f);
                path9.rLineTo(-8.0f, 0.0f);
                path9.rLineTo(-1.41f, -1.41f);
                path9.close();
                return path9;
            case 20:
                // A curved band that leaves (12.5, 8), sweeps left and down into a right-angled
                // head with its corner near (2, 16), and returns along a lower curve to a rounded
                // right end near (21, 15).
                Path path10 = new Path();
                path10.setFillType(Path.FillType.WINDING);
                path10.moveTo(12.5f, 8.0f);
                path10.rCubicTo(-2.65f, 0.0f, -5.05f, 0.99f, -6.9f, 2.6f);
                path10.lineTo(3.71f, 8.71f);
                path10.cubicTo(3.08f, 8.08f, 2.0f, 8.52f, 2.0f, 9.41f);
                path10.lineTo(2.0f, 15.0f);
                path10.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path10.rLineTo(5.59f, 0.0f);
                path10.rCubicTo(0.89f, 0.0f, 1.34f, -1.08f, 0.71f, -1.71f);
                path10.rLineTo(-1.91f, -1.91f);
                path10.rCubicTo(1.39f, -1.16f, 3.16f, -1.88f, 5.12f, -1.88f);
                path10.rCubicTo(3.16f, 0.0f, 5.89f, 1.84f, 7.19f, 4.5f);
                path10.rCubicTo(0.27f, 0.56f, 0.91f, 0.84f, 1.5f, 0.64f);
                path10.rCubicTo(0.71f, -0.23f, 1.07f, -1.04f, 0.75f, -1.72f);
                path10.cubicTo(20.23f, 10.42f, 16.65f, 8.0f, 12.5f, 8.0f);
                path10.close();
                return path10;
            case 21:
                // A shield outline spanning y ≈ 2.1 to 22 across x 4..20, with a dot of radius 1
                // at (12, 15) and a rounded bar at x 11..13, y 7..12; both inner shapes run
                // opposite to the outline, so WINDING leaves them empty.
                Path path11 = new Path();
                path11.setFillType(Path.FillType.WINDING);
                path11.moveTo(11.3f, 2.26f);
                path11.rLineTo(-6.0f, 2.25f);
                path11.cubicTo(4.52f, 4.81f, 4.0f, 5.55f, 4.0f, 6.39f);
                path11.rLineTo(0.0f, 4.7f);
                path11.rCubicTo(0.0f, 5.05f, 3.41f, 9.76f, 8.0f, 10.91f);
                path11.rCubicTo(4.59f, -1.15f, 8.0f, -5.86f, 8.0f, -10.91f);
                path11.rLineTo(0.0f, -4.7f);
                path11.rCubicTo(0.0f, -0.83f, -0.52f, -1.58f, -1.3f, -1.87f);
                path11.rLineTo(-6.0f, -2.25f);
                path11.cubicTo(12.25f, 2.09f, 11.75f, 2.09f, 11.3f, 2.26f);
                path11.close();
                path11.moveTo(12.0f, 16.0f);
                path11.lineTo(12.0f, 16.0f);
                path11.rCubicTo(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f);
                path11.rLineTo(0.0f, 0.0f);
                path11.rCubicTo(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f);
                path11.rLineTo(0.0f, 0.0f);
                path11.rCubicTo(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
                path11.rLineTo(0.0f, 0.0f);
                path11.cubicTo(13.0f, 15.55f, 12.55f, 16.0f, 12.0f, 16.0f);
                path11.close();
                path11.moveTo(12.0f, 12.0f);
                path11.lineTo(12.0f, 12.0f);
                path11.rCubicTo(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f);
                path11.lineTo(11.0f, 8.0f);
                path11.rCubicTo(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f);
                path11.rLineTo(0.0f, 0.0f);
                path11.rCubicTo(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
                path11.rLineTo(0.0f, 3.0f);
                path11.cubicTo(13.0f, 11.55f, 12.55f, 12.0f, 12.0f, 12.0f);
                path11.close();
                return path11;
            case 22:
                // The only path here that never sets a fill type; it is one simple closed outline,
                // so the rule would not change the result. The shape is a small triangle with
                // rounded corners, its top edge on y = 10 from x 9.41 to 14.59 and its point down
                // near (12, 14.6).
                Path path12 = new Path();
                path12.moveTo(8.71f, 11.71f);
                path12.rLineTo(2.59f, 2.59f);
                path12.rCubicTo(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f);
                path12.rLineTo(2.59f, -2.59f);
                path12.rCubicTo(0.63f, -0.63f, 0.18f, -1.71f, -0.71f, -1.71f);
                path12.lineTo(9.41f, 10.0f);
                path12.rCubicTo(-0.89f, 0.0f, -1.33f, 1.08f, -0.7f, 1.71f);
                path12.close();
                return path12;
            case 23:
                // A plus with arms 2 wide centred on (12, 12), reaching 5..19 on both axes with
                // each end rounded to radius 1; it is traced as a single outline, so the centre is
                // covered only once.
                Path path13 = new Path();
                path13.setFillType(Path.FillType.WINDING);
                path13.moveTo(18.0f, 13.0f);
                path13.rLineTo(-5.0f, 0.0f);
                path13.rLineTo(0.0f, 5.0f);
                path13.rCubicTo(0.0f, 0.55f, -0.45f, 1.0f, -1.0f, 1.0f);
                path13.rCubicTo(-0.5500002f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f);
                path13.rLineTo(0.0f, -5.0f);
                path13.lineTo(6.0f, 13.0f);
                path13.rCubicTo(-0.55f, 0.0f, -1.0f, -0.45f, -1.0f, -1.0f);
                path13.rCubicTo(0.0f, -0.5500002f, 0.45f, -1.0f, 1.0f, -1.0f);
                path13.rLineTo(5.0f, 0.0f);
                path13.lineTo(11.0f, 6.0f);
                path13.rCubicTo(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f);
                path13.rCubicTo(0.5500002f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
                path13.rLineTo(0.0f, 5.0f);
                path13.rLineTo(5.0f, 0.0f);
                path13.rCubicTo(0.55f, 0.0f, 1.0f, 0.45f, 1.0f, 1.0f);
                path13.rCubicTo(0.0f, 0.5500002f, -0.45f, 1.0f, -1.0f, 1.0f);
                path13.close();
                return path13;
            case 24:
                // An angled stroke with rounded ends: a short arm from near (4.1, 13.4) down to a
                // joint near (9, 18.3), with its inner corner at (9, 16.17), and a long arm up to
                // near (20.3, 6.3).
                Path path14 = new Path();
                path14.setFillType(Path.FillType.WINDING);
                path14.moveTo(9.0f, 16.17f);
                path14.lineTo(5.53f, 12.7f);
                path14.rCubicTo(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f);
                path14.rCubicTo(-0.39f, 0.39f, -0.39f, 1.02f, 0.0f, 1.41f);
                path14.rLineTo(4.18f, 4.18f);
                path14.rCubicTo(0.39f, 0.39f, 1.02f, 0.39f, 1.41f, 0.0f);
                path14.lineTo(20.29f, 7.71f);
                path14.rCubicTo(0.39f, -0.39f, 0.39f, -1.02f, 0.0f, -1.41f);
                path14.rCubicTo(-0.39f, -0.39f, -1.02f, -0.39f, -1.41f, 0.0f);
                path14.lineTo(9.0f, 16.17f);
                path14.close();
                return path14;
            case 25:
                // Three subpaths. The first is an L-shaped frame made of a top band at y 4..6 from
                // x 2 to 22, a left band at x 2..4 down to y 17, and a base band at y 17..20 from
                // x 0 to 14. The second is a rounded rectangle at x 16..24, y 8..20. The third is
                // an inner rectangle at x 18..22, y 10..17 that runs the other way round, which
                // WINDING leaves empty.
                Path path15 = new Path();
                path15.setFillType(Path.FillType.WINDING);
                path15.moveTo(4.0f, 7.0f);
                path15.rCubicTo(0.0f, -0.55f, 0.45f, -1.0f, 1.0f, -1.0f);
                path15.rLineTo(16.0f, 0.0f);
                path15.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path15.rCubicTo(0.0f, -0.5500002f, -0.45f, -1.0f, -1.0f, -1.0f);
                path15.lineTo(4.0f, 4.0f);
                path15.rCubicTo(-1.1f, 0.0f, -2.0f, 0.9f, -2.0f, 2.0f);
                path15.rLineTo(0.0f, 11.0f);
                path15.rLineTo(-0.5f, 0.0f);
                path15.rCubicTo(-0.83f, 0.0f, -1.5f, 0.67f, -1.5f, 1.5f);
                path15.cubicTo(0.0f, 19.33f, 0.67f, 20.0f, 1.5f, 20.0f);
                path15.lineTo(14.0f, 20.0f);
                path15.rLineTo(0.0f, -3.0f);
                path15.lineTo(4.0f, 17.0f);
                path15.lineTo(4.0f, 7.0f);
                path15.close();
                path15.moveTo(23.0f, 8.0f);
                path15.rLineTo(-6.0f, 0.0f);
                path15.rCubicTo(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path15.rLineTo(0.0f, 10.0f);
                path15.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path15.rLineTo(6.0f, 0.0f);
                path15.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path15.lineTo(24.0f, 9.0f);
                path15.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path15.close();
                path15.moveTo(22.0f, 17.0f);
                path15.rLineTo(-4.0f, 0.0f);
                path15.rLineTo(0.0f, -7.0f);
                path15.rLineTo(4.0f, 0.0f);
                path15.rLineTo(0.0f, 7.0f);
                path15.close();
                return path15;
            case 26:
                // A filled circle of radius 5 at (12, 12) with eight separate rounded bars around
                // it: four on the axes, 2 wide and 4 long (x 1..5, x 19..23, y 1..5, y 19..23),
                // and four short ones on the diagonals.
                Path path16 = new Path();
                path16.setFillType(Path.FillType.WINDING);
                path16.moveTo(12.0f, 7.0f);
                path16.rCubicTo(-2.76f, 0.0f, -5.0f, 2.24f, -5.0f, 5.0f);
                path16.rCubicTo(0.0f, 2.7600002f, 2.24f, 5.0f, 5.0f, 5.0f);
                path16.rCubicTo(2.7600002f, 0.0f, 5.0f, -2.24f, 5.0f, -5.0f);
                path16.cubicTo(17.0f, 9.24f, 14.76f, 7.0f, 12.0f, 7.0f);
                path16.lineTo(12.0f, 7.0f);
                path16.close();
                path16.moveTo(2.0f, 13.0f);
                path16.rLineTo(2.0f, 0.0f);
                path16.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path16.rCubicTo(0.0f, -0.5500002f, -0.45f, -1.0f, -1.0f, -1.0f);
                path16.rLineTo(-2.0f, 0.0f);
                path16.rCubicTo(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path16.cubicTo(1.0f, 12.55f, 1.45f, 13.0f, 2.0f, 13.0f);
                path16.close();
                path16.moveTo(20.0f, 13.0f);
                path16.rLineTo(2.0f, 0.0f);
                path16.rCubicTo(0.55f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path16.rCubicTo(0.0f, -0.5500002f, -0.45f, -1.0f, -1.0f, -1.0f);
                path16.rLineTo(-2.0f, 0.0f);
                path16.rCubicTo(-0.55f, 0.0f, -1.0f, 0.45f, -1.0f, 1.0f);
                path16.cubicTo(19.0f, 12.55f, 19.45f, 13.0f, 20.0f, 13.0f);
                path16.close();
                path16.moveTo(11.0f, 2.0f);
                path16.rLineTo(0.0f, 2.0f);
                path16.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path16.rCubicTo(0.5500002f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path16.lineTo(13.0f, 2.0f);
                path16.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path16.cubicTo(11.45f, 1.0f, 11.0f, 1.45f, 11.0f, 2.0f);
                path16.close();
                path16.moveTo(11.0f, 20.0f);
                path16.rLineTo(0.0f, 2.0f);
                path16.rCubicTo(0.0f, 0.55f, 0.45f, 1.0f, 1.0f, 1.0f);
                path16.rCubicTo(0.5500002f, 0.0f, 1.0f, -0.45f, 1.0f, -1.0f);
                path16.rLineTo(0.0f, -2.0f);
                path16.rCubicTo(0.0f, -0.55f, -0.45f, -1.0f, -1.0f, -1.0f);
                path16.cubicTo(11.45f, 19.0f, 11.0f, 19.45f, 11.0f, 20.0f);
                path16.close();
                // The first diagonal bar spans roughly (4.3, 4.3) to (7.3, 7.3) in the upper left;
                // the other three sit at matching spots in the other corners.
                path16.moveTo(5.99f, 4.58f);
                path16.rCubicTo(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f);
                path16.rCubicTo(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f);
                path16.rLineTo(1.06f, 1.06f);
                path16.rCubicTo(0.39f, 0.39f, 1.03f, 0.39f, 1.41f, 0.0f);
                path16.rCubicTo(0.37999964f, -0.38999987f, 0.39f, -1.03f, 0.0f, -1.41f);
                path16.lineTo(5.99f, 4.58f);
                path16.close();
                path16.moveTo(18.36f, 16.95f);
                path16.rCubicTo(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f);
                path16.rCubicTo(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f);
                path16.rLineTo(1.06f, 1.06f);
                path16.rCubicTo(0.39f, 0.39f, 1.03f, 0.39f, 1.41f, 0.0f);
                path16.rCubicTo(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f);
                path16.lineTo(18.36f, 16.95f);
                path16.close();
                path16.moveTo(19.42f, 5.99f);
                path16.rCubicTo(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f);
                path16.rCubicTo(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f);
                path16.rLineTo(-1.06f, 1.06f);
                path16.rCubicTo(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f);
                path16.rCubicTo(0.3899994f, 0.37999964f, 1.03f, 0.39f, 1.41f, 0.0f);
                path16.lineTo(19.42f, 5.99f);
                path16.close();
                path16.moveTo(7.05f, 18.36f);
                path16.rCubicTo(0.39f, -0.39f, 0.39f, -1.03f, 0.0f, -1.41f);
                path16.rCubicTo(-0.39f, -0.39f, -1.03f, -0.39f, -1.41f, 0.0f);
                path16.rLineTo(-1.06f, 1.06f);
                path16.rCubicTo(-0.39f, 0.39f, -0.39f, 1.03f, 0.0f, 1.41f);
                path16.rCubicTo(0.38999987f, 0.37999916f, 1.03f, 0.39f, 1.41f, 0.0f);
                path16.lineTo(7.05f, 18.36f);
                path16.close();
                return path16;
            case 27:
                // Three discs joined by two thin bands, all in one outline: radius 3 at (18, 5),
                // radius 3 at (6, 12) and radius 2.92 at (18, 19).
                Path path17 = new Path();
                path17.setFillType(Path.FillType.WINDING);
                path17.moveTo(18.0f, 16.08f);
                path17.rCubicTo(-0.76f, 0.0f, -1.44f, 0.3f, -1.96f, 0.77f);
                path17.lineTo(8.91f, 12.7f);
                path17.rCubicTo(0.05f, -0.23f, 0.09f, -0.46f, 0.09f, -0.7f);
                path17.rCubicTo(0.0f, -0.23999977f, -0.04f, -0.47f, -0.09f, -0.7f);
                path17.rLineTo(7.05f, -4.11f);
                path17.rCubicTo(0.54f, 0.5f, 1.25f, 0.81f, 2.04f, 0.81f);
                path17.rCubicTo(1.66f, 0.0f, 3.0f, -1.34f, 3.0f, -3.0f);
                path17.rCubicTo(0.0f, -1.6599998f, -1.34f, -3.0f, -3.0f, -3.0f);
                path17.rCubicTo(-1.6599998f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f);
                path17.rCubicTo(0.0f, 0.24f, 0.04f, 0.47f, 0.09f, 0.7f);
                // Absolute lineTo: the upper band runs from the top disc back to the left disc's
                // edge.
                path17.lineTo(8.04f, 9.81f);
                path17.cubicTo(7.5f, 9.31f, 6.79f, 9.0f, 6.0f, 9.0f);
                path17.rCubicTo(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f);
                path17.rCubicTo(0.0f, 1.6599998f, 1.34f, 3.0f, 3.0f, 3.0f);
                path17.rCubicTo(0.79f, 0.0f, 1.5f, -0.31f, 2.04f, -0.81f);
                path17.rLineTo(7.12f, 4.16f);
                path17.rCubicTo(-0.05f, 0.21f, -0.08f, 0.43f, -0.08f, 0.65f);
                path17.rCubicTo(0.0f, 1.61f, 1.31f, 2.92f, 2.92f, 2.92f);
                path17.rCubicTo(1.6100006f, 0.0f, 2.92f, -1.31f, 2.92f, -2.92f);
                path17.rCubicTo(0.0f, -1.6100006f, -1.31f, -2.92f, -2.92f, -2.92f);
                path17.close();
                return path17;
            case 28:
                // A disc of radius 9 centred on (12, 12) with a curved bite out of its upper
                // right; the bite is part of the one outline, not a separate subpath.
                Path path18 = new Path();
                path18.setFillType(Path.FillType.WINDING);
                path18.moveTo(11.01f, 3.05f);
                path18.cubicTo(6.51f, 3.54f, 3.0f, 7.36f, 3.0f, 12.0f);
                path18.rCubicTo(0.0f, 4.97f, 4.03f, 9.0f, 9.0f, 9.0f);
                path18.rCubicTo(4.63f, 0.0f, 8.45f, -3.5f, 8.95f, -8.0f);
                path18.rCubicTo(0.09f, -0.79f, -0.78f, -1.42f, -1.54f, -0.95f);
                path18.rCubicTo(-0.84f, 0.54f, -1.84f, 0.85f, -2.91f, 0.85f);
                path18.rCubicTo(-2.98f, 0.0f, -5.4f, -2.42f, -5.4f, -5.4f);
                path18.rCubicTo(0.0f, -1.06f, 0.31f, -2.06f, 0.84f, -2.89f);
                path18.cubicTo(12.39f, 3.94f, 11.9f, 2.98f, 11.01f, 3.05f);
                path18.close();
                return path18;
            default:
                // Any id not listed, including 29 and above and negative bytes, builds this: an
                // almond outline spanning x 1..23, y 4..19 and centred on (12, 11.5), plus circles
                // of radius 5 and 3 around the same centre.
                Path path19 = new Path();
                path19.setFillType(Path.FillType.WINDING);
                path19.moveTo(12.0f, 4.0f);
                path19.cubicTo(7.0f, 4.0f, 2.73f, 7.11f, 1.0f, 11.5f);
                path19.cubicTo(2.73f, 15.89f, 7.0f, 19.0f, 12.0f, 19.0f);
                path19.rCubicTo(5.0f, 0.0f, 9.27f, -3.11f, 11.0f, -7.5f);
                path19.cubicTo(21.27f, 7.11f, 17.0f, 4.0f, 12.0f, 4.0f);
                path19.close();
                // The radius-5 circle runs opposite to the outline and the radius-3 circle the
                // same way, so from the outside in WINDING counts 1, 0, 1: a filled ring, a gap,
                // then a filled centre.
                path19.moveTo(12.0f, 16.5f);
                path19.rCubicTo(-2.76f, 0.0f, -5.0f, -2.24f, -5.0f, -5.0f);
                path19.rCubicTo(0.0f, -2.7600002f, 2.24f, -5.0f, 5.0f, -5.0f);
                path19.rCubicTo(2.7600002f, 0.0f, 5.0f, 2.24f, 5.0f, 5.0f);
                path19.rCubicTo(0.0f, 2.7600002f, -2.24f, 5.0f, -5.0f, 5.0f);
                path19.close();
                path19.moveTo(12.0f, 8.5f);
                path19.rCubicTo(-1.66f, 0.0f, -3.0f, 1.34f, -3.0f, 3.0f);
                path19.rCubicTo(0.0f, 1.6599998f, 1.34f, 3.0f, 3.0f, 3.0f);
                path19.rCubicTo(1.6599998f, 0.0f, 3.0f, -1.34f, 3.0f, -3.0f);
                path19.rCubicTo(0.0f, -1.6599998f, -1.34f, -3.0f, -3.0f, -3.0f);
                path19.close();
                return path19;
        }
    }
}
