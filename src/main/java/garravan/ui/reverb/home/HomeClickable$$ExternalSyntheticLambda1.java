/*
 * Merged no-argument callbacks, chosen by classId: 7 and 8 are the inert review and library
 * actions a closed permission view leaves behind (they do nothing); 13 is the initial velocity of
 * an animated row paint alpha (none, so the animation starts from rest); 19 and 20 are the
 * selection suppliers of a plain text snapshot that has no selection (null).
 */
package garravan.ui.reverb.home;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HomeClickable$$ExternalSyntheticLambda1 implements Function0 {
    public final byte classId;

    public HomeClickable$$ExternalSyntheticLambda1(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 7:
            case 8:
                return Unit.INSTANCE;
            case 13:
            case 19:
            case 20:
                return null;
            default:
                throw new IllegalArgumentException("HomeClickable$$ExternalSyntheticLambda1 case " + this.classId);
        }
    }
}
