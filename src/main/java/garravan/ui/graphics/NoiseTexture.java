/*
 * Keeps one process-wide grain tile and hands out repeat-tiled BitmapShaders drawn from it.
 * observe queues a drawable weakly while the tile is still pending and then calls prepare. prepare
 * starts at most one low-priority daemon worker per tile cache. shader returns null until the
 * cache's terminal result holds a bitmap. The static fields are shared state guarded by the
 * INSTANCE monitor, which is always taken before a cache's own monitor. NoiseTextureFunction0 id
 * 12 swaps in a fresh cache and empties the shader caches and the queue.
 */
package garravan.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.Result;
import kotlin.collections.CollectionsKt;

import garravan.ui.reverb.IncidentBody$$ExternalSyntheticLambda0;

/**
 * The shared grain tile and the [BitmapShader]s built over it ([createShader]). A per-seed
 * shader is offset by a plain translate of its local matrix, never scaled, sheared or rotated.
 */
public final class NoiseTexture {

    /**
     * Its monitor guards tile, both shader caches, pending and drawables; code that also locks a
     * NoiseTileCache takes this monitor first.
     */
    public static final NoiseTexture INSTANCE = new NoiseTexture();

    /**
     * Replaced wholesale on retirement; its terminal is read as null while pending, otherwise as
     * either the tile bitmap or a Result.Failure.
     */
    public static NoiseTileCache tile = new NoiseTileCache(new NoiseTextureFunction0((byte) 0));
    /**
     * This and topBarShader are built lazily by shader for seeds 0 and 23063, and are nulled on
     * retirement because they wrap the old tile's bitmap.
     */
    public static BitmapShader backgroundShader;
    public static BitmapShader topBarShader;

    public static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Weak references, so being listed never keeps a drawable alive; retirement prunes cleared
     * entries and strips the shader from each live one.
     */
    public static final ArrayList drawables = new ArrayList();
    /**
     * Drawables waiting for the tile, also held weakly; observe drops cleared entries and skips
     * duplicates before adding.
     */
    public static final ArrayList pending = new ArrayList();

    public static final BitmapShader createShader(Bitmap bitmap, int seed) {
        BitmapShader shader = new BitmapShader(bitmap, android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT);
        if (seed != 0) {
            // floorMod keeps each offset in 0..1023 even when seed * 37 is negative or wraps past
            // the int range: seed 1 gives (37, 61), seed -1 gives (987, 963), so on the 1024 px
            // tile the shift stays within one period.
            float dx = (float) Math.floorMod(seed * 37, 1024);
            float dy = (float) Math.floorMod(seed * 61, 1024);
            android.graphics.Matrix m = new android.graphics.Matrix();
            m.setTranslate(dx, dy);
            shader.setLocalMatrix(m);
        }
        return shader;
    }

    /**
     * Registers [garravan.ui.graphics.NoiseDrawable] for hand-out-on-ready, spawning
     * the single cache/worker only once something actually needs grain.
     */
    public final void observe$native_ui(NoiseDrawable drawable) {
        synchronized (this) {
            NoiseTileCache tileCache = tile;
            Object value = tileCache.getReadyTile();
            // A non-null success value means the tile is ready, so nothing is queued; only the
            // pending and failed cases go further.
            if ((value instanceof Result.Failure ? null : value) == null) {
                // A failure result means this cache will never yield a tile, so the drawable is
                // not queued.
                boolean permanentlyFlat = tile.getFailed();
                if (!permanentlyFlat) {
                    ArrayList queue = pending;
                    // Pruning before the scan keeps the queue from filling with collected
                    // drawables.
                    CollectionsKt.removeAll(queue, new NoiseTextureFunction2((byte) 0));
                    boolean alreadyQueued = false;
                    if (!queue.isEmpty()) {
                        for (int i = 0; i < queue.size(); i++) {
                            Object entry = queue.get(i);
                            // Identity comparison, so observing the same drawable twice leaves one
                            // entry.
                            if (((WeakReference) entry).get() == drawable) {
                                alreadyQueued = true;
                                break;
                            }
                        }
                    }
                    if (!alreadyQueued) {
                        queue.add(new WeakReference(drawable));
                    }
                }
            }
        }
        // Reached on every path, outside the lock; prepare does nothing once the current cache has
        // started or retired.
        prepare();
    }

    public final void prepare() {
        NoiseTileCache tileCache;
        synchronized (this) {
            // Only a snapshot: the cache may be retired right after the lock is released, which
            // the retired check below catches.
            tileCache = tile;
        }

        IncidentBody$$ExternalSyntheticLambda0 completion = new IncidentBody$$ExternalSyntheticLambda0(tileCache, (byte) 1);

        // Only the first call on a live cache spawns the worker thread.
        synchronized (tileCache) {
            // The retired test stops a snapshot that was replaced between the two locks from
            // spawning a worker for a dead cache.
            if (tileCache.getStarted() || tileCache.getRetired()) {
                return;
            }
            tileCache.setStarted(true);
        }
        try {
            NoiseTileCacheLambda body = new NoiseTileCacheLambda(tileCache, completion, (byte) 0);
            NoiseTextureRunnable6 runnable = new NoiseTextureRunnable6(body, (byte) 0);
            // Daemon, so the worker never keeps the process alive; NoiseTextureRunnable6 id 0
            // lowers its priority before running body.
            Thread thread = new Thread(runnable, "garravan-ui-noise");
            thread.setDaemon(true);
            thread.start();
        } catch (Throwable spawnRefusal) {
            // If settle accepts the failure, completion runs just as after a finished build; if
            // settle refuses and the cache is still live, the throwable propagates.
            if (tileCache.settle(new Result.Failure(spawnRefusal))) {
                completion.invoke();
            } else if (!tileCache.getRetired()) {
                throw spawnRefusal;
            }
            // VirtualMachineError and ThreadDeath are always rethrown, even after the failure was
            // settled; other throwables stop here.
            if ((spawnRefusal instanceof VirtualMachineError) || (spawnRefusal instanceof ThreadDeath)) {
                throw spawnRefusal;
            }
        }
    }

    public final BitmapShader shader(int seed) {
        synchronized (this) {
            NoiseTileCache tileCache = tile;
            Object value = tileCache.getReadyTile();
            if (value instanceof Result.Failure) {
                value = null;
            }
            Bitmap tile = (Bitmap) value;
            if (tile != null) {
                // Seeds 0 and 23063 each share one cached shader; every other seed gets a new
                // shader on each call.
                if (seed == 0) {
                    BitmapShader shader = backgroundShader;
                    if (shader == null) {
                        shader = NoiseTexture.createShader(tile, seed);
                        backgroundShader = shader;
                    }
                    return shader;
                }
                if (seed == 23063) {
                    BitmapShader shader2 = topBarShader;
                    if (shader2 == null) {
                        shader2 = NoiseTexture.createShader(tile, seed);
                        topBarShader = shader2;
                    }
                    return shader2;
                }
                return NoiseTexture.createShader(tile, seed);
            }
            // Null while the tile is pending or has failed, so callers must cope with having no
            // shader.
            return null;
        }
    }
}
