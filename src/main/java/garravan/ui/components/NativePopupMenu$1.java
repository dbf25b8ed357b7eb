/*
 * Merged one-argument function references, chosen by classId: 24 asks a menu's vertical scroll
 * binding whether it is interested in a pointer change, so a row's click yields to the scroll.
 */
package garravan.ui.components;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

import app.garravan.reverb.NativeDragPointerChange;
import garravan.ui.scroll.NativeVerticalPhaseBinding;

public final class NativePopupMenu$1 extends FunctionReferenceImpl implements Function1 {
    public final byte classId;

    public NativePopupMenu$1(int arity, Object receiver, Class owner, String name, String signature, int flags, byte classId) {
        super(arity, receiver, owner, name, signature, flags);
        this.classId = classId;
    }

    @Override
    public final Object invoke(Object argument) {
        switch (this.classId) {
            case 24:
                return ((NativeVerticalPhaseBinding) this.receiver).interested((NativeDragPointerChange) argument);
            default:
                throw new IllegalArgumentException("NativePopupMenu$1 case " + this.classId);
        }
    }
}
