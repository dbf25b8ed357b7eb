/*
 * Merged zero-argument callbacks chosen by classId: 1 hands a settled grain tile to the drawables
 * that waited for it; 14 publishes a library reveal layer's colour
 * transition onto its backdrop and scrim; 16 tells a recording spotlight's frame loop whether its
 * fade is still moving.
 */
package garravan.ui.reverb;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.graphics.NoiseDrawable;
import garravan.ui.graphics.NoiseTexture;
import garravan.ui.graphics.NoiseTileCache;

public final class IncidentBody$$ExternalSyntheticLambda0 implements Function0<Object> {
    public final Object target;
    public final byte classId;

    public IncidentBody$$ExternalSyntheticLambda0(Object target, byte classId) {
        this.target = target;
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        switch (classId) {
            case 1:
                // On the main thread, the drawables queued while this cache was pending are
                // redrawn and pick up their shader in prepareGrain; a replaced cache hands out
                // nothing.
                final NoiseTileCache settled = (NoiseTileCache) target;
                NoiseTexture.main.post(() -> {
                    final ArrayList<NoiseDrawable> waiting = new ArrayList<>();
                    synchronized (NoiseTexture.INSTANCE) {
                        if (NoiseTexture.tile != settled) return;
                        for (Object entry : NoiseTexture.pending) {
                            NoiseDrawable drawable = (NoiseDrawable) ((WeakReference) entry).get();
                            if (drawable != null) waiting.add(drawable);
                        }
                        NoiseTexture.pending.clear();
                    }
                    for (NoiseDrawable drawable : waiting) drawable.invalidateSelf();
                });
                return Unit.INSTANCE;
            case 14:
                ReverbLibraryRevealLayer.paletteMotion_delegate$lambda$0$0((ReverbLibraryRevealLayer) target);
                return Unit.INSTANCE;
            case 16:
                return ((ReverbRecordingSpotlight) target).fade.getMotion().getRunning();
            default:
                throw new IllegalArgumentException("IncidentBody$$ExternalSyntheticLambda0 case " + classId);
        }
    }
}
