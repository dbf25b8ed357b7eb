/*
 * Merged zero-argument callbacks chosen by classId: 14 publishes a library reveal layer's colour
 * transition onto its backdrop and scrim; 16 tells a recording spotlight's frame loop whether its
 * fade is still moving.
 */
package garravan.ui.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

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
