/*
 * Serves as two Float suppliers over a node's ViewConfiguration, chosen by kind: 0 yields the
 * scaled touch slop, any other value the scaled maximum fling velocity. Values are read on each
 * invoke and never cached.
 */
package garravan.ui.common;

import kotlin.jvm.functions.Function0;

public final class NativeModalDragNode$$ExternalSyntheticLambda0 implements Function0 {
    public final byte kind;
    public final NativeModalDragNode node;

    public NativeModalDragNode$$ExternalSyntheticLambda0(NativeModalDragNode nativeModalDragNode, byte kind) {
        this.kind = kind;
        this.node = nativeModalDragNode;
    }

    @Override
    public final Object invoke() {
        byte kind = this.kind;
        NativeModalDragNode nativeModalDragNode = this.node;
        switch (kind) {
            case 0 -> {
                return Float.valueOf(nativeModalDragNode.configuration.getScaledTouchSlop());
            }
            default -> {
                return Float.valueOf(nativeModalDragNode.configuration.getScaledMaximumFlingVelocity());
            }
        }
    }
}
