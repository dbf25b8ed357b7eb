/*
 * Answers whether the repository row is exposed under the given root. It looks the row up through
 * the column each time it runs, so the answer reflects whichever row the column holds then.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda1 implements Function0 {
    public final AboutColumn column;
    public final AboutWindowRoot root;

    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda1(AboutColumn column, AboutWindowRoot root) {
        this.column = column;
        this.root = root;
    }

    @Override public final Object invoke() {
        // The Boolean from _init_$exposed is boxed as the Function0 result.
        return AboutContentAccessibilityOwner._init_$exposed(this.column.getRepository().row, this.root);
    }
}
