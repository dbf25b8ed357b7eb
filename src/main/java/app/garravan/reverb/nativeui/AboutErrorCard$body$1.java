/*
 * Lays out the error card's single paragraph. It adds a 16 dp inset at the start edge and 8 dp at
 * the end, with 8 dp above and below. All sizes come from the card's dp(), so they follow the
 * card's current density.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.ViewGroup;

public final class AboutErrorCard$body$1 extends ViewGroup {
    public final AboutErrorCard card;

    public AboutErrorCard$body$1(Context context, AboutErrorCard aboutErrorCard) {
        super(context);
        this.card = aboutErrorCard;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // At density 2.0 and a width of 400, the text gets 400 − 32 − 16 = 352 px; the max keeps
        // the width from going negative on very narrow widths.
        int textWidth = Math.max(0, (width - this.card.dp(16.0f)) - this.card.dp(8.0f));
        this.card.text.measure(MeasureSpec.makeMeasureSpec(textWidth, 1073741824), MeasureSpec.makeMeasureSpec(0, 0));
        // Height is the text height plus 8 dp above and below.
        setMeasuredDimension(width, (this.card.dp(8.0f) + this.card.text.getMeasuredHeight()) + this.card.dp(8.0f));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl;
        if (getLayoutDirection() == 1) {
            rtl = true;
        } else {
            rtl = false;
        }
        // For right-to-left layout the left offset is 8 dp, which leaves the 16 dp on the right,
        // so the larger inset always sits at the start edge.
        int start = this.card.dp(rtl ? 8.0f : 16.0f);
        this.card.text.layout(start, this.card.dp(8.0f), start + this.card.text.getMeasuredWidth(), this.card.dp(8.0f) + this.card.text.getMeasuredHeight());
    }
}
