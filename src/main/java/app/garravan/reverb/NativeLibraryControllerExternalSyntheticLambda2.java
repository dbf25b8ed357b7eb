/*
 * Function0 callback whose classId picks the result: id 0 returns the controller's input.active
 * flag, and any other id reports a share failure with a null Throwable and returns Unit.
 */
package app.garravan.reverb;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class NativeLibraryControllerExternalSyntheticLambda2 implements Function0<Object> {
    public final byte classId;
    public final NativeLibraryController controller;

    public NativeLibraryControllerExternalSyntheticLambda2(NativeLibraryController nativeLibraryController, byte classId) {
        this.classId = classId;
        this.controller = nativeLibraryController;
    }

    @Override
    public final Object invoke() {
        switch (this.classId) {
            case 0:
                // The flag is read when the callback runs, not when it was built.
                return this.controller.getInput().getActive();
            default:
                this.controller.reportShareFailure(null);
                return Unit.INSTANCE;
        }
    }
}
