/*
 * Function0 whose behaviour is chosen by classId against one NativeActionDescriptionView. A
 * classId of 0 builds a PlainTextAccessibilitySnapshot of the view's content description; any
 * other value reports whether the view's source node is present.
 */
package garravan.ui.text.view;

import kotlin.jvm.functions.Function0;

import garravan.ui.graphics.NoiseTileCacheLambda;
import garravan.ui.reverb.home.HomeClickable$$ExternalSyntheticLambda1;

public final class NativeActionDescriptionView$$ExternalSyntheticLambda0 implements Function0 {
    public final byte classId;
    public final NativeActionDescriptionView view;

    public NativeActionDescriptionView$$ExternalSyntheticLambda0(NativeActionDescriptionView view, byte classId) {
        this.classId = classId;
        this.view = view;
    }

    @Override  // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch(this.classId) {
            case 0: {
                // Snapshot of the view's content description.
                String description = this.view.getContentDescription().toString();
                // Both callbacks are created fresh on each call, so successive snapshots never
                // share them.
                HomeClickable$$ExternalSyntheticLambda1 first = new HomeClickable$$ExternalSyntheticLambda1((byte) 19);
                HomeClickable$$ExternalSyntheticLambda1 second = new HomeClickable$$ExternalSyntheticLambda1((byte) 20);
                return new PlainTextAccessibilitySnapshot(description, first, second);
            }
            default: {
                // Whether the source node is present.
                NativeSourceAccessibilityNode node = null;
                NoiseTileCacheLambda sourceNode = this.view.sourceNode;
                if(sourceNode != null) {
                    node = (NativeSourceAccessibilityNode)sourceNode.invoke();
                }

                // Unlike the view's own checks, a missing supplier or a null node reports false
                // here rather than present.
                boolean present = node == null ? false : node.present;
                return Boolean.valueOf(present);
            }
        }
    }
}
