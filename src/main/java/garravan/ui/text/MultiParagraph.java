/*
 * Adds nothing to Paragraph: the intrinsics, the constraints, the line limit and the
 * overflow mode go straight to its constructor.
 */
package garravan.ui.text;

import garravan.ui.text.style.TextOverflow;
import garravan.ui.unit.Constraints;

public final class MultiParagraph extends Paragraph {
    public MultiParagraph(
            ParagraphIntrinsics paragraphIntrinsics,
            Constraints constraints,
            int maxLines,
            TextOverflow ellipsis
    ) {
        super(paragraphIntrinsics, constraints, maxLines, ellipsis);
    }
}
