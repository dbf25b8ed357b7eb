/*
 * Supplies lazily computed values for the scroll bindings, with $r8$classId choosing the behavior.
 * Id 0 reports whether the vertical owner is scrolling or overscrolling. Id 1 returns an
 * accessibility binding's viewport. Any other id returns a NativeAccessibilityScrollRange built
 * from the viewport state's current value and maxValue.
 */
package garravan.ui.scroll;

import kotlin.jvm.functions.Function0;

public final /* synthetic */ class NativeVerticalPhaseBinding$$ExternalSyntheticLambda0 implements Function0 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ Object f$0;

    public /* synthetic */ NativeVerticalPhaseBinding$$ExternalSyntheticLambda0(Object obj, byte b) {
        this.$r8$classId = b;
        this.f$0 = obj;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.$r8$classId) {
            case 0:
                NativeVerticalPhaseBinding nativeVerticalPhaseBinding = (NativeVerticalPhaseBinding) this.f$0;
                NativeVerticalScrollOwner owner = nativeVerticalPhaseBinding.viewport.getOwner();
                // Either source is enough: a scroll state that has settled still reads as in
                // progress while the overscroll is running.
                return Boolean.valueOf(((NativeVerticalScrollState) owner.getEngine().getCurrentMutator()).isScrollInProgress || owner.getOverscroll().isInProgress());
            case 1:
                return ((NativeVerticalScrollAccessibilityBinding) this.f$0).getViewport();
            default:
                NativeVerticalViewport viewport = ((NativeVerticalScrollAccessibilityBinding) this.f$0).getViewport();
                return new NativeAccessibilityScrollRange(viewport.getState().value, viewport.getState().maxValue);
        }
    }
}
