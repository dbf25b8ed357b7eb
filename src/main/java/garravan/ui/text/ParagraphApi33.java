/*
 * Holds one LineBreakConfig, built when the class is initialised with both line break style and
 * word style set to NONE, and applies it to StaticLayout builders.
 */
package garravan.ui.text;

import android.graphics.text.LineBreakConfig;
import android.text.StaticLayout;

public final class ParagraphApi33 {
    public static final LineBreakConfig lineBreakConfig;

    public static final ParagraphApi33 INSTANCE = new ParagraphApi33();

    /**
     * Every builder receives the same shared config object.
     */
    public static void setLineBreakConfig(StaticLayout.Builder builder) {
        builder.setLineBreakConfig(ParagraphApi33.lineBreakConfig);
    }

    static {
        LineBreakConfig defaultConfig = new LineBreakConfig.Builder()
                .setLineBreakStyle(LineBreakConfig.LINE_BREAK_STYLE_NONE)
                .setLineBreakWordStyle(LineBreakConfig.LINE_BREAK_WORD_STYLE_NONE)
                .build();
        lineBreakConfig = defaultConfig;
    }
}
