/*
 * Function1 callback whose classId, fixed at construction, picks what one call does to the held
 * NativeLibraryController, and every branch returns Unit. Id 0 stores a refreshing flag. Ids 1 and
 * 2 both report a share failure with the given Throwable. Any other id replaces the controller's
 * recordings with the given list.
 */
package app.garravan.reverb;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NativeLibraryControllerExternalSyntheticLambda1 implements Function1<Object, Object> {
    public final byte classId;
    public final NativeLibraryController controller;

    public NativeLibraryControllerExternalSyntheticLambda1(NativeLibraryController nativeLibraryController, byte classId) {
        this.classId = classId;
        this.controller = nativeLibraryController;
    }

    @Override
    public final Object invoke(Object obj) {
        NativeLibraryController nativeLibraryController = this.controller;
        // Every id other than 0, 1 or 2 reaches the default branch, so for those ids the argument
        // must be a List or the cast throws ClassCastException.
        switch (this.classId) {
            case 0:
                Boolean refreshing = (Boolean) obj;
                nativeLibraryController.setRefreshing(refreshing);
                return Unit.INSTANCE;
            case 1:
                nativeLibraryController.reportShareFailure((Throwable) obj);
                return Unit.INSTANCE;
            case 2:
                nativeLibraryController.reportShareFailure((Throwable) obj);
                return Unit.INSTANCE;
            default:
                List list = (List) obj;
                nativeLibraryController.setRecordings(list);
                return Unit.INSTANCE;
        }
    }
}
