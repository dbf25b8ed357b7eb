/*
 * Applies a NativeTextStyle to a TextView: text size, optional font padding, typeface with weight
 * and italic, letter spacing and line height. The steps run in order because later ones read what
 * earlier ones set. Letter spacing divides by the size just applied, and the extra line spacing
 * subtracts the metrics of the new size and typeface.
 */
package garravan.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.widget.TextView;

import garravan.ui.text.style.LineHeightStyle;
import garravan.ui.unit.DensityWithConverter;
import garravan.ui.unit.IntRectKt;
import garravan.ui.unit.TextUnit;

public abstract class NativeControlsKt {
    private static final ColorStateList EMPTY_COLORS = new ColorStateList(new int[][]{new int[0]}, new int[]{0});

    public static final void componentTypography(TextView view, NativeTextStyle style) {
        LineHeightStyle lineHeightStyle = style.getLineHeightStyle();
        Context context = view.getContext();
        DensityWithConverter converter = IntRectKt.Density(context);
        float textSizePx = converter.toPx_NCRytlE(IntRectKt.pack(style.getSizeSp(), 4294967296L));
        // Unit 0 is pixels, so the size the density converter already produced is applied without
        // further scaling.
        view.setTextSize(0, textSizePx);
        Boolean includeFontPadding = style.getIncludeFontPadding();
        // A null flag leaves the view's current font padding setting unchanged.
        if (includeFontPadding != null) {
            view.setIncludeFontPadding(includeFontPadding);
        }

        Typeface font = Typeface.create(style.getFontFamily(), 0);
        view.setTypeface(Typeface.create(font, style.getWeight(), style.getItalic()));

        // Letter spacing given in sp is converted to ems of the scaled text size.
        Number letterSpacingSp = style.getLetterSpacingSp();
        float px;
        if (letterSpacingSp != null) {
            float spacing = letterSpacingSp.floatValue();
            float textSize = view.getTextSize();
            textSize *= view.getTextScaleX();
            px = 0.0f;
            // This check rejects zero, infinite and NaN sizes and leaves spacing at 0; otherwise
            // pixels are divided by the scaled size to give ems, so 1.5px at a 42px size is about
            // 0.036.
            if (Math.abs(textSize) <= Float.MAX_VALUE && textSize != 0.0f) {
                px = converter.toPx_NCRytlE(IntRectKt.pack(spacing, 4294967296L)) / textSize;
            }
        } else {
            px = style.getLetterSpacing();
        }
        view.setLetterSpacing(px);

        // Above a font scale of 1.05 the line height scales with the text size instead of the plain sp conversion.
        Number lineHeightSp = style.getLineHeightSp();
        Float lineHeight;
        if (lineHeightSp != null) {
            float floatValue = lineHeightSp.floatValue();
            // Above the threshold, the sp line height is taken as a multiple of the sp text size
            // and applied to the actual pixel size: 20sp over 16sp at 64px gives 80px.
            lineHeight = converter.fontScale > 1.05f
                    ? floatValue / TextUnit.getValue_impl(converter.toSp_9ec4KQs(textSizePx)) * textSizePx
                    : converter.toPx_NCRytlE(IntRectKt.pack(floatValue, 4294967296L));
        } else {
            lineHeight = null;
        }

        // Without a LineHeightStyle, the extra spacing is the rounded-up target minus the font's
        // own line spacing; with one, the extra spacing is reset to 0 and the height is left to
        // applyComponentLineHeight.
        view.setLineSpacing(lineHeightStyle == null && lineHeight != null
                ? (int) (float) Math.ceil(lineHeight.floatValue()) - view.getPaint().getFontMetricsInt(null) : 0, 1.0f);
        NativeChoicesKt.applyComponentLineHeight(view, lineHeight, lineHeightStyle);
    }
}
