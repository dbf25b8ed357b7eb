/*
 * Function0 that, on each call, reads the owner's review (id 0) or library (any other id) field
 * and invokes whatever action it holds at that moment.
 */
package garravan.ui.reverb.home;

import app.garravan.reverb.nativeui.NativePermissionRequiredView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Forwards to the owner's current review action (id 0) or library action (any other id). */
public final class ReverbPermissionRequiredInvoker implements Function0<Unit> {
    public final byte $id$;
    public final NativePermissionRequiredView owner;

    public ReverbPermissionRequiredInvoker(NativePermissionRequiredView owner, byte id) {
        this.$id$ = id;
        this.owner = owner;
    }

    @Override
    public final Unit invoke() {
        Unit unit = Unit.INSTANCE;
        // The field is read at invoke time rather than captured, so after close() the call reaches
        // the replacement callbacks.
        ReverbPermissionRequiredView view = this.owner;
        switch ($id$) {
            case 0:
                Function0 reviewAction = view.review;
                reviewAction.invoke();
                break;
            default:
                Function0 libraryAction = view.library;
                libraryAction.invoke();
                break;
        }
        return unit;
    }
}
