/*
 * Adds nothing to ParagraphIntrinsics: the text, style, density and pool of string builders are
 * handed unchanged to the superclass constructor.
 */
package garravan.ui.text;

import androidx.core.util.Pools;

import garravan.ui.unit.DensityWithConverter;

public final class MultiParagraphIntrinsics extends ParagraphIntrinsics {
    public MultiParagraphIntrinsics(
            String text,
            TextStyle style,
            DensityWithConverter density,
            Pools.SimplePool stringBuilderPool
    ) {
        super(text, style, density, stringBuilderPool);
    }
}
