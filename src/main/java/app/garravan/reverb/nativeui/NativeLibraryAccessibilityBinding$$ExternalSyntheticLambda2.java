/*
 * Packs a NativeSettingsPointerBinding and a NativeVerticalViewport into a no-argument Function0
 * whose result depends on $r8$classId. Id 0 applies the binding's suppressMovementConsumption to
 * the viewport and returns the resulting NativeSourceAccessibilityNode. Id 1 asks
 * LibrarySheetButtonKt.sourceChildren for the viewport's children, using that same function and
 * the binding's frames. Any other id returns only the present field of the node that id 0 would
 * give.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

import garravan.ui.scroll.NativeVerticalViewport;
import garravan.ui.text.view.NativeSourceAccessibilityNode;

public final /* synthetic */ class NativeLibraryAccessibilityBinding$$ExternalSyntheticLambda2 implements Function0 {
    public final /* synthetic */ byte $r8$classId;
    public final /* synthetic */ NativeSettingsPointerBinding f$0;
    public final /* synthetic */ NativeVerticalViewport f$1;

    /**
     * Always builds the id 1 variant. Its argument order differs from the other constructor, which
     * takes the id as an explicit byte.
     */
    public /* synthetic */ NativeLibraryAccessibilityBinding$$ExternalSyntheticLambda2(NativeVerticalViewport viewport, NativeSettingsPointerBinding binding) {
        this.$r8$classId = 1;
        this.f$1 = viewport;
        this.f$0 = binding;
    }

    public /* synthetic */ NativeLibraryAccessibilityBinding$$ExternalSyntheticLambda2(NativeSettingsPointerBinding binding, NativeVerticalViewport viewport, byte b) {
        this.$r8$classId = b;
        this.f$0 = binding;
        this.f$1 = viewport;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        int i = this.$r8$classId;
        NativeVerticalViewport viewport = this.f$1;
        NativeSettingsPointerBinding binding = this.f$0;
        switch (i) {
            case 0:
                return (NativeSourceAccessibilityNode) binding.suppressMovementConsumption.invoke(viewport);
            case 1:
                return LibrarySheetButtonKt.sourceChildren(viewport, binding.suppressMovementConsumption, (Function3) binding.frames);
            default:
                return ((NativeSourceAccessibilityNode) binding.suppressMovementConsumption.invoke(viewport)).present;
        }
    }
}
