/*
 * Answers whether the close button's visual container is exposed under the root. The container is
 * reached fresh through the column's header on each invocation.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda4 implements Function0 {
    public final AboutColumn column;
    public final AboutWindowRoot root;

    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda4(AboutColumn column, AboutWindowRoot root) {
        this.column = column;
        this.root = root;
    }

    @Override public final Object invoke() {
        // The same exposure check as the glyph's, but started one level higher in the tree.
        return AboutContentAccessibilityOwner._init_$exposed(this.column.getHeader().close.getVisual(), this.root);
    }
}
