/*
 * Merged zero-argument callbacks without captures, chosen by classId: 18 answers false (a drag
 * that does not start at once, a sheet that may not be dismissed); 28 and 29 do nothing (the
 * default dismiss request of an action-menu session, and the clear-progress sheet's cancel).
 */
package garravan.ui.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ExportContent$$ExternalSyntheticLambda0 implements Function0<Object> {
    public final byte classId;

    public ExportContent$$ExternalSyntheticLambda0(byte classId) {
        this.classId = classId;
    }

    @Override
    public final Object invoke() {
        switch (classId) {
            case 18:
                return Boolean.FALSE;
            case 28:
            case 29:
                return Unit.INSTANCE;
            default:
                throw new IllegalArgumentException("ExportContent$$ExternalSyntheticLambda0 case " + classId);
        }
    }
}
