/*
 * Answers whether the close button's glyph is exposed. It follows column, header, close button,
 * visual and glyph on each call, so every link in that chain must be non-null when it runs.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

public final class AboutContentAccessibilityOwner$$ExternalSyntheticLambda3 implements Function0 {
    public final AboutColumn column;
    public final AboutWindowRoot root;

    public AboutContentAccessibilityOwner$$ExternalSyntheticLambda3(AboutColumn column, AboutWindowRoot root) {
        this.column = column;
        this.root = root;
    }

    @Override public final Object invoke() {
        // The glyph sits deeper than the visual, so every level between them must also be visible.
        return AboutContentAccessibilityOwner._init_$exposed(this.column.getHeader().close.getVisual().getGlyph(), this.root);
    }
}
