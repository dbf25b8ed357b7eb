/*
 * Answers whether the header's brand mark is exposed under the root. It fetches the header from
 * the column on every call rather than keeping a reference to the mark.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda2 implements Function0 {
    public final AboutColumn column;
    public final AboutWindowRoot root;

    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda2(AboutColumn column, AboutWindowRoot root) {
        this.column = column;
        this.root = root;
    }

    @Override public final Object invoke() {
        // Visibility of every ancestor up to the root, plus attachment, decides the result.
        return AboutContentAccessibilityOwner._init_$exposed(this.column.getHeader().mark, this.root);
    }
}
