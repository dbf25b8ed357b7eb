/*
 * Adds nothing to Paragraph: the intrinsics, the long constraints value, the line limit and the
 * overflow mode go straight to its constructor.
 */
package garravan.ui.text;

import garravan.ui.text.style.TextOverflow;

public final class MultiParagraph extends Paragraph {
    public MultiParagraph(
            ParagraphIntrinsics paragraphIntrinsics,
            long constraints,
            int maxLines,
            TextOverflow ellipsis
    ) {
        super(paragraphIntrinsics, constraints, maxLines, ellipsis);
    }
}
