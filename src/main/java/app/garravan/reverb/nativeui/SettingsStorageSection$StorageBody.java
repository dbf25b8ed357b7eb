/*
 * Measures and places the storage card body: one row with path text and optional reset and choose
 * buttons, then a move action beneath it. onMeasure stores rowHeight and both gaps in fields that
 * onLayout reads, so layout relies on the measure pass before it. Both passes read the section's
 * custom-directory flag.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import garravan.ui.components.NativeChoicesKt;

public final class SettingsStorageSection$StorageBody
extends ViewGroup {
    public int rowHeight;
    public int firstGap;
    public int secondGap;
    public final SettingsStorageSection section;

    public SettingsStorageSection$StorageBody(SettingsStorageSection section, Context context) {
        super(context);
        this.section = section;
        this.setImportantForAccessibility(2);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Example at density 1 and width 360: the inner width is 328, and taking away reset 48,
        // gap 8, choose 48 and gap 8 leaves 216 for the path.
        int contentWidth = Math.max(0, widthSize - this.section.dp(16) * 2);
        // Reset and choose take square buttons; the path text gets what is left of the row.
        if (this.section.state.getHasCustomDirectory()) {
            this.section.reset.measure(NativeChoicesKt.exact(Math.min(this.section.dp(48), contentWidth)), NativeChoicesKt.exact(this.section.dp(48)));
            // Each button takes at most the remainder and each gap is capped by it, so
            // contentWidth never drops below zero; on narrow widths the gaps shrink to 0.
            this.secondGap = Math.min(this.section.dp(8), contentWidth -= this.section.reset.getMeasuredWidth());
            contentWidth -= this.secondGap;
        } else {
            this.secondGap = 0;
        }
        this.section.choose.measure(NativeChoicesKt.exact(Math.min(this.section.dp(48), contentWidth)), NativeChoicesKt.exact(this.section.dp(48)));
        this.firstGap = Math.min(this.section.dp(8), contentWidth -= this.section.choose.getMeasuredWidth());
        contentWidth -= this.firstGap;
        this.section.path.measure(NativeChoicesKt.exact(contentWidth), View.MeasureSpec.makeMeasureSpec(0, 0));
        this.rowHeight = Math.max(this.section.path.getMeasuredHeight(), Math.max(this.section.choose.getMeasuredHeight(), this.section.state.getHasCustomDirectory() ? this.section.reset.getMeasuredHeight() : 0));
        // The move action is measured against the full inner width again, because it sits on its
        // own line below the row.
        this.section.move.measure(NativeChoicesKt.atMost(contentWidth = Math.max(0, widthSize - this.section.dp(16) * 2)), View.MeasureSpec.makeMeasureSpec(0, 0));
        // This is 10dp above the row plus 10dp below the move action.
        int height = this.section.dp(10) * 2 + this.rowHeight + this.section.move.getMeasuredHeight();
        this.setMeasuredDimension(widthSize, height);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int reservedStart = this.section.dp(16);
        int contentStart = reservedStart;
        // Placement goes path, reset, choose from the start edge, which is not the measuring
        // order; firstGap follows the path and secondGap follows reset.
        this.placeCentered(this.section.path, contentStart);
        contentStart += this.section.path.getMeasuredWidth() + this.firstGap;
        if (this.section.state.getHasCustomDirectory()) {
            this.placeCentered(this.section.reset, contentStart);
            contentStart += this.section.reset.getMeasuredWidth() + this.secondGap;
        }
        this.placeCentered(this.section.choose, contentStart);
        int actionX = this.section.dp(16);
        int actionY = this.section.dp(10) + this.rowHeight;
        this.placeAt(this.section.move, actionX, actionY);
    }

    private final void placeCentered(View view, int startX) {
        int y = FileProvider$$ExternalSyntheticOutline0.m(this.rowHeight - view.getMeasuredHeight(), 2.0F, this.section.dp(10));
        this.placeAt(view, startX, y);
    }

    private final void placeAt(View view, int startX, int y) {
        // Direction 1 is RTL, where startX counts from the right edge: width 360, startX 16 and a
        // 48 wide child give x 296.
        int x = this.getLayoutDirection() == 1 ? this.getWidth() - startX - view.getMeasuredWidth() : startX;
        view.layout(x, y, x + view.getMeasuredWidth(), y + view.getMeasuredHeight());
    }
}
